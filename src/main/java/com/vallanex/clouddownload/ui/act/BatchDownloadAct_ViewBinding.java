/*
 * Connects BatchDownloadAct's tab indicator, view pager and title-bar back icon to their layout
 * views, and clears them on unbind. The one-argument constructor searches from the activity
 * window's decor view, so it needs the content view already set. A second unbind throws because
 * the target is already null.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class BatchDownloadAct_ViewBinding implements Unbinder {
    private BatchDownloadAct target;

    public BatchDownloadAct_ViewBinding(BatchDownloadAct target) {
        this(target, target.getWindow().getDecorView());
    }

    public BatchDownloadAct_ViewBinding(BatchDownloadAct target, View source) {
        this.target = target;

        target.mMagicIndicator =
                Utils.findRequiredViewAsType(source, R.id.magic_indicator6, "field 'mMagicIndicator'", MagicIndicator.class);
        target.mVp = Utils.findRequiredViewAsType(source, R.id.fg_batch_vp, "field 'mVp'", ViewPager.class);
        target.mBackIv = Utils.findRequiredViewAsType(source, R.id.title_left_iv, "field 'mBackIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        BatchDownloadAct target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mMagicIndicator = null;
        target.mVp = null;
        target.mBackIv = null;
    }
}
