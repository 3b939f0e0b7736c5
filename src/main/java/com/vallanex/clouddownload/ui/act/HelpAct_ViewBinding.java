package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

/**
 * Binds HelpAct's mQQTv to its view by id when created and clears that field on unbind.
 */
public class HelpAct_ViewBinding implements Unbinder {
  private HelpAct target;

  public HelpAct_ViewBinding(HelpAct target) {
    // Uses the window's decor view as the root, so the lookup searches the whole screen.
    this(target, target.getWindow().getDecorView());
  }

  public HelpAct_ViewBinding(HelpAct target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a TextView, and the message names the field.
    target.mQQTv = Utils.findRequiredViewAsType(source, R.id.ac_help_qq_tv, "field 'mQQTv'", TextView.class);
  }

  @Override
  public void unbind() {
    HelpAct target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mQQTv = null;
  }
}
