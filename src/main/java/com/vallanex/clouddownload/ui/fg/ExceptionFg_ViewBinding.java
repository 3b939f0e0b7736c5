/*
 * Butter Knife binding for ExceptionFg. The constructor looks up each of the fourteen annotated
 * views in the inflated layout and stores them in the fragment's fields, and unbind reverses that.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class ExceptionFg_ViewBinding implements Unbinder {
    private ExceptionFg target;

    /**
     * findRequiredViewAsType fails with an exception naming the field when an id is missing from
     * source or the view has another type. The layout must therefore contain all fourteen ids with
     * matching classes.
     */
    public ExceptionFg_ViewBinding(ExceptionFg target, View source) {
        this.target = target;

        target.mTypeScanLin = Utils.findRequiredViewAsType(source, R.id.fg_index_type_0_lin, "field 'mTypeScanLin'", LinearLayout.class);
        target.mTypeStarLin = Utils.findRequiredViewAsType(source, R.id.fg_index_type_1_lin, "field 'mTypeStarLin'", LinearLayout.class);
        target.mRecordLin = Utils.findRequiredViewAsType(source, R.id.fg_index_type_2_lin, "field 'mRecordLin'", LinearLayout.class);
        target.mAddM3U8Lin = Utils.findRequiredViewAsType(source, R.id.fg_index_type_3_lin, "field 'mAddM3U8Lin'", LinearLayout.class);
        target.mEdit = Utils.findRequiredViewAsType(source, R.id.fg_index_search_lin1, "field 'mEdit'", LinearLayout.class);
        target.mSearchImgIv = Utils.findRequiredViewAsType(source, R.id.fg_index_appedit_iv, "field 'mSearchImgIv'", ImageView.class);
        target.mCancelTv = Utils.findRequiredViewAsType(source, R.id.fg_index_cancel_tv, "field 'mCancelTv'", TextView.class);
        target.mEditHintLin = Utils.findRequiredViewAsType(source, R.id.fg_index_search_lin, "field 'mEditHintLin'", LinearLayout.class);
        target.mTopLin = Utils.findRequiredViewAsType(source, R.id.fg_index_top_lin, "field 'mTopLin'", LinearLayout.class);
        target.mSearchRv = Utils.findRequiredViewAsType(source, R.id.fg_index_search_rv, "field 'mSearchRv'", RelativeLayout.class);
        target.mNavigationTv = Utils.findRequiredViewAsType(source, R.id.fg_index_navigation_tv, "field 'mNavigationTv'", TextView.class);
        // The navigation list and title block come from fg_exception ids and the other views from
        // fg_index ids, all found in the one layout passed as source.
        target.mNavigationRv = Utils.findRequiredViewAsType(source, R.id.fg_exception_rv, "field 'mNavigationRv'", RecyclerView.class);
        target.mTopTitleLin = Utils.findRequiredViewAsType(source, R.id.fg_exception_top_re, "field 'mTopTitleLin'", LinearLayout.class);
        target.mZtTv = Utils.findRequiredViewAsType(source, R.id.fg_index_zt_tv, "field 'mZtTv'", TextView.class);
    }

    @Override
    public void unbind() {
        ExceptionFg target = this.target;
        // Unbinding twice throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling each field drops the fragment's references to views of the old layout, so any
        // later use of them in ExceptionFg meets null.
        target.mTypeScanLin = null;
        target.mTypeStarLin = null;
        target.mRecordLin = null;
        target.mAddM3U8Lin = null;
        target.mEdit = null;
        target.mSearchImgIv = null;
        target.mCancelTv = null;
        target.mEditHintLin = null;
        target.mTopLin = null;
        target.mSearchRv = null;
        target.mNavigationTv = null;
        target.mNavigationRv = null;
        target.mTopTitleLin = null;
        target.mZtTv = null;
    }
}
