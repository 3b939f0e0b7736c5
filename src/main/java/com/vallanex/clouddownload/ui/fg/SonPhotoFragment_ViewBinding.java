/*
 * Binds five views of SonPhotoFragment from a source view and clears them in unbind. The views are
 * the loading and hint layouts, the image RecyclerView, the download button and the content
 * layout. Each lookup is type-checked and fails at once when a view is missing or has another
 * class. unbind may run only once, and afterwards the fragment's fields are null.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class SonPhotoFragment_ViewBinding implements Unbinder {
    /**
     * Non-null only while bound. unbind uses null to detect an earlier unbind.
     */
    private SonPhotoFragment target;

    public SonPhotoFragment_ViewBinding(SonPhotoFragment target, View source) {
        this.target = target;

        target.acSearchLoadLin = Utils.findRequiredViewAsType(source, R.id.acSearchLoadLin, "field 'acSearchLoadLin'", LinearLayout.class);
        target.recyclerImg = Utils.findRequiredViewAsType(source, R.id.recyclerImg, "field 'recyclerImg'", RecyclerView.class);
        target.btnDownImg = Utils.findRequiredViewAsType(source, R.id.btnDownImg, "field 'btnDownImg'", Button.class);
        // fg_download_hint_lin is the same hint id the video fragment binds, so this layout must
        // define it as well.
        target.fgDownloadHintLin = Utils.findRequiredViewAsType(source, R.id.fg_download_hint_lin, "field 'fgDownloadHintLin'", LinearLayout.class);
        target.imgContent = Utils.findRequiredViewAsType(source, R.id.imgContent, "field 'imgContent'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        SonPhotoFragment target = this.target;
        // Guards against a second unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // From here on the fragment's fields are null, so any code that still runs afterwards must
        // not use them.
        target.acSearchLoadLin = null;
        target.recyclerImg = null;
        target.btnDownImg = null;
        target.fgDownloadHintLin = null;
        target.imgContent = null;
    }
}
