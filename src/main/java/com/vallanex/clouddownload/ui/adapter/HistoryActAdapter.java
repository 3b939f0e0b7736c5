/*
 * Lists browsing-history entries, each with an icon, site name, URL, bookmark toggle and delete
 * button. The adapter keeps the caller's list; reload refills it and redraws everything. A delete
 * removes the database record first, then removes the row at its current adapter position.
 * Bookmark state is read from DBBrowserStarHelper on each bind and again after each toggle, and
 * updateStarUi turns it into the icon and tint.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.db.DBHistoryHelper;
import com.vallanex.clouddownload.engine.EngineIconLoader;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.ui.act.BrowAct;
import com.vallanex.clouddownload.utils.ThemeUtils;

import java.util.List;

/**
 * 历史列表 adapter（图标 + 标题 + URL + 右侧书签/删除图标）。
 *
 * <p>点击条目打开网页；点击右侧书签切换书签；点击右侧删除删除该条记录并实时刷新列表。</p>
 */
public class HistoryActAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Held by reference, so reload and row deletion also change the caller's list.
     */
    private List<BrowserStarInfo> mData;

    public HistoryActAdapter(List<BrowserStarInfo> data, Context context) {
        this.mData = data;
        this.context = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void reload(List<BrowserStarInfo> infos) {
        mData.clear();
        mData.addAll(infos);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_download_history, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ((ViewHolder) viewHolder).setData(i);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView favicon;
        final TextView title;
        final TextView url;
        final TextView meta;
        final LinearLayout textLin;
        final ImageView bookmark;
        final ImageView delete;

        ViewHolder(View itemView) {
            super(itemView);
            favicon = itemView.findViewById(R.id.dlHistFavicon);
            title = itemView.findViewById(R.id.dlHistTitle);
            url = itemView.findViewById(R.id.dlHistUrl);
            meta = itemView.findViewById(R.id.dlHistMeta);
            textLin = itemView.findViewById(R.id.dlHistTextLin);
            bookmark = itemView.findViewById(R.id.dlHistBookmarkBtn);
            delete = itemView.findViewById(R.id.dlHistDeleteBtn);
        }

        @SuppressLint("SetTextI18n")
        void setData(final int pos) {
            try {
                final BrowserStarInfo info = mData.get(pos);
                String siteName = info.getWebsiteName();
                final String siteUrl = info.getWebsiteUrl();
                // A null or empty site name becomes "未知", and that fallback is also what a new
                // bookmark is saved under.
                String displayName = (siteName == null || siteName.isEmpty()) ? "未知" : siteName;
                title.setText(displayName);
                url.setText(siteUrl);
                meta.setVisibility(View.GONE);

                EngineIconLoader.loadByUrl(context, siteUrl, displayName, favicon);

                // 点击条目：打开网页
                textLin.setOnClickListener(v -> BrowAct.startBrow(context, siteUrl));
                // 书签：切换星标
                updateStarUi(bookmark, siteUrl);
                // The star state is read again at click time rather than reused from bind time, so
                // a change made since the bind is respected before toggling.
                bookmark.setOnClickListener(v -> {
                    if (DBBrowserStarHelper.getInstance().isStar(siteUrl)) {
                        DBBrowserStarHelper.getInstance().delete(siteUrl);
                        ToastUtils.showShort("已取消书签");
                    } else {
                        DBBrowserStarHelper.getInstance().insertStar(displayName, siteUrl);
                        ToastUtils.showShort("已加入书签");
                    }
                    updateStarUi(bookmark, siteUrl);
                });
                // 删除：删除该条记录
                delete.setOnClickListener(v -> {
                    // Uses the holder's current position, not the captured pos, because earlier
                    // removals shift rows without rebinding them. The guard skips the list update
                    // when the row is already detached or the position is out of range.
                    DBHistoryHelper.getInstance().delete(info.getId());
                    int currentPos = getAdapterPosition();
                    if (currentPos != RecyclerView.NO_POSITION && currentPos < mData.size()) {
                        mData.remove(currentPos);
                        notifyItemRemoved(currentPos);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** 站点已被书签时书签为黄色填充；否则为次级色描边。 */
    private static void updateStarUi(ImageView bookmark, String siteUrl) {
        // Starred sites get the filled icon with an opaque amber tint. Other sites get the outline
        // icon tinted with the theme's textTertiary colour, resolved from the view's own context.
        boolean starred = DBBrowserStarHelper.getInstance().isStar(siteUrl);
        bookmark.setImageResource(starred ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
        bookmark.setImageTintList(ColorStateList.valueOf(
                starred ? 0xFFFFC107 /* #FFC107 */
                        : ThemeUtils.color(bookmark.getContext(), R.attr.textTertiary)));
    }
}
