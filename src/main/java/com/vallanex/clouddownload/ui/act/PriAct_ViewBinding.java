package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

/**
 * Binds PriAct's statementWv field to its WebView by id when created and clears it on unbind.
 */
public class PriAct_ViewBinding implements Unbinder {
  private PriAct target;

  public PriAct_ViewBinding(PriAct target) {
    // Delegates to the two-argument constructor with the window's decor view as the search root.
    this(target, target.getWindow().getDecorView());
  }

  public PriAct_ViewBinding(PriAct target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a WebView, naming statementWv in the message.
    target.statementWv = Utils.findRequiredViewAsType(source, R.id.statement_wv, "field 'statementWv'", WebView.class);
  }

  @Override
  public void unbind() {
    PriAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The only field set during binding, so nulling it undoes everything bind did.
    target.statementWv = null;
  }
}
