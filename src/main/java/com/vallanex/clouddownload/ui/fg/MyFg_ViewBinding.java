/*
 * Connects MyFg's view fields to the views of an inflated layout and releases them again. The
 * constructor looks up each id under source and writes the result straight into the fragment's
 * fields, so those fields cannot be private. unbind nulls the same fields so the fragment no
 * longer holds views. Each instance covers one bind and one unbind.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ButtonBarLayout;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.vallanex.clouddownload.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class MyFg_ViewBinding implements Unbinder {
    /**
     * Holds the fragment until unbind; a null value marks the bindings as already cleared.
     */
    private MyFg target;

    /**
     * findRequiredViewAsType throws if an id is missing under source or the view has a different
     * type; the quoted field name appears in that error.
     */
    public MyFg_ViewBinding(MyFg target, View source) {
        this.target = target;

        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.appbar = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'appbar'", AppBarLayout.class);
        target.iv_back = Utils.findRequiredViewAsType(source, R.id.iv_back, "field 'iv_back'", ImageView.class);
        target.iv_parallax = Utils.findRequiredViewAsType(source, R.id.iv_parallax, "field 'iv_parallax'", ImageView.class);
        target.buttonBarLayout = Utils.findRequiredViewAsType(source, R.id.buttonBarLayout, "field 'buttonBarLayout'", ButtonBarLayout.class);
        target.collapsing_toolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsing_toolbar'", CollapsingToolbarLayout.class);
        target.iv_head_image = Utils.findRequiredViewAsType(source, R.id.iv_head_image, "field 'iv_head_image'", CircleImageView.class);
        target.iv_head = Utils.findRequiredViewAsType(source, R.id.iv_head, "field 'iv_head'", CircleImageView.class);
        target.nickname = Utils.findRequiredViewAsType(source, R.id.nickname, "field 'nickname'", TextView.class);
        target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tv_title'", TextView.class);
        target.tv_edit = Utils.findRequiredViewAsType(source, R.id.tv_edit, "field 'tv_edit'", TextView.class);
        target.tv_sign = Utils.findRequiredViewAsType(source, R.id.tv_sign, "field 'tv_sign'", TextView.class);
        target.tv_like = Utils.findRequiredViewAsType(source, R.id.tv_like, "field 'tv_like'", TextView.class);
        // fg_kmv is declared as a plain View, so it is looked up without a type check.
        target.fg_kmv = Utils.findRequiredView(source, R.id.fg_kmv, "field 'fg_kmv'");
        target.fg_km = Utils.findRequiredViewAsType(source, R.id.fg_km, "field 'fg_km'", LinearLayout.class);
        target.tv_share = Utils.findRequiredViewAsType(source, R.id.tv_share, "field 'tv_share'", TextView.class);
        target.tv_setting = Utils.findRequiredViewAsType(source, R.id.tv_setting, "field 'tv_setting'", TextView.class);
        target.tv_feedback = Utils.findRequiredViewAsType(source, R.id.tv_feedback, "field 'tv_feedback'", TextView.class);
        target.tv_good = Utils.findRequiredViewAsType(source, R.id.tv_good, "field 'tv_good'", TextView.class);
        target.tv_creator_batch = Utils.findRequiredViewAsType(source, R.id.tv_creator_batch, "field 'tv_creator_batch'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        MyFg target = this.target;
        // A second unbind call therefore throws instead of doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // This list has to match the constructor's; any new @BindView field in MyFg must be
        // assigned there and nulled here.
        target.toolbar = null;
        target.appbar = null;
        target.iv_back = null;
        target.iv_parallax = null;
        target.buttonBarLayout = null;
        target.collapsing_toolbar = null;
        target.iv_head_image = null;
        target.iv_head = null;
        target.nickname = null;
        target.tv_title = null;
        target.tv_edit = null;
        target.tv_sign = null;
        target.tv_like = null;
        target.fg_kmv = null;
        target.fg_km = null;
        target.tv_share = null;
        target.tv_setting = null;
        target.tv_feedback = null;
        target.tv_good = null;
        target.tv_creator_batch = null;
    }
}
