/*
 * Lists download-history records with an icon, a title falling back to the URL, the URL and a
 * count summary. A tap on the text area hands the bound record to the OnPick callback. When
 * showActions is true, each row also toggles a bookmark in DBBrowserStarHelper and deletes the
 * record through DownloadHistoryRepo before removing it from this adapter's own list. Deletions
 * edit only the local copy, so a later setData replaces them with whatever the caller passes.
 */
package com.vallanex.clouddownload.ui.adapter;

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
import com.vallanex.clouddownload.engine.DownloadHistoryRepo;
import com.vallanex.clouddownload.engine.EngineIconLoader;
import com.vallanex.clouddownload.model.DownloadHistoryBean;
import com.vallanex.clouddownload.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

// 下载记录列表：图标 + 标题（pageTitle，缺失时用链接） + 链接 +
// 摘要行（"下载过 N 个视频" / "下载过 N 个视频，M 个图片"）。点击文字区回调 onPick。
// 右侧操作（书签 / 删除）由构造参数 showActions 决定，默认显示。
public class DownloadHistoryAdapter extends RecyclerView.Adapter<DownloadHistoryAdapter.VH> {
    private final List<DownloadHistoryBean> data = new ArrayList<>();
    private final OnPick callback;
    private final boolean showActions;

    public interface OnPick {
        void onPick(DownloadHistoryBean bean);
    }

    /**
     * The items are copied, and a null list gives an empty adapter. The callback may be null, in
     * which case taps on the text area do nothing.
     */
    public DownloadHistoryAdapter(List<DownloadHistoryBean> items, OnPick callback, boolean showActions) {
        if (items != null) data.addAll(items);
        this.callback = callback;
        this.showActions = showActions;
    }

    // 默认显示操作列。
    public DownloadHistoryAdapter(List<DownloadHistoryBean> items, OnPick callback) {
        this(items, callback, true);
    }

    public void setData(List<DownloadHistoryBean> items) {
        data.clear();
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_history, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        DownloadHistoryBean bean = data.get(position);
        // Only a null title falls back to the URL. An empty title string is shown as-is.
        String title = bean.getPageTitle() == null ? bean.getPageUrl() : bean.getPageTitle();
        holder.title.setText(title);
        holder.url.setText(bean.getPageUrl());
        holder.meta.setText(buildMetaText(bean));
        // 摘要行始终可见
        holder.meta.setVisibility(View.VISIBLE);

        EngineIconLoader.loadByUrl(holder.itemView.getContext(), bean.getPageUrl(), title, holder.favicon);

        // 点击文字区回调 onPick。
        holder.textLin.setOnClickListener(view -> {
            if (callback != null) callback.onPick(bean);
        });

        if (showActions) {
            // 显示书签 + 删除。
            holder.actions.setVisibility(View.VISIBLE);
            updateStarUi(holder.bookmark, bean.getPageUrl());
            // The bookmark state is read again from the database on each click instead of being
            // cached per row, so the toggle matches the stored state even if another screen
            // changed it. The icon is then refreshed from the database again.
            holder.bookmark.setOnClickListener(view -> {
                String finalTitle = title == null ? "未知" : title;
                String url = bean.getPageUrl();
                if (DBBrowserStarHelper.getInstance().isStar(url)) {
                    DBBrowserStarHelper.getInstance().delete(url);
                    ToastUtils.showShort("已取消书签");
                } else {
                    DBBrowserStarHelper.getInstance().insertStar(finalTitle, url);
                    ToastUtils.showShort("已加入书签");
                }
                updateStarUi(holder.bookmark, url);
            });
            // 删除：从数据库删掉该记录并移出列表。
            holder.delete.setOnClickListener(view -> {
                // The database row is deleted before the position check, so the record is removed
                // from storage even if the row has already left the list. The check against
                // data.size() keeps remove from going out of range.
                DownloadHistoryRepo.deleteById(bean.getId());
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && pos < data.size()) {
                    data.remove(pos);
                    notifyItemRemoved(pos);
                }
            });
        } else {
            // 隐藏整个操作列（书签 + 删除）。
            holder.actions.setVisibility(View.GONE);
        }
    }

    /**
     * A starred URL gets the filled icon with a fixed opaque ARGB tint. Otherwise it gets the
     * outline icon tinted with the theme's textTertiary colour.
     */
    private static void updateStarUi(ImageView starBtn, String pageUrl) {
        boolean star = DBBrowserStarHelper.getInstance().isStar(pageUrl);
        starBtn.setImageResource(star ? R.drawable.ic_star_filled : R.drawable.ic_star_outline);
        starBtn.setImageTintList(ColorStateList.valueOf(
                star ? 0xFFFFC107 : ThemeUtils.color(starBtn.getContext(), R.attr.textTertiary)));
    }

    /**
     * For example, 3 videos and 0 images gives the video-only sentence, while 2 and 5 give the
     * combined one. Counts of zero or below fall through to the dash placeholder.
     */
    private static String buildMetaText(DownloadHistoryBean b) {
        int v = b.getVideoCount();
        int i = b.getImageCount();
        if (v > 0 && i > 0) return "下载过 " + v + " 个视频，" + i + " 个图片";
        if (v > 0) return "下载过 " + v + " 个视频";
        if (i > 0) return "下载过 " + i + " 个图片";
        return "—";
    }

    @Override
    public int getItemCount() { return data.size(); }

    /**
     * Caches the row's child views. textLin is the tap target for picking, and actions is the
     * container that is hidden as a whole when showActions is false.
     */
    static class VH extends RecyclerView.ViewHolder {
        final ImageView favicon;
        final TextView title;
        final TextView url;
        final TextView meta;
        final LinearLayout textLin;
        final LinearLayout actions;
        final ImageView bookmark;
        final ImageView delete;
        VH(@NonNull View v) {
            super(v);
            favicon = v.findViewById(R.id.dlHistFavicon);
            title = v.findViewById(R.id.dlHistTitle);
            url = v.findViewById(R.id.dlHistUrl);
            meta = v.findViewById(R.id.dlHistMeta);
            textLin = v.findViewById(R.id.dlHistTextLin);
            actions = v.findViewById(R.id.dlHistActions);
            bookmark = v.findViewById(R.id.dlHistBookmarkBtn);
            delete = v.findViewById(R.id.dlHistDeleteBtn);
        }
    }
}
