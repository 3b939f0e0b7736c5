/*
 * Assigns BatchWebFg's edit field, button and clear icon from a given root view, and nulls them on
 * unbind. A second unbind call throws.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class BatchWebFg_ViewBinding implements Unbinder {
  private BatchWebFg target;

  /**
   * Only this two-argument form exists, so the caller must pass the fragment's inflated root view
   * as source, not a window.
   */
  public BatchWebFg_ViewBinding(BatchWebFg target, View source) {
    this.target = target;

    target.mEd = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ed, "field 'mEd'", EditText.class);
    target.mOK = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ok, "field 'mOK'", Button.class);
    target.mClearIv = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_clear_iv, "field 'mClearIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    BatchWebFg target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEd = null;
    target.mOK = null;
    target.mClearIv = null;
  }
}
