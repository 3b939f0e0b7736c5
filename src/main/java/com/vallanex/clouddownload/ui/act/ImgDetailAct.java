/*
 * Shows the images saved for one download task in a two-column grid and lets the user delete the
 * task. The taskId extra is read in initData to load the task's DownloadInfo record. A handler
 * loop rescans the save directory about once a second until onDestroy removes the pending message.
 * Deleting the task also removes its files and play record, then broadcasts a refresh event.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DBPlayHelper;
import com.vallanex.clouddownload.ui.adapter.ImgDownloadAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.dialog.DeleteConfirmDialog;
import com.vallanex.clouddownload.ui.view.MyItemDecoration;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.model.EventBusMessage;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.tool.DataParseTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ImgDetailAct extends BaseActivity {


    @BindView(R.id.ac_img_rv)
    RecyclerView mRv;

    private String mTaskId;
    private DownloadInfo mData;

    private List<String> mListData = new ArrayList<>();
    ImgDownloadAdapter mImgListAdapter;

    //定时刷新图片列表
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1002) {
                loadImgList();
                mHandler.sendEmptyMessageDelayed(1002, 1000);
            }
        }
    };

    @Override
    protected int getContentId() {
        return R.layout.ac_img_detail;
    }

    @Override
    public void initView() {

        // Queues the first refresh instead of calling loadImgList inline, so it runs on a later
        // pass of the main looper.
        mHandler.sendEmptyMessage(1002);
    }

    @Override
    public void initListen() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        mTaskId = getIntent().getStringExtra("taskId");
        mData = DBDownloadHelper.getInstance().getDataById(mTaskId);

        setTitle("图片详情");

        setRight("删除", new Runnable() {
            @Override
            public void run() {
                String fileSavePath = mData.getFileSavePath();
                DeleteConfirmDialog.show(ImgDetailAct.this, "删除任务", "删除后将移除图片任务记录和本地源文件。", new Runnable() {
                    @Override
                    public void run() {
                        // The steps run in order: delete the download task, delete the saved
                        // files, remove the play record keyed by the task's URL, post event 1101,
                        // then close. An exception at any step is printed and skips the remaining
                        // steps, leaving the screen open.
                        try {
                            //删除任务
                            DownloadInit.downloadManager.deleteTask(mData.getTaskId());
                            //删除文件
                            FileUtil.deleteFile(fileSavePath);
                            Log.e("debug_tag", "stop_task");
                            //删除数据
                            DBPlayHelper.getInstance().deleteDataByUrl(DataParseTools.getUrlByTaskInfo(mData));
                            //刷新列表
                            EventBus.getDefault().post(new EventBusMessage(1101));
                            finish();
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void processLogic() {

    }


    public void loadImgList() {
        List<String> paths = new ArrayList<>();
        File f = new File(mData.getFileSavePath());
        // Only direct entries of a directory are collected. If the save path is a plain file or is
        // missing, paths stays empty.
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            for (File file : files) {
                paths.add(file.getPath());
            }
        }

        // Changes are detected by count alone. For example, if 3 images are shown and a 4th
        // appears, 4 != 3 and the list is replaced, but a swapped file leaves the count equal and
        // nothing updates. With an empty directory, 0 == 0, so the adapter is not created until
        // the first file appears.
        if (paths.size() != mListData.size()) {
            mListData.clear();
            mListData.addAll(paths);
            if (mImgListAdapter == null) {
                mImgListAdapter = new ImgDownloadAdapter(this, mListData);
                mRv.setLayoutManager(new GridLayoutManager(this, 2));
                mRv.addItemDecoration(new MyItemDecoration());
                mRv.setAdapter(mImgListAdapter);
            } else {
                mImgListAdapter.reload(mListData);
            }
        }
    }

    public static void startAct(Context mContext, String taskId) {
        Intent intent = new Intent(mContext, ImgDetailAct.class);
        intent.putExtra("taskId", taskId);
        mContext.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(1002);
    }
}
