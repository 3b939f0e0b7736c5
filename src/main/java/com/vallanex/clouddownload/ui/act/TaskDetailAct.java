/*
 * Shows the details of one download task, found by the task id in the launching intent, and lets
 * the user delete, share, copy, play or cast it. initView and initListen read mData without a null
 * check, so initData must have loaded the record before they run. A self-rescheduling handler
 * message then reloads the record from the download database once a second and rebuilds the file
 * list, so the sizes shown follow a running download. The click handlers read the shared mData
 * field, which each refresh replaces, while initListen captures the save path only once. onDestroy
 * removes the pending message, which ends the loop.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DBPlayHelper;
import com.vallanex.clouddownload.dlan.ui.DLANAct;
import com.vallanex.clouddownload.dlan.util.ClingUtils;
import com.vallanex.clouddownload.model.FileListInfo;
import com.vallanex.clouddownload.ui.adapter.DlDetailAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.model.EventBusMessage;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class TaskDetailAct extends BaseActivity {
    @Override
    protected int getContentId() {
        return R.layout.ac_task_detail;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The id comes from the "taskId" extra written by startAct. setFileList reuses mTaskId to
        // reload the same record on every tick.
        mTaskId = getIntent().getStringExtra("taskId");
        mData= DBDownloadHelper.getInstance().getDataById(mTaskId);
    }

    @BindView(R.id.ac_download_detail_copy_btn)
    FloatingActionButton mCopyFb;
    @BindView(R.id.ac_download_detail_delete_btn)
    FloatingActionButton mDeleteFb;
    @BindView(R.id.ac_detail_dlan_btn)
    Button mDlanBtn;
    @BindView(R.id.ac_download_detail_name_tv)
    TextView mFileNameTv;
    @BindView(R.id.ac_detail_save_path)
    TextView mFilePathTv;
    @BindView(R.id.ac_download_detail_rv)
    RecyclerView mFileRv;
    @BindView(R.id.ac_download_detail_size_tv)
    TextView mFileSizeTv;
    @BindView(R.id.ac_download_detail_share_btn)
    FloatingActionButton mShareFb;
    @BindView(R.id.ac_download_detail_type_tv)
    TextView mTypeTv;
    @BindView(R.id.ac_detail_play_btn)
    Button mPlayBtn;
    @BindView(R.id.ac_detail_play_lin)
    LinearLayout mMenuLin;
    @BindView(R.id.ac_detail_null_lin)
    LinearLayout mNullLin;
    /**
     * Snapshot of the task. setFileList replaces it on every refresh, so the handlers see the
     * latest status rather than the values loaded in initData.
     */
    private DownloadInfo mData;
    /**
     * Created on the first refresh. Later refreshes pass it a new list through reload instead of
     * building a new adapter.
     */
    private DlDetailAdapter dlDetailAdapter;

    // Refreshes the file list every second while the screen is open
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 1002 is the only message handled. Each one posts the next a second later, so
            // the single send in initView starts a loop that only removeMessages in onDestroy
            // stops.
            if (msg.what==1002) {
                setFileList();
               mHandler.sendEmptyMessageDelayed(1002,1000);
            }
        }
    };
    @Override
    public void initView() {
        setTitle("任务详情");
        // Starts the refresh loop. The first setFileList runs on a later main-thread pass, not
        // inline.
        mHandler.sendEmptyMessage(1002);
        // Uses the title of the source page and falls back to the file name when that title is
        // null or empty.
        mFileNameTv.setText(TextUtils.isEmpty(mData.getSourcePageTitle())? mData.getFileName():mData.getSourcePageTitle());
        mFileSizeTv.setText(FileUtil.getFormatedFileSize(mData.getFileSize()));
        // Drops the primary storage prefix so the label is relative to phone storage. For example,
        // /storage/emulated/0/Download/a.mp4 is shown as 手机存储/Download/a.mp4.
        String savePath = mData.getFileSavePath().replace("/storage/emulated/0/","");
        mFilePathTv.setText(Html.fromHtml("<font color='#1DB1F5'>保存地址：</font>"+"手机存储/"+savePath));
        // Status "complete" labels the button for local playback, and any other status labels it
        // for online playback. The label is set only here and later refreshes do not update it.
        if (mData.getStatus().equals("complete")) {
            mPlayBtn.setText("本地播放");
        } else {
            mPlayBtn.setText("在线播放");
        }
    }

    private String mTaskId;

    @Override
    public void processLogic() {
    }

    @Override
    public void initListen() {
        // Captured from the record loaded in initData. The delete and cast handlers use this value
        // even after refreshes have replaced mData.
        String fileSavePath = mData.getFileSavePath();
        mDeleteFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.show(TaskDetailAct.this, "提示", "是否删除任务以及源文件？", "确认", "取消")
                        .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                            @Override
                            public boolean onClick(BaseDialog baseDialog, View v) {
                                try {
                                    // The task is removed from the download manager first, then
                                    // its files, then the play-history row keyed by the same path
                                    // that playback uses.
                                    DownloadInit.downloadManager.deleteTask(mData.getTaskId());
                                    // isVV tasks can leave up to three files beside the save path,
                                    // and each is deleted only if it exists. For example, the save
                                    // path /x/v gives /x/v.mp4, /x/v1.mp4 and /x/v.mp3.
                                    if (mData.isVV()) {
                                        String mergedPath = fileSavePath + ".mp4";
                                        String videoPath = fileSavePath + "1.mp4";
                                        String audioPath = fileSavePath + ".mp3";
                                        if (new File(mergedPath).exists()) {
                                            FileUtil.deleteFile(mergedPath);
                                        }
                                        if (new File(videoPath).exists()) {
                                            FileUtil.deleteFile(videoPath);
                                        }
                                        if (new File(audioPath).exists()) {
                                            FileUtil.deleteFile(audioPath);
                                        }
                                    } else {
                                        FileUtil.deleteFile(fileSavePath);
                                    }
                                    Log.e("debug_tag", "stop_task");
                                    DBPlayHelper.getInstance().deleteDataByUrl(DataParseTools.getUrlByTaskInfo(mData));
                                    // Event code 1101 goes to subscribers on the default bus. An
                                    // exception thrown earlier skips both this post and finish.
                                    EventBus.getDefault().post(new EventBusMessage(1101));
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }
                        });
            }
        });
        mShareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing exists yet at the task's path, the path string is shared as text.
                // Otherwise the file is handed to another app to open.
                String path = DataParseTools.getUrlByTaskInfo(mData);
                File file=new File(path);
                if (!file.exists()) {
                    DataParseTools.shareText(TaskDetailAct.this,path);
                }else {
                    DataParseTools.openFileThirdApp(TaskDetailAct.this,path);
                }
            }
        });
        mCopyFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    android.content.ClipboardManager cmb = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Each "%%%" in the stored URL becomes a line break, so a%%%b is copied as two
                    // lines.
                    ClipData cm = ClipData.newPlainText("Label", mData.getUrl().replaceAll("%%%", "\n"));
                    Toast.makeText(TaskDetailAct.this, "复制成功", Toast.LENGTH_SHORT).show();
                    cmb.setPrimaryClip(cm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Plays the same path or URL that getUrlByTaskInfo returns for sharing. A failure shows a
        // toast with the exception message.
        mPlayBtn.setOnClickListener((v)->{
            try {
                PlayAct.startAct(this,DataParseTools.getUrlByTaskInfo(mData));
            } catch (Exception e) {
                ToastUtil.showToast(this,"文件播放失败"+e.getMessage());
                e.printStackTrace();
            }
        });
        mDlanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaiduMTJUtils.add(TaskDetailAct.this,"tp_action","detail");
                // A finished task has its path made relative to the save directory and prefixed
                // with ClingUtils.webServerUrl. An unfinished non-M3U8 task casts its original
                // URL. An unfinished M3U8 task is handed to startM3U8DLAN and the method returns
                // early.
                boolean isFinished = mData.getStatus().equals("complete");

                boolean m3U8 = mData.isM3U8();
                String urlByTaskInfo = null;
                String url = null;
                if (isFinished) {
                    if(m3U8){
                        urlByTaskInfo = DataParseTools.getUrlByTaskInfo(mData);
                        String.valueOf(DownloadInit.appConfig.webServerPort);
                        // replaceAll treats the save directory as a regular expression. For
                        // example, save directory /sdcard/dl and path /sdcard/dl/a/index.m3u8 give
                        // /a/index.m3u8.
                        url = urlByTaskInfo.replaceAll(SPUtils.getSavePath(), "");
                    } else {
                        urlByTaskInfo = String.valueOf(DownloadInit.appConfig.webServerPort);
                        // Non-M3U8 files use the save path captured in initListen, not the result
                        // of getUrlByTaskInfo.
                        url = fileSavePath.replaceAll(SPUtils.getSavePath(), "");
                    }
                } else {
                    if(m3U8){
                        ClingUtils.startM3U8DLAN(TaskDetailAct.this,mData.getUrl());
                        return;
                    } else {
                        url = mData.getUrl();
                    }
                }
                if (isFinished) url = ClingUtils.webServerUrl(TaskDetailAct.this) + url;
                DLANAct.startAct(TaskDetailAct.this,url);
            }
        });
    }

    /**
     * Launches the screen. The task id passed here is the only value the screen reads from its
     * intent.
     */
    public static void startAct(Context context,String taskId){
        Intent intent=new Intent(context,TaskDetailAct.class);
        intent.putExtra("taskId",taskId);
        context.startActivity(intent);
    }

    /**
     * Reloads the record and builds the list rows. The task kind is checked in the order M3U8,
     * image, isVV, then plain file. Any exception, such as a missing record, is printed and leaves
     * the previous list on screen.
     */
    private void setFileList(){
        try {
            mData=DBDownloadHelper.getInstance().getDataById(mTaskId);
            mTypeTv.setText("类型："+mData.getFileExtension());
            List<FileListInfo> data = new ArrayList<>();
            File file = new File(mData.getFileSavePath());
            // M3U8 tasks show one row named after the save path plus ".mp4". Its size is the
            // downloaded byte count stored in the record, not the length of a file.
            if (mData.isM3U8()) {
                long totalDownloaded = mData.getTotalDownloaded();
                FileListInfo fileListInfo = new FileListInfo();
                fileListInfo.setFileName(file.getName() + ".mp4");
                fileListInfo.setFileSize(FileUtil.getFormatedFileSize(totalDownloaded));
                fileListInfo.setFileType("m3u8");
                data.add(fileListInfo);
                Log.e("123", FileUtil.getFormatedFileSize(totalDownloaded));
            } else if (mData.isImg()) {
                mTypeTv.setText("类型：图片");
                mMenuLin.setVisibility(View.GONE);
                if (file.isDirectory()) {
                    for (File listFile : file.listFiles()) {
                        FileListInfo fileListInfo = new FileListInfo();
                        String imgName = listFile.getName();
                        fileListInfo.setFileName(imgName);
                        fileListInfo.setFileSize(FileUtil.getFormatedFileSize(listFile.length()));
                        // The type is the text after the last dot, so "photo.jpg" gives "jpg". A
                        // name without a dot gives index -1 + 1 = 0, so the whole name is used.
                        fileListInfo.setFileType(imgName.substring(imgName.lastIndexOf(".")+1));
                        data.add(fileListInfo);
                    }
                }
            } else if (mData.isVV()) {
                // Shows the merged file path+".mp4" when it exists and otherwise path+"1.mp4".
                // File.length is 0 for a missing file, so the row reads zero until one of them is
                // written.
                FileListInfo fileListInfo = new FileListInfo();
                String filePath = mData.getFileSavePath()+".mp4";
                File saveFile = new File(filePath);
                if (!saveFile.exists()) {
                    saveFile = new File(mData.getFileSavePath()+"1.mp4");
                }
                filePath = saveFile.getName();
                fileListInfo.setFileName(filePath);
                fileListInfo.setFileSize(FileUtil.getFormatedFileSize(saveFile.length()));
                fileListInfo.setFileType(filePath.substring(filePath.lastIndexOf(".")+1));
                data.add(fileListInfo);
            } else {
                FileListInfo fileListInfo = new FileListInfo();

                String fileName = file.getName();
                fileListInfo.setFileName(fileName);
                fileListInfo.setFileSize(FileUtil.getFormatedFileSize(file.length()));
                fileListInfo.setFileType(fileName.substring(fileName.lastIndexOf(".")+1));
                data.add(fileListInfo);
            }
            // The empty view appears only when no rows were built, which happens only for an image
            // task.
            if (data.size()==0) {
                mNullLin.setVisibility(View.VISIBLE);
            } else {
                mNullLin.setVisibility(View.GONE);
            }
            // The layout manager is attached only on the first build. Later ticks only reload the
            // data.
            if (dlDetailAdapter==null) {
                dlDetailAdapter = new DlDetailAdapter(data,this);
                mFileRv.setAdapter(dlDetailAdapter);
                mFileRv.setLayoutManager(new LinearLayoutManager(this));
            } else {
                dlDetailAdapter.reload(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending 1002 message stops the handler from reloading the record after the
        // screen is gone.
        mHandler.removeMessages(1002);
    }

    @Override
    public int getStatusBarColorAttr() {
        return R.attr.bgCard;
    }

    @Override
    public boolean immersiveTransparentStatus() {
        return true;
    }
}
