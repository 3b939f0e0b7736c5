/*
 * Binds search engines to rows that show a logo, a name and either a check mark or a delete
 * button. Outside edit mode, tapping a row reports onPick and only the engine whose id equals
 * currentId shows the check mark. In edit mode, rows ignore taps and the delete button reports
 * onDelete. onItemMove and removeAt change only the adapter's own list, which getData exposes
 * live, so writing the new order or the deletion to storage is left to the caller.
 */
package com.vallanex.clouddownload.engine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.SearchEngineBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 搜索引擎列表适配器。
 * 支持编辑模式 + 拖拽排序 + 删除。
 */
public class EngineSelectAdapter extends RecyclerView.Adapter<EngineSelectAdapter.VH> {

    public interface Callback {
        void onPick(SearchEngineBean engine);

        void onDelete(SearchEngineBean engine);
    }

    /**
     * The adapter's own copy; setData replaces it wholesale, and getData hands out this same
     * instance, so callers see drags and removals.
     */
    private final List<SearchEngineBean> data = new ArrayList<>();
    private final Callback callback;
    /**
     * Compared with each row's id when binding, and used only outside edit mode.
     */
    private long currentId;
    private boolean editMode;

    public EngineSelectAdapter(Callback callback) {
        this.callback = callback;
    }

    public void setData(List<SearchEngineBean> engines, long currentId) {
        data.clear();
        if (engines != null) {
            data.addAll(engines);
        }
        this.currentId = currentId;
        notifyDataSetChanged();
    }

    public List<SearchEngineBean> getData() {
        return data;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        // Skips a needless full rebind when the mode is unchanged.
        if (this.editMode == editMode) {
            return;
        }
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    public void onItemMove(int fromPos, int toPos) {
        // Out-of-range positions, such as the -1 a holder reports after it has been unbound, are
        // ignored.
        if (fromPos < 0 || toPos < 0 || fromPos >= data.size() || toPos >= data.size()) {
            return;
        }
        // Exchanges the two entries; when the drag advances one row at a time this is the same as
        // a move.
        Collections.swap(data, fromPos, toPos);
        notifyItemMoved(fromPos, toPos);
    }

    public void removeAt(int pos) {
        if (pos < 0 || pos >= data.size()) {
            return;
        }
        // Only the displayed list shrinks; the row in storage is deleted by whoever handles
        // onDelete.
        data.remove(pos);
        notifyItemRemoved(pos);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_engine_select, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        SearchEngineBean item = data.get(position);
        holder.name.setText(item.getName());
        EngineIconLoader.load(holder.itemView.getContext(), item, holder.logo);
        boolean isCurrent = item.getId() == currentId;
        if (editMode) {
            holder.check.setVisibility(View.GONE);
            holder.delete.setVisibility(View.VISIBLE);
            // The listener captures the bean bound now, so a delete reports the engine shown even
            // after positions shift.
            holder.delete.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onDelete(item);
                }
            });
            // Both branches set click state because holders are recycled between modes; edit-mode
            // rows must lose the pick listener they had before.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        } else {
            holder.delete.setVisibility(View.GONE);
            holder.check.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(v -> {
                if (callback != null) {
                    callback.onPick(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class VH extends RecyclerView.ViewHolder {
        final ImageView logo;
        final TextView name;
        final ImageView check;
        final ImageView delete;

        VH(@NonNull View itemView) {
            super(itemView);
            logo = itemView.findViewById(R.id.engineLogo);
            name = itemView.findViewById(R.id.engineName);
            check = itemView.findViewById(R.id.engineCheck);
            delete = itemView.findViewById(R.id.engineDeleteBtn);
        }
    }
}
