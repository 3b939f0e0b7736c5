/*
 * Shows download tasks in a RecyclerView, either one row per task or with batch tasks collapsed
 * into group header rows. The task list mData is flattened into mDisplay by rebuildDisplay, which
 * runs in the constructor, in reload and in setGroupBatches. The item count, view type and bind
 * methods all read mDisplay, so changes to mData do not show until a rebuild. ViewHolder draws a
 * task row as either a subtitle queue view or a progress view with play/pause, copy-URL,
 * redownload and open-detail actions. GroupHolder draws batch totals and average progress, and a
 * long press on either kind of row asks for confirmation before deleting through
 * CommonUtils.UIDelete.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.creator.BatchGroupingHelper;
import com.vallanex.clouddownload.creator.BatchTitleCodec;
import com.vallanex.clouddownload.ui.act.BatchTaskDetailAct;
import com.vallanex.clouddownload.ui.act.ImgDetailAct;
import com.vallanex.clouddownload.ui.act.PlayDetailAct;
import com.vallanex.clouddownload.ui.dialog.DeleteConfirmDialog;
import com.vallanex.clouddownload.ui.view.PlayView;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.download.DownloadInit;
import com.vallanex.download.db.table.DBDownloadHelper;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.tool.SPUtils;
import com.vallanex.download.tool.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * 下载中列表 adapter
 */
@SuppressWarnings("ALL")
public class DownloadingInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list, so reload clears and refills that same
     * list object.
     */
    List<DownloadInfo> mData = new ArrayList<>(); // 下载任务信息

    /**
     * Both onCreateViewHolder and onBindViewHolder treat a DisplayItem type equal to this value as
     * a group header and any other type as a task row, so it must match the type that group items
     * carry.
     */
    private static final int VIEW_TYPE_GROUP = 1;

    /** 列表展示项：单任务 or 批量分组头 */
    private final List<BatchGroupingHelper.DisplayItem> mDisplay = new ArrayList<>();
    /** 是否把批量任务折叠成分组 */
    private boolean mGroupBatches = true;

    private LayoutInflater mInflater; // LayoutInflater对象
    private Context context;
    private boolean mJxState;

    /**
     * Builds the display list at once, so getItemCount is correct before the first layout pass.
     */
    public DownloadingInfoAdapter(Context context, List<DownloadInfo> mData) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.mData = mData;
        rebuildDisplay();
    }

    /** 设置是否按批量任务分组折叠显示 */
    public void setGroupBatches(boolean groupBatches) {
        // The rebuild must come before the notify, because every adapter callback reads mDisplay,
        // not mData.
        mGroupBatches = groupBatches;
        rebuildDisplay();
        super.notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void reload(List<DownloadInfo> mData) {
        // Copies into the held list rather than swapping the reference, then rebuilds the display
        // items and redraws every row.
        this.mData.clear();
        this.mData.addAll(mData);
        rebuildDisplay();
        super.notifyDataSetChanged();
    }

    /**
     * With grouping off, each task becomes its own task item in mData order. With grouping on, the
     * helper decides which tasks fold into group items.
     */
    private void rebuildDisplay() {
        mDisplay.clear();
        if (!mGroupBatches) {
            for (DownloadInfo info : mData) {
                mDisplay.add(BatchGroupingHelper.DisplayItem.task(info));
            }
            return;
        }
        mDisplay.addAll(BatchGroupingHelper.groupForDisplay(mData));
    }

    /** 长按删除一条子任务 */
    private void showDeleteTaskDialog(DownloadInfo info) {
        // Nothing is deleted here: removal happens only in the Runnable given to the dialog, and
        // an exception from UIDelete is printed and not rethrown.
        if (info == null) return;
        DeleteConfirmDialog.show(context, "删除子任务",
                "删除后将移除该子任务记录和本地源文件。", new Runnable() {
            @Override public void run() {
                try { CommonUtils.UIDelete(info); } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    List<DownloadInfo> oldData = new ArrayList<>();

    /**
     * Linear search by task id that returns the first match's info string, or an empty string when
     * nothing matches; every entry in oldData needs a non-null task id.
     */
    public String getOldData(String id) {
        for (DownloadInfo o : oldData) {
            if (o.getTaskId().equals(id)) {
                return o.getInfoStr();
            }
        }
        return "";
    }

    @Override
    public int getItemViewType(int position) {
        // Positions index mDisplay, so with grouping on they are not positions in mData.
        return mDisplay.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == VIEW_TYPE_GROUP) {
            View header = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_download_group_header, viewGroup, false);
            return new GroupHolder(header);
        }
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_downloading, viewGroup, false);
        return new ViewHolder(view);
    }

    /**
     * 数据绑定到View
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header rows only need their group; task rows get their data, then the same
        // delete-on-long-press listener on the row and on mRl. Once mRl has a click listener it
        // handles its own touches, so a long press there would not reach itemView.
        BatchGroupingHelper.DisplayItem item = mDisplay.get(position);
        if (item.type == VIEW_TYPE_GROUP) {
            ((GroupHolder) viewHolder).bind(item.group);
            return;
        }
        final DownloadInfo info = item.task;
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.setData(info);
        // 长按删除（子任务级）
        View.OnLongClickListener del = new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) { showDeleteTaskDialog(info); return true; }
        };
        holder.itemView.setOnLongClickListener(del);
        holder.mRl.setOnLongClickListener(del);
    }

    @Override
    public int getItemCount() {
        return mDisplay.size();
    }

    /* 文件下载信息视图项 */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView downloadingItemTitle; // 任务标题
        RelativeLayout mRl;
        TextView downloadingItemVideoType; // 下载任务类型
        NumberProgressBar mPb; // 进度条
        TextView downloadingItemDownloadedSize; // 已下载大小/文件总大小
        TextView downloadingItemDownloadInfo; // 下载信息：速度等状态
        PlayView mDownloadBtn; // 播放/暂停 按钮
        LinearLayout item_download_copy_lin;
        LinearLayout item_download_redownload_lin;
        LinearLayout mMenuLin;
        View viewLin;

        public ViewHolder(View itemView) {
            super(itemView);
            downloadingItemTitle = itemView.findViewById(R.id.downloadingItemTitle);
            mRl = itemView.findViewById(R.id.item_downloading_rl);
            downloadingItemVideoType = itemView.findViewById(R.id.downloadingItemVideoType);
            mPb = itemView.findViewById(R.id.item_download_detail_pb);
            downloadingItemDownloadedSize = itemView.findViewById(R.id.downloadingItemDownloadedSize);
            downloadingItemDownloadInfo = itemView.findViewById(R.id.downloadingItemDownloadInfo);
            mDownloadBtn = itemView.findViewById(R.id.item_pause_btn);
            item_download_copy_lin = itemView.findViewById(R.id.item_download_copy_lin);
            item_download_redownload_lin = itemView.findViewById(R.id.item_download_redownload_lin);
            mMenuLin = itemView.findViewById(R.id.item_download_menu_lin);
            viewLin = itemView.findViewById(R.id.item_download_detail_v);
        }

        /**
         * Indexes mData directly, so pos must be a position in the task list, not an adapter
         * position.
         */
        public void setData(int pos) {
            setData(mData.get(pos));
        }

        /**
         * A null task leaves the row as it was; isZm selects the subtitle layout instead of the
         * progress layout.
         */
        public void setData(DownloadInfo info) {
            if (info == null) return;
            if (info.isZm()) {
                setZmView(info);
            } else {
                setDefView(info);
            }
        }

        /**
         * Runs on every bind from setDefView, so a recycled row drops the previous task's handlers
         * and acts on the task it now shows.
         */
        public void listener(final DownloadInfo downloadInfo) {
            // 播放、暂停按钮监听
            mDownloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A checked button means the user wants the task running: its status becomes
                    // loading and it is handed to the download manager.
                    if (mDownloadBtn.isChecked()) {
                        downloadInfo.setStatus("loading");
                        DownloadInit.downloadManager.addTask(downloadInfo);
                    } else {
                        downloadInfo.setStatus("pause");
                        // The pause status is written to the database after the running task is
                        // cancelled, so its thread cannot save its running record over it.
                        DownloadInit.downloadManager.cancelTask(downloadInfo.getTaskId());
                        DBDownloadHelper.getInstance().addOrUpdate(downloadInfo);
                    }
                }
            });
            // 查看详情
            mRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String taskId = downloadInfo.getTaskId();
                    // Both detail screens receive only the task id; isImg chooses which one opens.
                    if (downloadInfo.isImg()) {
                        ImgDetailAct.startAct(context, taskId);
                    } else {
                        PlayDetailAct.startAct(context, taskId);
                    }
                }
            });

            // 复制下载任务网址
            item_download_copy_lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Any exception, including one from the clipboard service, is printed and
                        // ignored.
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData mClipData = ClipData.newPlainText("Label", downloadInfo.getUrl());
                        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
                        cm.setPrimaryClip(mClipData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            item_download_redownload_lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The redownload button hides itself after a click; setDefView makes it
                    // visible again on the next bind.
                    view.setVisibility(View.GONE);
                    ToastUtil.showToast(context, "开始下载");
                    downloadInfo.setStatus("loading");
                    DownloadInit.downloadManager.addTask(downloadInfo);
                }
            });

        }

        /**
         * Subtitle rows show queue text in place of progress and the play button, and have no
         * actions: the listeners a recycled row may still hold are cleared.
         */
        public void setZmView (DownloadInfo info) {
            mRl.setOnClickListener(null);
            item_download_copy_lin.setOnClickListener(null);
            item_download_redownload_lin.setOnClickListener(null);
            mPb.setVisibility(View.GONE);
            viewLin.setVisibility(View.VISIBLE);
            mDownloadBtn.setVisibility(View.GONE);
            mPb.setProgress(0);
            String type = info.getFileExtension();
            // Uses the source page title with its batch prefix removed, or the file name when that
            // title is empty, then appends the extension: name "clip" with extension "srt" gives
            // "clip.srt".
            downloadingItemTitle.setText((TextUtils.isEmpty(info.getSourcePageTitle()) ? info.getFileName() : BatchTitleCodec.stripBatchPrefix(info.getSourcePageTitle())) + "." + type);
            downloadingItemVideoType.setText("字幕");
            // The queue position is stored under "wait_" plus the task id; "x" is the default that
            // marks no stored position.
            String result = SPUtils.getData("wait_" + info.getTaskId(),"x");
            if (!result.equals("x")) {
                // A stored value that is not an integer throws NumberFormatException here, and
                // nothing catches it.
                int queuePos = Integer.parseInt(result);
                // The estimate is 10 minutes per queue place, so place 3 shows "30". Place 1 shows
                // the range "5-15" instead.
                String waitMinutes = "" + queuePos * 10;
                if (queuePos == 1) {
                    waitMinutes = "5-15";
                }
                downloadingItemDownloadInfo.setText("排队中：第" + queuePos + "位");
                downloadingItemDownloadedSize.setText("预计时间：" + waitMinutes + "分钟");
            } else {
                downloadingItemDownloadInfo.setText("排队中：第x位");
                downloadingItemDownloadedSize.setText("预计时间：x分钟");
            }
        }

        /**
         * 给ViewHolder设置数据
         */
        public void setDefView(DownloadInfo info) {
            // Restores the views that setZmView hides, because a holder can be recycled between
            // subtitle and normal rows. The listeners that setZmView cleared are set again by
            // listener() at the end of this method.
            mPb.setVisibility(View.VISIBLE);
            viewLin.setVisibility(View.GONE);
            mDownloadBtn.setVisibility(View.VISIBLE);
            item_download_redownload_lin.setVisibility(View.VISIBLE);
            // Every status other than "pause" shows the button as checked, and a null status
            // throws here.
            if (info.getStatus().equals("pause")) {
                mDownloadBtn.setChecked(false); // 暂停
            } else {
                mDownloadBtn.setChecked(true); // 下载中
            }
            String type = info.getFileExtension();
            downloadingItemTitle.setText((TextUtils.isEmpty(info.getSourcePageTitle()) ? info.getFileName() : BatchTitleCodec.stripBatchPrefix(info.getSourcePageTitle())) + "." + type);
            // Only the type label shows m3u8 as MP4; the title above already used the real
            // extension.
            if (type.toLowerCase(Locale.ROOT).equals("m3u8")) {
                type = "MP4";
            }
            downloadingItemVideoType.setText(type);
            long totalDown = info.getTotalDownloaded();
            long fileSize = info.getFileSize();
            // 非 M3U8 时已下载大小不超过文件总大小
            if (!info.isM3U8() && totalDown > fileSize) {
                totalDown = fileSize;
            }

            String downSize = FileUtil.getFormatedFileSize(totalDown);
            String totalSize = FileUtil.getFormatedFileSize(fileSize);
            downloadingItemDownloadedSize.setText(downSize + "/" + totalSize);
            mPb.setProgress(info.getProgress());
            // The status text must be set before the listeners are attached; both read the same
            // task.
            downloadStateView(info); // 下载状态视图
            listener(info);
        }

        @SuppressLint({"SetTextI18n", "DefaultLocale"})
        public void downloadStateView(DownloadInfo info) {
            // Starts from "--" so an unknown status shows that, not stale text from a recycled
            // row. The checks below are independent ifs, so a later match overrides an earlier
            // one.
            downloadingItemDownloadInfo.setText("--");
            if ("ready".equals(info.getStatus())) {
                downloadingItemDownloadInfo.setText("等待中");
            }
            if ("loading".equals(info.getStatus())) {
                // 设置状态，每次进来都刷新
                if (downloadingItemDownloadInfo.getTag().equals("0")) {
                    downloadingItemDownloadInfo.setText("加载中..");
                    downloadingItemDownloadInfo.setTag("1");
                } else {
                    downloadingItemDownloadInfo.setText("加载中...");
                    downloadingItemDownloadInfo.setTag("0");
                }
            }
            if ("running".equals(info.getStatus())) {
                long speed = info.getCurrentSpeed();
                String speedString = FileUtil.getFormatedFileSize(speed) + "/s";
                downloadingItemDownloadInfo.setText(speedString);
            }
            if ("pause".equals(info.getStatus())) {
                downloadingItemDownloadInfo.setText("已暂停");
            }
            if ("saving".equals(info.getStatus())) {
                downloadingItemDownloadInfo.setText("保存中");
            }
            // Any status containing "merge" matches: "merge45" shows "合并中45%", while a bare
            // "merge" shows "合并中" with no percentage.
            if (info.getStatus().contains("merge")) {
                String mergeText = info.getStatus();
                mergeText = mergeText.replace("merge", "");
                if (StringUtils.isNotBlank(mergeText)) {
                    mergeText = "合并中" + mergeText + "%";
                } else {
                    mergeText = "合并中";
                }
                downloadingItemDownloadInfo.setText(mergeText);
            }
            if ("download_voice".equals(info.getStatus())) {
                downloadingItemDownloadInfo.setText("音频下载中..");
            }
            if ("D_VOICE_M".equals(info.getStatus())) {
                downloadingItemDownloadInfo.setText("合并音视频中..");
            }
            if ("error".equals(info.getStatus())) {
                // The failure reason from the task is appended as given.
                downloadingItemDownloadInfo.setText("失败:" + info.getFailedReason());
            }
        }


    }

    /* 批量分组头 */
    class GroupHolder extends RecyclerView.ViewHolder {
        View root;
        TextView title;
        TextView sub;
        NumberProgressBar pb;
        GroupHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.item_batch_group_root);
            title = itemView.findViewById(R.id.tv_group_title);
            sub = itemView.findViewById(R.id.tv_group_sub);
            pb = itemView.findViewById(R.id.pb_group);
        }
        void bind(final BatchGroupingHelper.BatchGroup g) {
            // The title count uses g.total, while the subtitle below counts g.tasks.
            final String display = "📦" + (g.parserName == null ? "" : g.parserName) + "批量·" + g.total + " 条";
            title.setText(display);
            int done = g.completed();
            int fail = g.failedCount();
            int agg = g.aggregatedProgress();
            // For example, 3 done of 5 tasks, 1 failure and 40% average gives "已完成 3 / 5  ·  失败 1
            // ·  平均进度 40%". The failure part appears only when the count is above zero.
            String s = "已完成 " + done + " / " + g.tasks.size();
            if (fail > 0) s += "  ·  失败 " + fail;
            s += "  ·  平均进度 " + agg + "%";
            sub.setText(s);
            pb.setProgress(agg);

            // Opens the batch detail screen with the batch tag id and the same title text shown on
            // the header.
            root.setOnClickListener(view -> BatchTaskDetailAct.start(context, g.tagId, display));
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    DeleteConfirmDialog.show(context, "删除整批任务",
                            "将删除整批 " + g.tasks.size() + " 个任务及其本地文件。",
                            new Runnable() {
                                @Override public void run() {
                                    // Iterates over a copy, so deletions that change g.tasks
                                    // cannot disturb the loop. A failing task is skipped and the
                                    // rest are still tried.
                                    for (DownloadInfo info : new ArrayList<>(g.tasks)) {
                                        try { CommonUtils.UIDelete(info); } catch (Exception ignore) {}
                                    }
                                }
                            });
                    return true;
                }
            });
        }

    }

}
