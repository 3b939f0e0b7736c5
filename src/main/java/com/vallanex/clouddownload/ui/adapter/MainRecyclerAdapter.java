/*
 * Home-page adapter with one row per key of a map from type name to a list of NavigationInfo. The
 * key order is fixed once, in the constructor, and a row's position picks its key. Binding writes
 * the key as the row title and fills the row's FlowLayout with one pill per site. Tapping a pill
 * both opens the site and records it.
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
import com.vallanex.clouddownload.model.NavigationInfo;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.ui.view.FlowLayout;
import com.vallanex.clouddownload.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页导航：每种站点类型一行，类型名下面是该类型的站点，点击站点在浏览器中打开
 */
public class MainRecyclerAdapter extends RecyclerView.Adapter<MainRecyclerAdapter.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, not copied. Site lists are read from it at bind time, but the set of rows
     * is fixed earlier.
     */
    private final Map<String, List<NavigationInfo>> mData;
    private final List<String> mTypes;

    public MainRecyclerAdapter(Context context, Map<String, List<NavigationInfo>> data) {
        this.context = context;
        this.mData = data;
        // Row order is the map's key iteration order at construction. Keys added to the map later
        // never get a row, and the row count stays as it was.
        this.mTypes = new ArrayList<>(data.keySet());
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_main_recycler, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String type = mTypes.get(position);
        holder.typeTv.setText(type);
        // Cleared first because a recycled holder still carries the previous row's pills.
        holder.siteFlow.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Each key must map to a non-null list, or this loop throws. An empty list leaves only the
        // title in the row.
        for (NavigationInfo info : mData.get(type)) {
            // Inflated with the flow layout as parent so the pill gets its layout params, but not
            // attached. addView below attaches it.
            TextView site = (TextView) inflater.inflate(R.layout.item_history_pill, holder.siteFlow, false);
            site.setText(info.getSiteName());
            // Each pill captures its own info, so it opens and records its own URL. The browser is
            // started before the URL is added to history.
            site.setOnClickListener(v -> {
                BrowAct.startBrow(context, info.getSiteUrl());
                CommonUtils.addHistory(info.getSiteUrl());
            });
            holder.siteFlow.addView(site);
        }
    }

    @Override
    public int getItemCount() {
        return mTypes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView typeTv;
        final FlowLayout siteFlow;

        ViewHolder(View itemView) {
            super(itemView);
            typeTv = itemView.findViewById(R.id.item_main_title_tv);
            siteFlow = itemView.findViewById(R.id.item_main_fl);
        }
    }
}
