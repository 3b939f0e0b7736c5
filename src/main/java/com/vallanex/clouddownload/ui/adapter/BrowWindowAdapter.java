/*
 * Binds the browser's window list. Each row is an open window, and one row whose url is
 * ADD_WINDOW_MARKER acts as a new-window button. Taps never change the list directly: they post a
 * MessageEvent tagged "add", "cut" or "delete" on the default EventBus and then call ICall, so the
 * receivers do the actual work. The highlighted row is the one whose id equals the database id of
 * the fragment BrowAct is showing.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.BrowWindowInfo;
import com.vallanex.clouddownload.model.MessageEvent;
import com.vallanex.clouddownload.ui.act.BrowAct;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BrowWindowAdapter extends BaseQuickAdapter<BrowWindowInfo, BaseViewHolder> {

    /** 「新建窗口」项的标记 url */
    public static final String ADD_WINDOW_MARKER = "__ADD_BROWSER_WINDOW__";

    /**
     * Invoked after each event is posted, with the tapped row's data.
     */
    private final ICall iCall;

    public interface ICall {
        void onCall(BrowWindowInfo info);
    }

    public BrowWindowAdapter(List<BrowWindowInfo> data, ICall iCall) {
        super(R.layout.item_brow_window, data);
        this.iCall = iCall;
    }

    @Override
    protected void convert(BaseViewHolder qHolder, BrowWindowInfo data) {
        ImageView imgView = qHolder.getView(R.id.item_brow_window_img);
        ImageView deleteView = qHolder.getView(R.id.item_brow_window_delete);
        TextView titleView = qHolder.getView(R.id.item_brow_window_title);
        TextView urlView = qHolder.getView(R.id.item_brow_window_url);
        TextView badgeView = qHolder.getView(R.id.item_brow_window_badge);
        View linView = qHolder.getView(R.id.item_brow_window_lin);
        View reView = qHolder.getView(R.id.item_borw_wind_re);
        TextView addView = qHolder.getView(R.id.item_brow_window_add);

        // The marker row reuses the row layout, so it hides the window card and shows only the add
        // view. Returning early skips the delete button and the highlight.
        boolean isAddItem = ADD_WINDOW_MARKER.equals(data.getUrl());
        if (isAddItem) {
            reView.setVisibility(View.GONE);
            addView.setVisibility(View.VISIBLE);
            addView.setOnClickListener(v -> openNewWindow(data));
            linView.setOnClickListener(v -> openNewWindow(data));
            return;
        }

        // Holders are recycled, so a normal row must undo the visibility a marker row may have
        // left on this holder.
        reView.setVisibility(View.VISIBLE);
        addView.setVisibility(View.GONE);

        String title = TextUtils.isEmpty(data.getTitle()) ? "加载中..." : data.getTitle();
        String url = TextUtils.isEmpty(data.getUrl()) ? "" : data.getUrl();
        titleView.setText(title);
        urlView.setText(url);
        imgView.setImageResource(R.drawable.ic_website);

        // Stays -1 when the context is not a BrowAct or no fragment is shown.
        int currentId = -1;
        if (mContext instanceof BrowAct && ((BrowAct) mContext).mShowFg != null) {
            currentId = ((BrowAct) mContext).mShowFg.getDbId();
        }
        boolean selected = data.getId() == currentId;
        reView.setBackgroundResource(selected ? R.drawable.bg_window : R.drawable.bg_ui_card);
        badgeView.setVisibility(selected ? View.VISIBLE : View.GONE);

        View.OnClickListener clickListener = v -> {
            EventBus.getDefault().post(new MessageEvent(
                    "cut", qHolder.getAdapterPosition()
            ));
            iCall.onCall(data);
        };
        linView.setOnClickListener(clickListener);
        reView.setOnClickListener(clickListener);
        deleteView.setOnClickListener(v -> {
            EventBus.getDefault().post(new MessageEvent(
                    "delete", qHolder.getAdapterPosition() + "%%%" + data.getId()
            ));
            iCall.onCall(data);
        });
    }

    private void openNewWindow(BrowWindowInfo markerItem) {
        // A new window always opens on this fixed start URL.
        EventBus.getDefault().post(new MessageEvent("add", "https://www.baidu.com/"));
        iCall.onCall(markerItem);
    }
}
