/*
 * Shows media items as selectable cards and tracks which ones are checked by their list position.
 * setData, selectAll and invertSelection replace the items or the whole selection, redraw every
 * row and report the new counts. A tap on a row toggles only that row. The positions in the
 * selected set are only meaningful against the current data list, so setData clears them whenever
 * the items change.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.creator.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** 可多选的卡片列表（缩略图 + 标题 + 时长/类型）。 */
public class CreatorBatchAdapter extends RecyclerView.Adapter<CreatorBatchAdapter.VH> {

    /**
     * Receives the number of checked items and the total number of items after every selection
     * change.
     */
    public interface OnSelectionChange {
        void onChange(int selected, int total);
    }

    private final Context ctx;
    private final List<MediaItem> data = new ArrayList<>();
    /**
     * Holds positions in data, not item objects, so any reorder or replacement of data must clear
     * it.
     */
    private final Set<Integer> selected = new HashSet<>();
    private OnSelectionChange listener;

    public CreatorBatchAdapter(Context ctx) { this.ctx = ctx; }

    /**
     * The items are copied into this adapter's own list, so later changes to the caller's list are
     * not seen. The listener is told (0, n) right away.
     */
    public void setData(List<MediaItem> items) {
        data.clear();
        if (items != null) data.addAll(items);
        selected.clear();
        notifyDataSetChanged();
        notifySelection();
    }

    public void setOnSelectionChangeListener(OnSelectionChange l) { this.listener = l; }

    /**
     * Result order follows the HashSet's iteration order, which is not guaranteed to match list
     * order. The bounds check skips positions that no longer point into data.
     */
    public List<MediaItem> getSelectedItems() {
        List<MediaItem> out = new ArrayList<>(selected.size());
        for (int i : selected) if (i >= 0 && i < data.size()) out.add(data.get(i));
        return out;
    }

    public void selectAll() {
        selected.clear();
        for (int i = 0; i < data.size(); i++) selected.add(i);
        notifyDataSetChanged();
        notifySelection();
    }

    /**
     * With four items and {0, 2} selected, the result is {1, 3}. Stored positions outside
     * 0..size-1 are dropped, because next is built only from valid indices.
     */
    public void invertSelection() {
        Set<Integer> next = new HashSet<>();
        for (int i = 0; i < data.size(); i++) if (!selected.contains(i)) next.add(i);
        selected.clear();
        selected.addAll(next);
        notifyDataSetChanged();
        notifySelection();
    }

    /**
     * Does nothing until a listener is set, so counts from before setOnSelectionChangeListener are
     * not delivered.
     */
    private void notifySelection() {
        if (listener != null) listener.onChange(selected.size(), data.size());
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_creator_grid, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        MediaItem item = data.get(position);
        // A null or empty URL uses the placeholder. A recycled view's pending load is cleared
        // first, so it cannot land over the placeholder later.
        if (item.thumbnailUrl != null && !item.thumbnailUrl.isEmpty()) {
            Glide.with(ctx).load(item.thumbnailUrl).into(holder.iv_thumb);
        } else {
            Glide.with(ctx).clear(holder.iv_thumb);
            holder.iv_thumb.setImageResource(R.drawable.iv_null_data);
        }
        // A null title is shown as an empty string, so text from a recycled row cannot remain.
        holder.tv_title.setText(item.title == null ? "" : item.title);
        // type 0 为视频，其余按图片处理
        if (item.type == MediaItem.TYPE_VIDEO) {
            // A video with no positive duration shows the generic video label instead of 0:00.
            if (item.durationMs > 0) {
                holder.tv_meta.setVisibility(View.VISIBLE);
                holder.tv_meta.setText(formatDuration(item.durationMs));
            } else {
                holder.tv_meta.setVisibility(View.VISIBLE);
                holder.tv_meta.setText("视频");
            }
        } else {
            holder.tv_meta.setVisibility(View.VISIBLE);
            // A count of 0 or 1 shows the generic image label rather than a number.
            holder.tv_meta.setText(item.imageCount > 1 ? item.imageCount + " 张" : "图片");
        }

        boolean isSel = selected.contains(position);
        holder.iv_check.setImageResource(isSel ? android.R.drawable.checkbox_on_background
                                               : android.R.drawable.checkbox_off_background);

        holder.itemView.setOnClickListener(v -> {
            // The position is read when the row is clicked, not taken from the bind, because the
            // bound value can be stale by then. NO_POSITION means the row is being removed or laid
            // out, so the tap is ignored.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            if (selected.contains(pos)) selected.remove(pos);
            else selected.add(pos);
            notifyItemChanged(pos);
            notifySelection();
        });
    }

    @Override public int getItemCount() { return data.size(); }

    /**
     * Sub-second parts are dropped and hours appear only when non-zero. For example, 3725000 ms
     * gives 1:02:05, and 65000 ms gives 1:05. Locale.US keeps the digits ASCII.
     */
    static String formatDuration(long ms) {
        long sec = ms / 1000;
        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * Looks up the four child views once per inflated row, so a rebind does not call findViewById
     * again.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ImageView iv_thumb;
        final ImageView iv_check;
        final TextView tv_title;
        final TextView tv_meta;
        VH(@NonNull View v) {
            super(v);
            iv_thumb = v.findViewById(R.id.iv_thumb);
            iv_check = v.findViewById(R.id.iv_check);
            tv_title = v.findViewById(R.id.tv_title);
            tv_meta = v.findViewById(R.id.tv_meta);
        }
    }
}
