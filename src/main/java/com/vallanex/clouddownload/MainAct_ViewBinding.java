/*
 * Binds three radio buttons from the main layout to MainAct's fields and clears them again in
 * unbind. The one-argument constructor searches the window's decor view.
 */
package com.vallanex.clouddownload;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class MainAct_ViewBinding implements Unbinder {
  private MainAct target;

  public MainAct_ViewBinding(MainAct target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainAct_ViewBinding(MainAct target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is not a RadioButton. The
    // quoted text names the field in that error.
    target.mRb0 = Utils.findRequiredViewAsType(source, R.id.new_main_0_rb, "field 'mRb0'", RadioButton.class);
    target.mRb1 = Utils.findRequiredViewAsType(source, R.id.new_main_1_rb, "field 'mRb1'", RadioButton.class);
    target.mRb2 = Utils.findRequiredViewAsType(source, R.id.new_main_2_rb, "field 'mRb2'", RadioButton.class);
  }

  @Override
  public void unbind() {
    MainAct target = this.target;
    // A second unbind finds target already null and throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRb0 = null;
    target.mRb1 = null;
    target.mRb2 = null;
  }
}
