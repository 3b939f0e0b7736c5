/*
 * Grid adapter for image files on local storage, given as paths. The paths are copied into the
 * adapter's list in the constructor and replaced by reload. Each bind builds a File from the path
 * at that position and hands it to Glide to load into the cell's ImageView.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.vallanex.clouddownload.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片任务已下载的图片（本地路径）网格
 */
public class ImgDownloadAdapter extends RecyclerView.Adapter<ImgDownloadAdapter.ViewHolder> {

    /**
     * A copy, not the caller's list: ImgDetailAct passes its own list again to reload, and clearing
     * a shared list there would empty the grid.
     */
    private final List<String> mData = new ArrayList<>();
    private final Context context;

    public ImgDownloadAdapter(Context context, List<String> data) {
        this.context = context;
        mData.addAll(data);
    }

    /** 刷新列表 */
    public void reload(List<String> data) {
        mData.clear();
        mData.addAll(data);
        // Redraws every cell, since no per-item changes are tracked.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_img_download, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Loading into an ImageView replaces any earlier Glide request on it, so a recycled cell
        // does not end up showing the previous path. The load is tied to the adapter's context.
        Glide.with(context).load(new File(mData.get(position))).into(holder.imgIv);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imgIv;

        ViewHolder(View itemView) {
            super(itemView);
            imgIv = itemView.findViewById(R.id.item_img_download_iv);
        }
    }
}
