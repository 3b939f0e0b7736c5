/*
 * Shows the child download tasks that share one batch tag, with a summary line and progress bar on
 * top and the children in a list below. processLogic sends message 1 to the handler, which calls
 * refresh and re-posts itself every second until the activity is finishing or destroyed; onDestroy
 * drops any pending message. Each refresh re-reads every download row from the database, keeps
 * those matching mTagId, recomputes the summary and feeds the list. The tag from initData and the
 * views from initView must be set before processLogic starts the loop.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.creator.BatchGroupingHelper;
import com.vallanex.clouddownload.ui.adapter.DownloadingInfoAdapter;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;

import java.util.List;

public class BatchTaskDetailAct extends BaseActivity {

    /**
     * Intent extra keys written by start and read back in initData and initView.
     */
    public static final String EXTRA_TAG_ID = "batch_tag_id";
    public static final String EXTRA_DISPLAY = "batch_display_name";

    private String mTagId;
    private String mDisplayName;

    private TextView mSummaryTitle;
    private TextView mSummarySub;
    private NumberProgressBar mSummaryProgress;
    private RecyclerView mRv;

    private DownloadingInfoAdapter mAdapter;

    // 每秒刷新一次子任务列表和汇总
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The lifecycle check stops the loop from re-posting once the activity is closing, so
            // no refresh touches views that are being torn down.
            if (msg.what == 1 && !isFinishing() && !isDestroyed()) {
                refresh();
                mHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }
    };

    public static void start(Context ctx, String tagId, String display) {
        Intent it = new Intent(ctx, BatchTaskDetailAct.class);
        it.putExtra(EXTRA_TAG_ID, tagId);
        it.putExtra(EXTRA_DISPLAY, display);
        ctx.startActivity(it);
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_batch_task_detail;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        mTagId = getIntent().getStringExtra(EXTRA_TAG_ID);
    }

    @Override
    public void initView() {
        mDisplayName = getIntent().getStringExtra(EXTRA_DISPLAY);
        // A null or empty display name falls back to the default batch title, both here and in the
        // summary header.
        setTitle(mDisplayName == null || mDisplayName.isEmpty() ? "批量下载详情" : mDisplayName);

        mSummaryTitle = findViewById(R.id.tv_batch_detail_title);
        mSummarySub = findViewById(R.id.tv_batch_detail_sub);
        mSummaryProgress = findViewById(R.id.pb_batch_detail);
        mRv = findViewById(R.id.rv_children);
        mRv.setLayoutManager(new LinearLayoutManager(this));

        mSummaryTitle.setText(mDisplayName == null || mDisplayName.isEmpty()
                ? "批量下载详情" : mDisplayName);
    }

    @Override
    public void initListen() {
    }

    @Override
    public void processLogic() {
        mHandler.sendEmptyMessage(1);
    }

    private void refresh() {
        List<DownloadInfo> all = DBDownloadHelper.getInstance().getAllData();
        List<DownloadInfo> children = BatchGroupingHelper.filterByTag(all, mTagId);

        // 顶部 summary：总数 / 已完成 / 已失败 / 平均进度
        updateSummary(children);

        // The first refresh builds the adapter; later ones reuse it and only hand over the newly
        // filtered list.
        if (mAdapter == null) {
            mAdapter = new DownloadingInfoAdapter(this, children);
            // 子项列表：禁用批量分组
            mAdapter.setGroupBatches(false);
            mRv.setAdapter(mAdapter);
        } else {
            mAdapter.reload(children);
        }
    }

    private void updateSummary(List<DownloadInfo> children) {
        // A null list counts as zero children, which gives an average of 0 rather than a division
        // by zero.
        int total = children == null ? 0 : children.size();
        int complete = 0;
        int errored = 0;
        long progressSum = 0;
        if (children != null) {
            for (DownloadInfo info : children) {
                if (info == null) continue;
                if ("complete".equals(info.getStatus())) complete++;
                if ("error".equals(info.getStatus())) errored++;
                // Failed children still add their progress to the sum, so they count in the
                // average like any other child.
                progressSum += resolveProgress(info);
            }
        }
        // Integer division truncates: children at 100, 50 and 0 give 150 / 3 = 50, and 100, 50 and
        // 1 give 151 / 3 = 50.
        int avg = total == 0 ? 0 : (int) (progressSum / total);

        StringBuilder sb = new StringBuilder();
        sb.append("共 ").append(total).append(" 个子任务");
        sb.append("  ·  已完成 ").append(complete);
        if (errored > 0) sb.append("  ·  失败 ").append(errored);
        sb.append("  ·  平均进度 ").append(avg).append("%");
        mSummarySub.setText(sb.toString());
        mSummaryProgress.setProgress(avg);
    }

    /**
     * Completed tasks count as 100 whatever their stored progress. Otherwise the stored progress,
     * clamped to 0-100, is used, and only when it is null or reading it throws does the code fall
     * back to downloaded bytes over file size.
     */
    private int resolveProgress(DownloadInfo info) {
        if (info == null) return 0;
        if ("complete".equals(info.getStatus())) return 100;
        try {
            Integer p = info.getProgress();
            if (p != null) return Math.max(0, Math.min(100, p));
        } catch (Exception ignored) {}
        long size = info.getFileSize();
        if (size <= 0) return 0;
        // For example, 250 bytes downloaded of 1000 gives 25, and a file size of zero or less
        // gives 0.
        return (int) Math.max(0, Math.min(100, info.getTotalDownloaded() * 100f / size));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }
}
