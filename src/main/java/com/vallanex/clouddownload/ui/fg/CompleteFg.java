/*
 * Fragment that lists completed DownloadInfo records from DBDownloadHelper in a RecyclerView, and
 * shows a hint layout instead when there are none. setListData is the only refresh path, and
 * onResume and matching EventBus messages both call it. Each call queries the database again,
 * toggles the list and the hint, and then creates the adapter on first use or reloads it. The
 * fragment registers with EventBus in initData and unregisters in onDestroyView. The adapter is
 * dropped at that point too.
 */
package com.vallanex.clouddownload.ui.fg;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.adapter.CompleteAdapter;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.model.EventBusMessage;
import com.vallanex.download.parser.app.entity.DownloadInfo;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 已完成页（DownloadFg 第 1 页）：列出已完成的任务，下载列表变化（EventBusMessage 1101）和回到页面时刷新。
 */
public class CompleteFg extends BaseFragment {
    RecyclerView mList;
    LinearLayout mHintLin;
    CompleteAdapter adapter;

    @Override
    protected int getContentId() {
        // Uses the fg_downloading layout, so that layout must contain listView and
        // fg_download_hint_lin.
        return R.layout.fg_downloading;
    }

    @Override
    public void initView() {
        mList = getViewById(R.id.listView);
        mHintLin = getViewById(R.id.fg_download_hint_lin);
    }

    @Override
    public void initListen() {

    }

    @Override
    public void initData(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
    }

    @Override
    public void processLogic() throws Exception {

    }

    @Override
    public void onResume() {
        super.onResume();
        setListData();
    }

    /**
     * Delivered on the main thread because setListData touches views. Messages with any other code
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusMessage message) {
        if (message.getCode() == 1101) {
            setListData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Nulled so the next setListData builds a fresh adapter and sets a layout manager on the
        // newly created RecyclerView.
        adapter = null;
    }

    public void setListData() {
        List<DownloadInfo> completeData = DBDownloadHelper.getInstance().getCompleteData();
        //暂无内容处理
        mList.setVisibility(completeData.size() == 0 ? View.GONE : View.VISIBLE);
        mHintLin.setVisibility(completeData.size() == 0 ? View.VISIBLE : View.GONE);
        // The layout manager is set only together with the first adapter. Later refreshes just
        // reload the existing adapter.
        if (adapter == null) {
            adapter = new CompleteAdapter(getContext(), completeData);
            mList.setLayoutManager(new LinearLayoutManager(getContext()));
            mList.setAdapter(adapter);
        } else {
            adapter.reload(completeData);
        }
    }
}
