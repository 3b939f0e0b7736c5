/*
 * Shows the download list and keeps it current. processLogic starts a handler loop that calls
 * setListData about once a second, and onDestroy stops it by clearing the queue. initData also
 * fills the list once at start. setListData reads all entries from DBDownloadHelper, switches
 * between the list and the empty hint, builds the adapter on the first call and reloads it on
 * later calls.
 */
package com.vallanex.clouddownload.ui.fg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ai.SRTHelper;
import com.vallanex.clouddownload.ui.adapter.DownloadingInfoAdapter;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;

import java.util.Date;
import java.util.List;

public class DownloadingFG extends BaseFragment {
    @BindView(R.id.listView)
    RecyclerView mList;
    @BindView(R.id.fg_download_hint_lin)
    LinearLayout mHintLin;

    DownloadingInfoAdapter adapter;
    /**
     * Message 1001 is the only one handled here, and each handling queues it again, so a single
     * send keeps the refresh running.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1001) {
                //刷新下载列表数据，每秒一次
                setListData();
                // The next tick is posted after the refresh, on the same thread, so a slow
                // database read delays the next tick instead of letting ticks pile up.
                mHandler.sendEmptyMessageDelayed(1001, 1000);
            }

        }
    };

    @Override
    protected int getContentId() {
        return R.layout.fg_downloading;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        setListData();
    }

    @Override
    public void initListen() {

    }

    @Override
    public void processLogic() throws Exception {
        mHandler.sendEmptyMessage(1001);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the self-reposting 1001 message would keep calling setListData on views
        // the fragment no longer owns.
        mHandler.removeCallbacksAndMessages(null);
    }

    long lastLoopTime = 0;
    public void setListData() {
        long timeCurrent = new Date().getTime();
        // Throttles loopTaskId to once per 30 s although this runs every second. lastLoopTime
        // starts at 0, so the first call always triggers it.
        if (timeCurrent - lastLoopTime > 30000) {
            lastLoopTime = timeCurrent;
            SRTHelper.getInstance().loopTaskId();
        }
        List<DownloadInfo> downloadInfoList = DBDownloadHelper.getInstance().getDownloadData();
        //暂无内容处理
        if (downloadInfoList.size() == 0) {
            mList.setVisibility(View.GONE);
            mHintLin.setVisibility(View.VISIBLE);
        } else {
            mList.setVisibility(View.VISIBLE);
            mHintLin.setVisibility(View.GONE);
        }
        //如果是空创建
        if (adapter == null) {
            adapter = new DownloadingInfoAdapter(getContext(), downloadInfoList);
            mList.setLayoutManager(new LinearLayoutManager(getContext()));
            mList.setAdapter(adapter);
        } else {  //有数据刷新数据
            adapter.reload(downloadInfoList);
        }
    }
}
