/*
 * Connects a BatchUrlFg's three annotated fields to views found by id, and clears them again
 * through the Unbinder contract.
 */
package com.vallanex.clouddownload.ui.fg;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class BatchUrlFg_ViewBinding implements Unbinder {
  private BatchUrlFg target;

  public BatchUrlFg_ViewBinding(BatchUrlFg target) {
    // Searches the window's decor view, so it must run after the activity's content view is set;
    // otherwise the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public BatchUrlFg_ViewBinding(BatchUrlFg target, View source) {
    this.target = target;

    target.mEd = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ed, "field 'mEd'", EditText.class);
    target.mOK = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_ok, "field 'mOK'", Button.class);
    target.mClearIv = Utils.findRequiredViewAsType(source, R.id.ac_add_magnet_clear_iv, "field 'mClearIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    BatchUrlFg target = this.target;
    // Clearing target before nulling the fields makes a second unbind call throw instead of
    // silently repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEd = null;
    target.mOK = null;
    target.mClearIv = null;
  }
}
