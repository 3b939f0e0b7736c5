/*
 * Shows finished downloads in a RecyclerView, either folded into one header per batch or as a flat
 * list of task rows. The adapter keeps its own copy of the tasks in mData and derives mDisplay
 * from it through rebuildDisplay. Every position, view type and bind reads mDisplay, so reload and
 * setGroupBatches rebuild it before notifying. Type 1 items are batch headers bound by
 * GroupHolder, and all others are task rows bound by ViewHolder. Deleting a task or a whole batch
 * goes through a confirmation dialog and CommonUtils.UIDelete, and this adapter's list changes
 * only on a later reload.
 */
package com.vallanex.clouddownload.ui.adapter;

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
import com.vallanex.clouddownload.ui.act.PlayAct;
import com.vallanex.clouddownload.ui.act.PlayDetailAct;
import com.vallanex.clouddownload.ui.act.TestAct;
import com.vallanex.clouddownload.ui.dialog.DeleteConfirmDialog;
import com.vallanex.clouddownload.utils.CommonUtils;
import com.vallanex.download.parser.app.entity.DownloadInfo;
import com.vallanex.download.parser.app.util.FileUtil;
import com.vallanex.download.tool.DataParseTools;
import com.vallanex.download.tool.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 已完成列表：支持按批量分组折叠；整组可删除。
 */
public class CompleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A copy of the list passed in, so changes to the caller's list are not seen until reload.
     */
    private List<DownloadInfo> mData;
    /**
     * The flattened rows actually shown: each item is either a group header (type 1, group set) or
     * a task row (task set).
     */
    private List<BatchGroupingHelper.DisplayItem> mDisplay = new ArrayList<>();
    private boolean mGroupBatches = true;
    private Context mContext;

    public CompleteAdapter(Context context, List<DownloadInfo> entities) {
        mData = new ArrayList<>();
        this.mContext = context;
        mData.addAll(entities);
        // No notify is needed here, because no observer can be registered while the adapter is
        // still being constructed.
        rebuildDisplay();
    }

    /** true=批量分组折叠（默认）；false=平铺 */
    public void setGroupBatches(boolean group) {
        mGroupBatches = group;
        rebuildDisplay();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mDisplay.get(position).type;
    }

    public void reload(List<DownloadInfo> entities) {
        mData.clear();
        mData.addAll(entities);
        rebuildDisplay();
        notifyDataSetChanged();
    }

    private void rebuildDisplay() {
        mDisplay.clear();
        if (mGroupBatches) {
            // Grouping is left to BatchGroupingHelper; in flat mode each task becomes its own
            // display item, in mData order.
            mDisplay.addAll(BatchGroupingHelper.groupForDisplay(mData));
        } else {
            for (DownloadInfo t : mData) mDisplay.add(BatchGroupingHelper.DisplayItem.task(t));
        }
    }

    private void showDeleteTaskDialog(DownloadInfo data) {
        if (data == null) return;
        DeleteConfirmDialog.show(mContext, "删除子任务", "删除后将移除该子任务记录和本地源文件。", () -> CommonUtils.UIDelete(data));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1 = 批量分组头
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_download_group_header, parent, false);
            return new GroupHolder(v);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_complete,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BatchGroupingHelper.DisplayItem item = mDisplay.get(position);
        // The holder was created for this same type in onCreateViewHolder, so the casts below
        // match.
        if (item.type == 1) {
            ((GroupHolder) holder).bind(item.group);
        } else {
            DownloadInfo data = item.task;
            ViewHolder vh = (ViewHolder) holder;
            vh.setData(data);
            // The same listener goes on itemView and on mRl, because mRl has its own click
            // listener and takes the touches that land on it.
            View.OnLongClickListener lc = v -> {
                showDeleteTaskDialog(data);
                return true;
            };
            vh.itemView.setOnLongClickListener(lc);
            vh.mRl.setOnLongClickListener(lc);
        }
    }

    @Override
    public int getItemCount() {
        return mDisplay.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView item_complete_title;
        TextView nameTv;
        TextView typeTv;
        TextView sizeTv;
        TextView timeTv;
        LinearLayout item_download_copy_lin;
        LinearLayout item_download_play_lin;
        LinearLayout item_download_redownload_lin;
        LinearLayout mMenuLin;
        TextView mPlayTv;
        RelativeLayout mRl;

        public ViewHolder(View view) {
            super(view);
            nameTv = view.findViewById(R.id.downloadingItemTitle);
            item_complete_title = view.findViewById(R.id.item_complete_title);
            typeTv = view.findViewById(R.id.downloadingItemVideoType);
            sizeTv = view.findViewById(R.id.downloadingItemDownloadedSize);
            timeTv = view.findViewById(R.id.downloadingItemDownloadInfo);
            mMenuLin = view.findViewById(R.id.item_download_menu_lin);
            mPlayTv = view.findViewById(R.id.item_download_play_tv);
            item_download_copy_lin = view.findViewById(R.id.item_download_copy_lin);
            item_download_play_lin = view.findViewById(R.id.item_download_play_lin);
            item_download_redownload_lin = view.findViewById(R.id.item_download_redownload_lin);
            mRl = view.findViewById(R.id.item_downloading_rl);
            // The re-download action is never shown for finished tasks.
            item_download_redownload_lin.setVisibility(View.GONE);
        }

        /**
         * pos indexes mData, the raw task list, not an adapter position in mDisplay.
         */
        public void setData(int pos) {
            this.setData(mData.get(pos));
        }

        public void setData(DownloadInfo dInfo) {
            if (dInfo == null)
                return;
            mPlayTv.setText("本地播放");
            // A source page title, with its batch prefix stripped by BatchTitleCodec, takes
            // precedence over the file name.
            nameTv.setText(TextUtils.isEmpty(dInfo.getSourcePageTitle()) ? dInfo.getFileName() : BatchTitleCodec.stripBatchPrefix(dInfo.getSourcePageTitle()));
            String fileExtension = dInfo.getFileExtension();
            // M3U8 downloads are labelled MP4; for example, "m3u8" becomes "MP4" while "jpg"
            // becomes "JPG".
            if (fileExtension.toLowerCase(Locale.ROOT).equals("m3u8")) {
                fileExtension = "MP4";
            }
            typeTv.setText(fileExtension.toUpperCase(Locale.ROOT));
            long fileSize = dInfo.getFileSize();
            // For M3U8 tasks the shown size comes from getTotalDownloaded instead of getFileSize.
            if (dInfo.isM3U8()) {
                fileSize = dInfo.getTotalDownloaded();
            }
            sizeTv.setText(FileUtil.getFormatedFileSize(fileSize));
            try {
                String updateTime = dInfo.getUpdateTime();
                // The date key is everything up to the first "日" plus that character, and the time
                // is the trimmed rest. A value with no "日" throws on split[1]; the exception is
                // caught below, so the header and time keep whatever was last bound to this
                // holder.
                String[] split = updateTime.split("日");
                String date = split[0] + "日";
                String time = split[1].trim();
                timeTv.setText(time);
                // Only the first row of each date in the list shows the header, whatever order the
                // rows are bound in.
                boolean first = true;
                // Scans mDisplay from the start and stops at this task, matched by reference. Any
                // earlier task row whose updateTime starts with the same date key hides the
                // header. Group headers are skipped because their task is null.
                for (BatchGroupingHelper.DisplayItem it : mDisplay) {
                    if (it.task == dInfo) break;
                    if (it.task != null && it.task.getUpdateTime() != null && it.task.getUpdateTime().startsWith(date)) {
                        first = false;
                        break;
                    }
                }
                String todayTime = DateUtils.getFullTodayTime();
                // The check for today happens after the scan, so the scan compares raw date keys
                // and only the displayed label becomes 今天.
                if (todayTime.contains(date)) date = "今天";
                if (!first) {
                    item_complete_title.setVisibility(View.GONE);
                } else {
                    item_complete_title.setVisibility(View.VISIBLE);
                    item_complete_title.setText(date);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Listeners are set on every bind because a recycled holder would otherwise keep the
            // previous task's handlers.
            mRl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String taskId = dInfo.getTaskId();
                    // Image tasks open ImgDetailAct, isZm tasks open TestAct, and every other task
                    // opens PlayDetailAct, each keyed by task id.
                    if (dInfo.isImg()) {
                        ImgDetailAct.startAct(mContext, taskId);
                    } else if (dInfo.isZm()) {
                        TestAct.startAct(mContext, taskId);
                    } else {
                        PlayDetailAct.startAct(mContext, taskId);
                    }
                }
            });
            item_download_copy_lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData cn = ClipData.newPlainText("Label", dInfo.getUrl());
                        Toast.makeText(mContext, "复制成功", Toast.LENGTH_SHORT).show();
                        cmb.setPrimaryClip(cn);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            item_download_play_lin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // DataParseTools derives a playable URL from the task; any failure there
                        // or in starting PlayAct is only printed.
                        String urlByTaskInfo = DataParseTools.getUrlByTaskInfo(dInfo);
                        PlayAct.startAct(mContext, urlByTaskInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /** 已完成批量分组头 */
    class GroupHolder extends RecyclerView.ViewHolder {
        View root;
        TextView title, sub;
        NumberProgressBar pb;

        GroupHolder(View v) {
            super(v);
            root = v.findViewById(R.id.item_batch_group_root);
            title = v.findViewById(R.id.tv_group_title);
            sub = v.findViewById(R.id.tv_group_sub);
            pb = v.findViewById(R.id.pb_group);
        }

        void bind(BatchGroupingHelper.BatchGroup g) {
            // For example, a null parserName and a total of 5 give the prefix followed by "批量·5
            // 条". The count here is g.total, while the line below uses g.tasks.size().
            String display = "\uD83D\uDCE6" + (g.parserName == null ? "" : g.parserName) + "批量·" + g.total + " 条";
            title.setText(display);
            int done = g.completed(), failed = g.failedCount();
            // For example, 3 done of 5 with 1 failed reads "已完成 3 / 5  ·  失败 1"; the failure part
            // is left out when failed is 0.
            String s = "已完成 " + done + " / " + g.tasks.size();
            if (failed > 0) s += "  ·  失败 " + failed;
            sub.setText(s);
            pb.setProgress(g.aggregatedProgress());
            // The detail screen receives the batch tagId and the same title text shown here.
            root.setOnClickListener(v -> BatchTaskDetailAct.start(mContext, g.tagId, display));
            // 长按弹窗确认后删除整组任务及其本地文件
            root.setOnLongClickListener(v -> {
                DeleteConfirmDialog.show(mContext, "删除整批任务", "将删除整批 " + g.tasks.size() + " 个任务及其本地文件。", () -> {
                    // Iterates over a copy so the loop is unaffected if deleting changes g.tasks.
                    // Each failure is swallowed so the remaining tasks are still deleted.
                    for (DownloadInfo t : new ArrayList<>(g.tasks)) {
                        try { CommonUtils.UIDelete(t); } catch (Exception ignore) { }
                    }
                });
                return true;
            });
        }
    }
}
