/*
 * Shows saved browser bookmarks in a RecyclerView, each row reusing the download-history item
 * layout with a favicon, a title and a URL. The adapter keeps its own copy of the list, which
 * reload replaces wholesale. ViewHolder.setData fills a row from that copy and opens the
 * bookmark's URL in BrowAct when the text area is tapped. When actions are enabled, the row also
 * offers a delete button. Deleting asks for confirmation, removes the record through
 * DBBrowserStarHelper, then drops the same row from the copy so the database and the visible list
 * stay in step.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.db.DBBrowserStarHelper;
import com.vallanex.clouddownload.engine.EngineIconLoader;
import com.vallanex.clouddownload.model.BrowserStarInfo;
import com.vallanex.clouddownload.ui.act.BrowAct;

import java.util.ArrayList;
import java.util.List;

public class StarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter-owned list: the caller's entries are copied in, so later changes to the caller's
     * list are not seen until reload is called.
     */
    private final List<BrowserStarInfo> mData = new ArrayList<>();
    private final Context context;
    /**
     * When false, rows show no action area and cannot be deleted from this list.
     */
    private final boolean showActions;

    public StarAdapter(List<BrowserStarInfo> data, Context context, boolean showActions) {
        if (data != null) {
            mData.addAll(data);
        }
        this.context = context;
        this.showActions = showActions;
    }

    /**
     * Shows the delete action by default.
     */
    public StarAdapter(List<BrowserStarInfo> data, Context context) {
        this(data, context, true);
    }

    /** Replace adapter data and refresh the list. */
    public void reload(List<BrowserStarInfo> list) {
        // Clearing before adding makes this a full replacement, and a null list leaves the adapter
        // empty. notifyDataSetChanged then rebinds every visible row.
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
            int viewType) {
        // attachToRoot is false so RecyclerView can add the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_history, parent, false);
        return new ViewHolder(view);
    }

    /**
     * The cast holds because onCreateViewHolder only ever creates this ViewHolder type.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).setData(position);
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
        final LinearLayout actions;
        final ImageView bookmarkBtn;
        final ImageView deleteBtn;

        ViewHolder(View itemView) {
            super(itemView);
            favicon = itemView.findViewById(R.id.dlHistFavicon);
            title = itemView.findViewById(R.id.dlHistTitle);
            url = itemView.findViewById(R.id.dlHistUrl);
            meta = itemView.findViewById(R.id.dlHistMeta);
            textLin = itemView.findViewById(R.id.dlHistTextLin);
            actions = itemView.findViewById(R.id.dlHistActions);
            bookmarkBtn = itemView.findViewById(R.id.dlHistBookmarkBtn);
            deleteBtn = itemView.findViewById(R.id.dlHistDeleteBtn);
        }

        void setData(final int pos) {
            try {
                // An out-of-range pos throws here and is caught below, which leaves the row
                // showing whatever it held before.
                final BrowserStarInfo bean = mData.get(pos);
                String website = bean.getWebsiteName();
                String siteUrl = bean.getWebsiteUrl();
                // A missing or empty name falls back to a fixed placeholder text, and the icon
                // loader receives that same text.
                if (website == null || website.isEmpty()) {
                    website = "未知";
                }

                title.setText(website);
                url.setText(siteUrl);
                // The meta line is hidden on every bookmark row.
                meta.setVisibility(View.GONE);
                EngineIconLoader.loadByUrl(context, siteUrl, website, favicon);
                textLin.setOnClickListener(v -> BrowAct.startBrow(context, siteUrl));

                // Returning early means no delete listener is attached when actions are off.
                if (!showActions) {
                    actions.setVisibility(View.GONE);
                    return;
                }

                actions.setVisibility(View.VISIBLE);
                bookmarkBtn.setVisibility(View.GONE);
                // context is cast to AppCompatActivity to show the dialog, so the adapter must be
                // built with such an activity whenever showActions is true.
                deleteBtn.setOnClickListener(v ->
                        MessageDialog.show((AppCompatActivity) context, "提示", "是否删除该书签？", "确认", "取消")
                                .setOnOkButtonClickListener(
                                        new OnDialogButtonClickListener() {
                                            @Override
                                            public boolean onClick(BaseDialog baseDialog, View v) {
                                                DBBrowserStarHelper.getInstance().delete(bean.getId());
                                                // The adapter position is read at click time rather
                                                // than the bound pos, because earlier deletions
                                                // shift rows. For example, once row 0 is removed,
                                                // the row bound at pos 2 sits at index 1.
                                                // NO_POSITION comes back when the holder is no
                                                // longer attached, and the size check stops remove
                                                // from going out of range.
                                                int idx = getAdapterPosition();
                                                if (idx != RecyclerView.NO_POSITION
                                                        && idx < mData.size()) {
                                                    // The database record is already gone at this point.
                                                    // Removing by index keeps mData aligned with it, and
                                                    // notifyItemRemoved updates just that row instead of
                                                    // the whole list.
                                                    mData.remove(idx);
                                                    notifyItemRemoved(idx);
                                                }
                                                return false;
                                            }
                                        }
                                )
                );
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
