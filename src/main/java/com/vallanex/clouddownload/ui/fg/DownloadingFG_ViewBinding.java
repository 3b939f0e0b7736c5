/*
 * Butter Knife binding that fills DownloadingFG's two view fields from the inflated layout and
 * clears them again on unbind.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class DownloadingFG_ViewBinding implements Unbinder {
    private DownloadingFG target;

    public DownloadingFG_ViewBinding(DownloadingFG target, View source) {
        this.target = target;

        target.mList = Utils.findRequiredViewAsType(source, R.id.listView, "field 'mList'", RecyclerView.class);
        target.mHintLin = Utils.findRequiredViewAsType(source, R.id.fg_download_hint_lin, "field 'mHintLin'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        DownloadingFG target = this.target;
        // A second unbind throws, because the first one sets target to null. The fields are then
        // nulled so the fragment keeps no views.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mList = null;
        target.mHintLin = null;
    }
}
