/*
 * Runs the launch screen: it fades in a logo, lets the window draw under display cutouts and
 * system bars, then hands a single startup Runnable to CommonUtils.showPriDialog. That Runnable
 * pauses unfinished downloads, trims finished M3U8 downloads, and fires independent network
 * requests that cache server settings in SPUtils, sync report records through DbReportHelper and
 * seed the engine order. Only the navigation request chain leads onward: its nested is_ww callback
 * posts message 1 to mhandler, which opens MainAct after a one-second delay and finishes this
 * screen. onDestroy clears the handler so a pending message cannot open MainAct after the splash
 * is gone.
 */
package com.vallanex.clouddownload.ui.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.vallanex.clouddownload.MainAct;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DbReportHelper;
import com.vallanex.clouddownload.engine.EngineRepository;
import com.vallanex.clouddownload.model.ReportInfo;
import com.vallanex.clouddownload.sync.BookmarkSyncManager;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.model.Result;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.parser.app.util.M3U8Util;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.OSUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xutils.http.RequestParams;

/**
 * 启动页
 */
public class SplashActivity extends Activity {

    ImageView mNameIv;

    /**
     * Created during activity construction, so it is bound to the main thread's looper; message 1
     * is the only one handled, and only getNavigationData's inner callback sends it.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                openMain();
            }
        }
    };

    /**
     * Finishing right after starting MainAct removes the splash from the back stack, so Back from
     * the main screen does not return here; if starting fails, the exception is only printed and
     * the splash stays open.
     */
    private void openMain() {
        try {
            Intent intent = new Intent();
            intent.setClass(this, MainAct.class);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launcher tap that lands on a task where this activity is not the root would otherwise
        // run the whole startup sequence again; such a start just closes this instance.
        if (isDuplicateLauncherStart()) {
            finish();
            return;
        }

        hideBottomUIMenu();

        try {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            //在拥有刘海屏手机上创建窗口直接使用刘海屏区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

                getWindow().setAttributes(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_splash);

        // MIUI gets a reflective window-flag call; other systems get short-edge cutout mode on API
        // 28 and above, the same setting the block above already applies.
        if (!OSUtils.isMiui()) {
            setGoogleNotch();
        } else {
            setMIUINotch();
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mNameIv = findViewById(R.id.ac_we_tv);//图片

        //渐变展示启动屏
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(1500);
        mNameIv.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.alipo_we);//设定渐变动画
        mNameIv.startAnimation(animation);

        // Everything that leads to MainAct lives inside this Runnable, so the splash advances only
        // if showPriDialog runs it; deleteTask's database updates happen before any request is
        // sent, and the requests then run without waiting for each other.
        CommonUtils.showPriDialog(this, new Runnable() {
            @Override
            public void run() {
                deleteTask();//暂停未完成任务，并清理已完成 M3U8 任务的 ts 文件
                getNavigationData();//获取导航信息
                getReportData();//获取侵权举报信息
                getRevokedReportData();//获取被撤销侵权信息，并删除本机对应下载

                getTbData();   //获取 is_tb 配置
                getGenEngineData();// 拉取 gen_engine 默认引擎顺序

                BookmarkSyncManager.pullAndMerge();
            }
        });

    }

    public void getTbData() {
        // Clearing the cached value first means a failed or empty response leaves IS_TB as an
        // empty string rather than the value from an earlier launch.
        SPUtils.putData("IS_TB", "");

        RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_SYS_DATA);
        params.addBodyParameter("sys_key", "is_tb");

        NetWorkHelper.getInstance().requestByXutils(params, new NetWorkHelper.ICallBackByString() {
            @Override
            public void onCallBack(Result result) throws Exception {
                String data = result.getData();
                if (data != null) {
                    SPUtils.putData("IS_TB", data);
                }
            }
        });
    }

    /**
     * 首次安装时从后台 gen_engine 拉取默认引擎名列表，并交给 EngineRepository 应用默认顺序。
     */
    public void getGenEngineData() {
        // Skips the request entirely once EngineRepository reports first setup as done, so later
        // launches never touch the engine order from here.
        if (EngineRepository.isFirstSetupDone()) {
            return;
        }
        RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_SYS_DATA);
        params.addBodyParameter("sys_key", "gen_engine");
        NetWorkHelper.getInstance().requestByXutils(params, new NetWorkHelper.ICallBackByString() {
            @Override
            public void onCallBack(Result result) throws Exception {
                String data = result == null ? null : result.getData();
                Log.i("GenEngine", "raw response: " + data);
                if (TextUtils.isEmpty(data)) return;
                List<String> names = new ArrayList<>();
                // The payload is read as a comma-separated list; entries are trimmed and blanks
                // dropped, e.g. " a, ,b " becomes [a, b], and a list with no names left makes no
                // call to EngineRepository.
                for (String raw : data.split(",")) {
                    if (raw == null) continue;
                    String s = raw.trim();
                    if (s.isEmpty()) continue;
                    names.add(s);
                }
                Log.i("GenEngine", "parsed names: " + names);
                if (names.isEmpty()) return;
                EngineRepository.applyServerDefaultOrderIfFirstTime(names);
            }
        });
    }

    //拉取最大侵权ID以后的侵权列表
    public void getReportData() {
        RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.REPORT_GET);
        // Sending the largest stored report ID asks the server only for reports after it, so each
        // launch fetches just the new ones.
        params.addBodyParameter("index", DbReportHelper.getMaxReportId() + "");

        NetWorkHelper.getInstance().requestByXutils(params, new NetWorkHelper.ICallBackByString() {
            @Override
            public void onCallBack(Result result) throws Exception {
                String data = result.getData();
                if (data != null) {
                    Type type = new TypeToken<ArrayList<ReportInfo>>() {
                    }.getType();

                    List<ReportInfo> resultData = DataParseTools.gson.fromJson(data, type);
                    // The loop sits inside the try, so a failing insert stops the remaining
                    // inserts for this launch, and a null parse result (a JSON null) throws here
                    // and is caught.
                    try {
                        for (ReportInfo info : resultData) {
                            DbReportHelper.insertReport(info);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        });
    }

    //获取被撤销侵权信息，并删除本机对应下载
    public void getRevokedReportData() {
        RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.REPORT_REVOKED);

        NetWorkHelper.getInstance().requestByXutils(params, new NetWorkHelper.ICallBackByString() {
            @Override
            public void onCallBack(Result result) throws Exception {
                // Unlike the other callbacks, this one also requires code 200 before reading the
                // payload.
                if (result.getCode() != 200) return;
                String data = result.getData();
                if (data == null) return;

                Type type = new TypeToken<ArrayList<ReportInfo>>() {
                }.getType();

                List<ReportInfo> resultData = DataParseTools.gson.fromJson(data, type);

                if (resultData != null && !resultData.isEmpty()) {
                    List<String> urls = new ArrayList<>();
                    for (ReportInfo info : resultData) {
                        // Only non-empty URLs are collected, and no batch delete is issued when
                        // none remain.
                        if (info.getUrl() != null && !info.getUrl().isEmpty()) {
                            urls.add(info.getUrl());
                        }
                    }
                    if (urls.isEmpty()) return;

                    try {
                        DbReportHelper.batchDeleteByUrls(urls);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    public void getNavigationData() {
        RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_NAVIGATION);
        // Both requests call back on failure too, so the splash opens the main screen in any case.
        NetWorkHelper.getInstance().requestByXutilsNotCheckResult(params, new NetWorkHelper.ICallBackByString() {
            @Override
            public void onCallBack(Result result) throws Exception {
                // The navigation payload is stored only on success, but the is_ww request below is
                // sent either way, because it is the step that schedules the move to MainAct.
                String data = result.getData();
                if (result.isSuccess()) {
                    SPUtils.putData("NAVIGATION_KEY", data);
                }

                RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.GET_SYS_DATA);
                params.addBodyParameter("sys_key", "is_ww");

                NetWorkHelper.getInstance().requestByXutilsNotCheckResult(params, new NetWorkHelper.ICallBackByString() {
                    @Override
                    public void onCallBack(Result result) throws Exception {
                        String dataInfo = result.getData();
                        if (result.isSuccess() && dataInfo != null) {
                            SPUtils.putData("IS_WW", dataInfo);
                        }
                        // The one-second delay keeps the logo visible a little longer; message 1
                        // is sent whether or not is_ww succeeded.
                        mhandler.sendMessageDelayed(mhandler.obtainMessage(1), 1000);
                    }
                });
            }
        });
    }

    private void setGoogleNotch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            //在拥有刘海屏手机上创建窗口直接使用刘海屏区域
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    private void setMIUINotch() {
        try {
            Method method = Window.class.getMethod("addExtraFlags", int.class);
            // If Window has no addExtraFlags method or the call fails, the exception is only
            // logged and the window keeps its other settings.
            method.invoke(getWindow(), 0x00000100 | 0x00000200 | 0x00000400);//小米刘海屏判断的条件代码
        } catch (Exception e) {
            Log.i("launch", "addExtraFlag not found.");
        }
    }

    //暂停未完成任务，清理已完成 M3U8 任务的 ts 文件
    public void deleteTask() {
        try{
            // Every record returned by getDownloadData is saved back with status "pause", so each
            // one begins the session paused whatever status it was saved with.
            for (DownloadInfo info : DBDownloadHelper.getInstance().getDownloadData()) {
                info.setStatus("pause");
                DBDownloadHelper.getInstance().addOrUpdate(info);
            }

            for (DownloadInfo downloadInfo : DBDownloadHelper.getInstance().getCompleteData()) {
                //文件名称
                String filename = TextUtils.isEmpty(downloadInfo.getSourcePageTitle()) ? downloadInfo.getFileName() : downloadInfo.getSourcePageTitle();
                //获取下载目录
                File file = new File(downloadInfo.getFileSavePath());
                // The name passed to deleteTsFile prefers the source page title and falls back to
                // the file name, e.g. title "Ep 1" with file "abc.m3u8" uses "Ep 1"; only M3U8
                // downloads whose save path still exists are cleaned, and M3U8Util.refMedia runs
                // in the callback given to deleteTsFile.
                if (downloadInfo.isM3U8() && file.exists()) {
                    FileUtil.deleteTsFile(downloadInfo.getFileSavePath(), filename, new Runnable() {
                        @Override
                        public void run() {
                            M3U8Util.refMedia();
                            return;
                        }
                    });
                }
            }
        }catch (Exception e) {
            // One exception ends both loops, so records after it are neither paused nor cleaned.
            e.printStackTrace();
        }

    }

    /**
     * Immersive-sticky flags hide the status and navigation bars while content is laid out behind
     * them; bars swiped in reappear briefly and hide again, and on API 21 and above they are also
     * made transparent.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    private boolean isDuplicateLauncherStart() {
        Intent intent = getIntent();
        return !isTaskRoot()
                && intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending delayed message 1 so a splash closed early does not still launch
        // MainAct.
        mhandler.removeCallbacksAndMessages(null);
    }
}
