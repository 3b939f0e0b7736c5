/*
 * RecyclerView adapter that shows one row per FileListInfo, filling the name, size and type text
 * views. The adapter keeps its own list, filled in the constructor and replaced whole by reload.
 * onBindViewHolder reads the entry at the row's position from that list.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.FileListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务详情的文件列表：文件名、大小、类型
 */
public class DlDetailAdapter extends RecyclerView.Adapter<DlDetailAdapter.ViewHolder> {

    /**
     * Holds its own copy of the caller's entries, so later changes to the caller's list show up
     * only after reload.
     */
    private final List<FileListInfo> mData = new ArrayList<>();
    private final Context context;

    public DlDetailAdapter(List<FileListInfo> data, Context context) {
        mData.addAll(data);
        this.context = context;
    }

    /** 刷新列表 */
    public void reload(List<FileListInfo> data) {
        mData.clear();
        mData.addAll(data);
        // A full refresh with no item diffs: every visible row is rebound, even when only one
        // entry changed.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so that the row layout's params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_dl_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileListInfo info = mData.get(position);
        holder.nameTv.setText(info.getFileName());
        holder.sizeTv.setText(info.getFileSize());
        holder.typeTv.setText(info.getFileType());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Finds the three text views once per row view, so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameTv;
        final TextView sizeTv;
        final TextView typeTv;

        ViewHolder(View itemView) {
            super(itemView);
            nameTv = itemView.findViewById(R.id.item_dl_detail_name_tv);
            sizeTv = itemView.findViewById(R.id.item_dl_detail_size_tv);
            typeTv = itemView.findViewById(R.id.item_dl_detail_type_tv);
        }
    }
}
