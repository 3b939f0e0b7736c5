/*
 * Binds PlayDetailAct's view fields to the views in its layout and clears them again, following
 * ButterKnife's Unbinder contract. The one-argument constructor searches the activity window's
 * decor view. Each lookup uses findRequiredViewAsType, which throws when an id is missing or the
 * view has the wrong type. unbind nulls every field the constructor set and can succeed only once.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.view.VPlayView;

public class PlayDetailAct_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind sets this to null, which is how a repeated unbind is detected.
   */
  private PlayDetailAct target;

  public PlayDetailAct_ViewBinding(PlayDetailAct target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Lookups run in this order, so the first missing or mistyped view throws and leaves later
   * fields unset; the quoted text names the field in that error.
   */
  public PlayDetailAct_ViewBinding(PlayDetailAct target, View source) {
    this.target = target;

    target.mFileSizeTv = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_size_tv, "field 'mFileSizeTv'", TextView.class);
    target.mShareBtn = Utils.findRequiredViewAsType(source, R.id.ac_detail_play_btn, "field 'mShareBtn'", Button.class);
    target.mDlanBtn = Utils.findRequiredViewAsType(source, R.id.ac_detail_dlan_btn, "field 'mDlanBtn'", Button.class);
    target.mSaveToGalleryBtn = Utils.findRequiredViewAsType(source, R.id.ac_detail_link_btn, "field 'mSaveToGalleryBtn'", Button.class);
    target.mFilePathTv = Utils.findRequiredViewAsType(source, R.id.ac_detail_save_path, "field 'mFilePathTv'", TextView.class);
    target.mNullLin = Utils.findRequiredViewAsType(source, R.id.ac_detail_null_lin, "field 'mNullLin'", LinearLayout.class);
    target.mDeleteFb = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_delete_btn, "field 'mDeleteFb'", FloatingActionButton.class);
    target.mTimeTv = Utils.findRequiredViewAsType(source, R.id.ac_download_detail_type_tv, "field 'mTimeTv'", TextView.class);
    target.mStatusTv = Utils.findRequiredViewAsType(source, R.id.ac_detail_status_tv, "field 'mStatusTv'", TextView.class);
    target.mProgressTv = Utils.findRequiredViewAsType(source, R.id.ac_detail_progress_tv, "field 'mProgressTv'", TextView.class);
    target.mProgressPb = Utils.findRequiredViewAsType(source, R.id.ac_detail_progress_pb, "field 'mProgressPb'", NumberProgressBar.class);
    target.mMenuLin = Utils.findRequiredViewAsType(source, R.id.ac_detail_play_lin, "field 'mMenuLin'", LinearLayout.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.player, "field 'videoView'", VPlayView.class);
    target.mBackIv = Utils.findRequiredViewAsType(source, R.id.title_left_iv, "field 'mBackIv'", ImageView.class);
    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.title_name_tv, "field 'mNameTv'", TextView.class);
  }

  @Override
  public void unbind() {
    PlayDetailAct target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All fifteen bound fields are reset, one for one with the constructor; mData and controller
    // are not touched.
    target.mFileSizeTv = null;
    target.mShareBtn = null;
    target.mDlanBtn = null;
    target.mSaveToGalleryBtn = null;
    target.mFilePathTv = null;
    target.mNullLin = null;
    target.mDeleteFb = null;
    target.mTimeTv = null;
    target.mStatusTv = null;
    target.mProgressTv = null;
    target.mProgressPb = null;
    target.mMenuLin = null;
    target.videoView = null;
    target.mBackIv = null;
    target.mNameTv = null;
  }
}
