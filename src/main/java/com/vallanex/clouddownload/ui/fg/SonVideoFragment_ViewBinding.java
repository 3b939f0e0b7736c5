/*
 * Binds seven views of SonVideoFragment from a source view and nulls them again on unbind. The
 * views are two buttons, the video container, the VideoView player, two state layouts and a card.
 * Each lookup verifies the view's class, so the player must be a VideoView or a subclass of it,
 * and btnList must be a CardView. unbind throws if called twice.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

import xyz.doikki.videoplayer.player.VideoView;

public class SonVideoFragment_ViewBinding implements Unbinder {
    /**
     * Non-null only while bound.
     */
    private SonVideoFragment target;

    public SonVideoFragment_ViewBinding(SonVideoFragment target, View source) {
        this.target = target;

        target.btnDown = Utils.findRequiredViewAsType(source, R.id.btnDown, "field 'btnDown'", Button.class);
        target.videoContent = Utils.findRequiredViewAsType(source, R.id.videoContent, "field 'videoContent'", RelativeLayout.class);
        // The field and the id differ here: videoView is read from the id player.
        target.videoView = Utils.findRequiredViewAsType(source, R.id.player, "field 'videoView'", VideoView.class);
        target.fgDownloadHintLin = Utils.findRequiredViewAsType(source, R.id.fg_download_hint_lin, "field 'fgDownloadHintLin'", LinearLayout.class);
        target.acSearchLoadLin = Utils.findRequiredViewAsType(source, R.id.acSearchLoadLin, "field 'acSearchLoadLin'", LinearLayout.class);
        // btnListB is a Button, while btnList below is a CardView. Both are required.
        target.btnListB = Utils.findRequiredViewAsType(source, R.id.btnListB, "field 'btnListB'", Button.class);
        target.btnList = Utils.findRequiredViewAsType(source, R.id.btnList, "field 'btnList'", CardView.class);
    }

    @Override
    public void unbind() {
        SonVideoFragment target = this.target;
        // A second unbind throws rather than clearing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnDown = null;
        target.videoContent = null;
        target.videoView = null;
        target.fgDownloadHintLin = null;
        target.acSearchLoadLin = null;
        target.btnListB = null;
        target.btnList = null;
    }
}
