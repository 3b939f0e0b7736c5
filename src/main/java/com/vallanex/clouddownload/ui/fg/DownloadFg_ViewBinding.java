/*
 * Binds four views under a source view to DownloadFg's fields: the ViewPager, the menu and back
 * icons, and a MagicIndicator. unbind nulls them again. Each lookup checks both id and class and
 * fails at bind time if either is wrong. unbind may run once, and after it the fragment is
 * released.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class DownloadFg_ViewBinding implements Unbinder {
    /**
     * Non-null exactly while the views are bound.
     */
    private DownloadFg target;

    public DownloadFg_ViewBinding(DownloadFg target, View source) {
        this.target = target;

        target.mVp = Utils.findRequiredViewAsType(source, R.id.fg_download_vp, "field 'mVp'", ViewPager.class);
        target.mMenuIv = Utils.findRequiredViewAsType(source, R.id.fg_new_d_m_iv, "field 'mMenuIv'", ImageView.class);
        // Looked up by the shared title bar id title_left_iv, so the source view must contain that
        // title bar.
        target.mBackIv = Utils.findRequiredViewAsType(source, R.id.title_left_iv, "field 'mBackIv'", ImageView.class);
        target.mMagicIndicator = Utils.findRequiredViewAsType(source, R.id.magic_indicator6, "field 'mMagicIndicator'", MagicIndicator.class);
    }

    @Override
    public void unbind() {
        DownloadFg target = this.target;
        // A second unbind throws rather than passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mVp = null;
        target.mMenuIv = null;
        target.mBackIv = null;
        target.mMagicIndicator = null;
    }
}
