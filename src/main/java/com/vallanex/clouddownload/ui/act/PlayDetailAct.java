/*
 * Shows one download task's details and plays its media. The task is loaded by the id from the
 * intent, and the player is pointed at the URL derived from that task. A handler then re-reads the
 * task from the download database every second to refresh size, path, time, status and progress.
 * If playback started on an http URL and the task later reaches complete, that refresh swaps the
 * player to the local file at the current position, through the same play-progress store the
 * player's ProgressManager uses. initView and initListen both depend on mData, which initData
 * loads, and both stop early when it is null.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ai.SRTHelper;
import com.vallanex.clouddownload.db.DBPlayHelper;
import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.dlan.util.ClingUtils;
import com.vallanex.clouddownload.model.FileListInfo;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.dialog.DeleteConfirmDialog;
import com.vallanex.clouddownload.ui.view.VPlayView;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.ui.LoadDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.doikki.videocontroller.StandardVideoController;
import xyz.doikki.videoplayer.player.ProgressManager;

public class PlayDetailAct extends BaseActivity {

    private static final Logger log = LoggerFactory.getLogger(PlayDetailAct.class);
    /**
     * Task record on screen; each one-second refresh replaces it with a fresh database read, so it
     * can become null if the task disappears.
     */
    private DownloadInfo mData;
    @BindView(R.id.ac_detail_play_lin)
    LinearLayout mMenuLin;
    @BindView(R.id.ac_download_detail_delete_btn)
    FloatingActionButton mDeleteFb;
    /**
     * Created in initView; onConfigurationChanged switches its dismiss timeout between portrait
     * and landscape.
     */
    StandardVideoController controller;
    @BindView(R.id.player)
    VPlayView videoView;
    @BindView(R.id.title_left_iv)
    ImageView mBackIv;
    @BindView(R.id.title_name_tv)
    TextView mNameTv;
    @BindView(R.id.ac_detail_null_lin)
    LinearLayout mNullLin;
    @BindView(R.id.ac_download_detail_type_tv)
    TextView mTimeTv;
    @BindView(R.id.ac_download_detail_size_tv)
    TextView mFileSizeTv;
    @BindView(R.id.ac_detail_play_btn)
    Button mShareBtn;
    @BindView(R.id.ac_detail_dlan_btn)
    Button mDlanBtn;
    @BindView(R.id.ac_detail_link_btn)
    Button mSaveToGalleryBtn;
    @BindView(R.id.ac_detail_save_path)
    TextView mFilePathTv;
    @BindView(R.id.ac_detail_status_tv)
    TextView mStatusTv;
    @BindView(R.id.ac_detail_progress_tv)
    TextView mProgressTv;
    @BindView(R.id.ac_detail_progress_pb)
    NumberProgressBar mProgressPb;
    /**
     * Set by onConfigurationChanged to whether the latest orientation is landscape.
     */
    private boolean mLandscape;
    /**
     * Id from the taskId extra; every refresh reloads the task by this id rather than reusing
     * mData.
     */
    private String mTaskId;
    /**
     * Message 1002 drives the refresh loop: each handling refreshes the screen and reposts itself
     * one second later, so the loop runs until onDestroy removes pending 1002 messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1002) {
                setFileList();
                mHandler.sendEmptyMessageDelayed(1002, 1000);
            }
        }
    };

    @Override
    public Boolean isLightStatusBarOverride() {
        return false;
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_play_detail;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // mData stays null when no task matches this id, which initView and initListen both check.
        mTaskId = getIntent().getStringExtra("taskId");
        mData = DBDownloadHelper.getInstance().getDataById(mTaskId);
    }

    @Override
    public void initView() {
        // Without a task record there is nothing to show, so the screen closes after a toast.
        if (mData == null) {
            Toast.makeText(PlayDetailAct.this, "任务不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Starts the refresh loop; the message is handled on a later pass of the queue, so
        // updateTaskInfo below fills the views right away.
        mHandler.sendEmptyMessage(1002);
        updateTaskInfo();
        // The page title is preferred; the file name is used only when the title is null or empty.
        String title = TextUtils.isEmpty(mData.getSourcePageTitle()) ? mData.getFileName() : mData.getSourcePageTitle();
        mNameTv.setText(title);
        // The same task-to-URL mapping also feeds subtitles, gallery saving, sharing and m3u8
        // casting below.
        String sourcestr = DataParseTools.getUrlByTaskInfo(mData);
        // URLs containing bili are played with request headers from NetWorkHelper; all others are
        // played without extra headers.
        if (sourcestr.contains("bili")) {
            Map<String, String> headmap = NetWorkHelper.getInstance().getHeadMap(sourcestr);
            videoView.setUrl(sourcestr, headmap);
        } else {
            videoView.setUrl(sourcestr);
        }

        controller = new StandardVideoController(this);
        controller.addDefaultControlComponent(title, false);
        videoView.setVideoController(controller);
        // Playback positions are stored per URL in the play database; setFileList writes a
        // position under the local URL before switching, so the player can read it back here.
        videoView.setProgressManager(new ProgressManager() {
            @Override
            public void saveProgress(String url, long progress) {
                DBPlayHelper.getInstance().addDataOrUpdate(url, progress);
            }

            @Override
            public long getSavedProgress(String url) {
                return DBPlayHelper.getInstance().getProgressByUrl(url);
            }
        });
        videoView.start();
        // In portrait the controls use a 3600000 ms (one hour) dismiss timeout; fade-out is
        // restarted with it, then the controls are shown.
        controller.setDismissTimeout(3600000);
        controller.startFadeOut();
        controller.show();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape shortens the dismiss timeout to 4000 ms and portrait restores the one-hour
        // value from initView; fade-out is restarted after either change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controller.setDismissTimeout(4000);
            mLandscape = true;
        } else {
            controller.setDismissTimeout(3600000);
            mLandscape = false;
        }
        controller.startFadeOut();
    }

    @Override
    public void initListen() {
        if (mData == null) {
            return;
        }
        // Captured once here, so the cast button keeps using this path even after refreshes
        // replace mData.
        String filePath = mData.getFileSavePath();
        findViewById(R.id.ac_detail_report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the task's original download URL, not the playable path.
                ReportAct.startAct(PlayDetailAct.this, mData.getUrl());
            }
        });

        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mDeleteFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs only after the user confirms; if deletion throws, finish is
                // skipped and the screen stays open.
                DeleteConfirmDialog.show(PlayDetailAct.this, "删除任务", "删除后将移除任务记录和本地源文件。", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CommonUtils.UIDelete(mData);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Subtitle generation is given the task's playable URL or path; updateTaskInfo hides this
        // button unless the status is complete.
        findViewById(R.id.ac_detail_zm_btn).setOnClickListener(v -> SRTHelper.getInstance().getVideo(PlayDetailAct.this, DataParseTools.getUrlByTaskInfo(mData)));

        mSaveToGalleryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The derived path is opened as a File and copied on a worker thread; the
                // completion callback hops back to the UI thread.
                String path = DataParseTools.getUrlByTaskInfo(mData);
                File file = new File(path);
                LoadDialog loadingDialog = new LoadDialog(PlayDetailAct.this);
                loadingDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DataParseTools.saveVideoToGallery(PlayDetailAct.this, file, new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The toast and the dialog dismissal wait a further 1.5
                                        // seconds after the save callback.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(PlayDetailAct.this, "视频已保存到相册", Toast.LENGTH_SHORT).show();
                                                loadingDialog.dismiss();
                                            }
                                        }, 1500);
                                    }
                                });
                            }
                        });
                    }
                }).start();
            }
        });

        mShareBtn.setOnClickListener(v -> {
            String path = DataParseTools.getUrlByTaskInfo(mData);
            File file = new File(path);
            // A path that names no existing file is shared as text; otherwise the video file
            // itself is shared.
            if (!file.exists()) {
                DataParseTools.shareText(PlayDetailAct.this, path);
            } else {
                DataParseTools.shareVideoFile(PlayDetailAct.this, file);
            }
        });


        mDlanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaiduMTJUtils.add(PlayDetailAct.this, "tp_action", "detail");
                String itemPlayStr;
                // Complete tasks are cast through the local web server with the save-path prefix
                // removed. For example, save path /a/dl and file /a/dl/x.mp4 give the server base
                // plus /x.mp4. Unfinished m3u8 tasks go to ClingUtils.startM3U8DLAN instead, and
                // other unfinished tasks cast their original URL.
                boolean isComplete = mData.getStatus().equals("complete");
                boolean isM3u8 = mData.isM3U8();
                if (isComplete) {
                    if (isM3u8) {
                        String videoPath = DataParseTools.getUrlByTaskInfo(mData);
                        itemPlayStr = ClingUtils.webServerUrl(PlayDetailAct.this) + videoPath.replaceAll(SPUtils.getSavePath(), "");
                    } else {
                        itemPlayStr = ClingUtils.webServerUrl(PlayDetailAct.this) + filePath.replaceAll(SPUtils.getSavePath(), "");
                    }
                } else {
                    if (isM3u8) {
                        ClingUtils.startM3U8DLAN(PlayDetailAct.this, mData.getUrl());
                        return;
                    }
                    itemPlayStr = mData.getUrl();
                }
                DLANAct.startAct(PlayDetailAct.this, itemPlayStr);
            }
        });
    }


    /**
     * Opens the screen for a task id, passed in the taskId extra that initData reads.
     */
    public static void startAct(Context context, String id) {
        Intent intent = new Intent(context, PlayDetailAct.class);
        intent.putExtra("taskId", id);
        context.startActivity(intent);
    }

    /**
     * Fills size, save path, update time, progress, subtitle-button visibility and status from
     * mData; runs once from initView and again on every refresh.
     */
    private void updateTaskInfo() {
        if (mData == null) {
            return;
        }
        mFileSizeTv.setText(resolveSizeText(mData));
        mFilePathTv.setText(resolveSavePath(mData.getFileSavePath()));
        mTimeTv.setText(TextUtils.isEmpty(mData.getUpdateTime()) ? "暂无更新时间" : mData.getUpdateTime());

        boolean showProgress = shouldShowProgress(mData);
        mProgressTv.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        mProgressPb.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        if (showProgress) {
            int progress = resolveProgress(mData);
            mProgressPb.setProgress(progress);
            mProgressTv.setText("下载进度 " + progress + "%");
        }

        // AI 字幕只对下载完成的本地视频
        findViewById(R.id.ac_detail_zm_btn).setVisibility("complete".equals(mData.getStatus()) ? View.VISIBLE : View.GONE);
        mStatusTv.setText(resolveStatusText(mData));
        mStatusTv.setTextColor(getResources().getColor(resolveStatusColor(mData)));
    }

    /**
     * Progress is shown only for the listed active states and any status containing merge;
     * complete, error, pause, null and unknown statuses hide it.
     */
    private boolean shouldShowProgress(DownloadInfo data) {
        if (data == null || TextUtils.isEmpty(data.getStatus())) {
            return false;
        }
        String status = data.getStatus();
        return "running".equals(status)
                || "loading".equals(status)
                || "ready".equals(status)
                || "saving".equals(status)
                || status.contains("merge")
                || "download_voice".equals(status)
                || "D_VOICE_M".equals(status);
    }

    /**
     * Strips the primary external storage prefix for display: /storage/emulated/0/Download/a.mp4
     * becomes 手机存储/Download/a.mp4, and a null or empty path shows only the root label.
     */
    private String resolveSavePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "手机存储";
        }
        String displayPath = filePath.replace("/storage/emulated/0/", "");
        return "手机存储/" + displayPath;
    }

    private String resolveSizeText(DownloadInfo data) {
        // m3u8 tasks report downloaded bytes, others their declared file size. When that is zero
        // or negative, the on-disk length is used, which is 0 for a missing file. An exception
        // from the fallback leaves the size unchanged.
        long dataSize = data.isM3U8() ? data.getTotalDownloaded() : data.getFileSize();
        if (dataSize <= 0) {
            try {
                dataSize = new File(data.getFileSavePath()).length();
            } catch (Exception ignored) {
            }
        }
        return FileUtil.getFormatedFileSize(dataSize);
    }

    /**
     * Complete means 100, and a stored progress is clamped to 0..100. Without one, progress is
     * downloaded*100/size in float, so large byte counts do not overflow. For example, 30 MB of
     * 120 MB gives 25, and a size of zero or less gives 0.
     */
    private int resolveProgress(DownloadInfo data) {
        if ("complete".equals(data.getStatus())) {
            return 100;
        }
        try {
            Integer progress = data.getProgress();
            if (progress != null) {
                return Math.max(0, Math.min(100, progress));
            }
        } catch (Exception ignored) {
        }
        long fileSize = data.getFileSize();
        if (fileSize <= 0) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, data.getTotalDownloaded() * 100f / fileSize));
    }

    /**
     * Checks run in order. Statuses such as download_voice and D_VOICE_M show a progress bar but
     * fall through to 处理中, as do null and unknown ones.
     */
    private String resolveStatusText(DownloadInfo data) {
        String status = data.getStatus();
        if ("complete".equals(status)) {
            return "已完成";
        }
        if ("error".equals(status)) {
            return "下载失败";
        }
        if ("pause".equals(status)) {
            return "已暂停";
        }
        if ("running".equals(status) || "loading".equals(status)) {
            return "下载中";
        }
        if ("ready".equals(status)) {
            return "等待中";
        }
        if ("saving".equals(status)) {
            return "保存中";
        }
        if (!TextUtils.isEmpty(status) && status.contains("merge")) {
            return "合并中";
        }
        return "处理中";
    }

    /**
     * Only complete, error and pause get their own colors; every other status uses app_def.
     */
    private int resolveStatusColor(DownloadInfo data) {
        String status = data.getStatus();
        if ("complete".equals(status)) {
            return R.color.ui_success;
        }
        if ("error".equals(status)) {
            return R.color.ui_danger;
        }
        if ("pause".equals(status)) {
            return R.color.ui_text_secondary;
        }
        return R.color.app_def;
    }

    /**
     * Called every second by the handler. It reloads the task, refreshes the info views and builds
     * file entries that are used here only to toggle the empty-state view. It also hands playback
     * to the local file once an online task completes. Any exception is printed and the next tick
     * tries again.
     */
    private void setFileList() {
        try {
            mData = DBDownloadHelper.getInstance().getDataById(mTaskId);
            if (mData == null) {
                return;
            }
            updateTaskInfo();
            List<FileListInfo> list = new ArrayList<>();
            FileListInfo fileListInfo;
            File file = new File(mData.getFileSavePath());
            // An m3u8 task is listed as one entry named after the save path's last segment plus
            // .mp4, sized by downloaded bytes.
            if (mData.isM3U8()) {
                long fileSize = mData.getTotalDownloaded();
                fileListInfo = new FileListInfo();
                fileListInfo.setFileName(file.getName() + ".mp4");
                fileListInfo.setFileSize(FileUtil.getFormatedFileSize(fileSize));
                fileListInfo.setFileType("m3u8");
                list.add(fileListInfo);
                Log.e("123", FileUtil.getFormatedFileSize(fileSize));

            } else if (mData.isImg()) {
                // Image tasks hide the action row and list each file in the save directory; a path
                // that is not a directory leaves the list empty and shows the empty-state view.
                mMenuLin.setVisibility(View.GONE);
                if (file.isDirectory()) {
                    File[] allFileList = file.listFiles();
                    for (File allFile : allFileList) {
                        fileListInfo = new FileListInfo();
                        String name = allFile.getName();
                        fileListInfo.setFileName(name);
                        fileListInfo.setFileSize(FileUtil.getFormatedFileSize(allFile.length()));
                        // The type is the text after the last dot; with no dot, lastIndexOf gives
                        // -1 and the whole name is used.
                        fileListInfo.setFileType(name.substring(name.lastIndexOf(".") + 1));
                        list.add(fileListInfo);
                    }

                }
            } else if (mData.isVV()) {
                fileListInfo = new FileListInfo();
                // The saved video is looked for at path + .mp4, then at path + 1.mp4; if neither
                // exists, the entry's length is 0.
                File saveFile = new File(mData.getFileSavePath() + ".mp4");
                if (!saveFile.exists()) {
                    saveFile = new File(mData.getFileSavePath() + "1.mp4");
                }
                String name = saveFile.getName();
                fileListInfo.setFileName(name);
                fileListInfo.setFileSize(FileUtil.getFormatedFileSize(saveFile.length()));
                fileListInfo.setFileType(name.substring(name.lastIndexOf(".") + 1));
                list.add(fileListInfo);
            } else {
                fileListInfo = new FileListInfo();
                String name = file.getName();
                fileListInfo.setFileName(name);
                fileListInfo.setFileSize(FileUtil.getFormatedFileSize(file.length()));
                fileListInfo.setFileType(name.substring(name.lastIndexOf(".") + 1));
                list.add(fileListInfo);
            }
            if (list.size() == 0) {
                mNullLin.setVisibility(View.VISIBLE);
            } else {
                mNullLin.setVisibility(View.GONE);
            }
            // Runs only while an http URL is playing. A second database read checks for
            // completion. If complete, the current position is stored under the local URL before
            // the player is released and restarted on it, so playback continues from there.
            if (videoView.getUrl().startsWith("http")) {
                DownloadInfo downloadInfo = DBDownloadHelper.getInstance().getDataById(mData.getTaskId());
                if (downloadInfo.getStatus().equals("complete")) {
                    // 在线播放的任务下载完成后改播本地文件，从当前位置继续
                    String localUrl = DataParseTools.getUrlByTaskInfo(downloadInfo);
                    DBPlayHelper.getInstance().addDataOrUpdate(localUrl, videoView.getCurrentPosition());
                    videoView.release();
                    videoView.setUrl(localUrl);
                    videoView.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        Log.e("lxy_test11", "onDestroy111");
        // The player is released and nulled first; removing 1002 then stops the self-reposting
        // refresh loop.
        releasePlay();
        mHandler.removeMessages(1002);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // videoView is null once releasePlay has run, hence the checks here, in onResume and in
        // onBackPressed.
        if (videoView != null) videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) videoView.resume();
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first; the activity handles it only when the player does
        // not consume it.
        if (videoView != null && !videoView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void processLogic() {

    }

    /**
     * Pauses, releases and drops the player; a second call does nothing because the field is
     * already null.
     */
    public void releasePlay() {
        if (videoView != null) {
            Log.e("lxy_test11", "videoView");
            videoView.pause();
            videoView.release();
            videoView = null;
        }
    }

    @Override
    public boolean fitsSystemWindows() {
        return true;
    }

    @Override
    public boolean immersiveTransparentStatus() {
        return true;
    }
}
