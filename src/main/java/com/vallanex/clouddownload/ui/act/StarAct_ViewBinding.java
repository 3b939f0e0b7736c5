package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

/**
 * Binds StarAct's list, its empty-state container and its empty-state text by id, and clears all
 * three on unbind.
 */
public class StarAct_ViewBinding implements Unbinder {
  private StarAct target;

  public StarAct_ViewBinding(StarAct target) {
    // Uses the window's decor view, so the views are found anywhere in the activity's layout.
    this(target, target.getWindow().getDecorView());
  }

  public StarAct_ViewBinding(StarAct target, View source) {
    this.target = target;

    // Each lookup throws on a missing id or a wrong view type, so a layout lacking any of the
    // three fails at bind time instead of later.
    target.mRv = Utils.findRequiredViewAsType(source, R.id.fg_record_data_rv, "field 'mRv'", RecyclerView.class);
    target.mNullLin = Utils.findRequiredViewAsType(source, R.id.fg_record_hint_lin, "field 'mNullLin'", LinearLayout.class);
    target.mNullTv = Utils.findRequiredViewAsType(source, R.id.ac_star_null_tv, "field 'mNullTv'", TextView.class);
  }

  @Override
  public void unbind() {
    StarAct target = this.target;
    // Only the first unbind gets past this point, and later calls throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls exactly the three fields bound above.
    target.mRv = null;
    target.mNullLin = null;
    target.mNullTv = null;
  }
}
