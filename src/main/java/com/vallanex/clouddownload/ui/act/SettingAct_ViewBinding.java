/*
 * Binds the settings screen's path row, notification row, two switches and two spinners into
 * SettingAct's fields, and clears them on unbind. Each required lookup searches under the given
 * root and fails if the id is missing or the view has another class.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

import org.angmarch.views.NiceSpinner;

public class SettingAct_ViewBinding implements Unbinder {
  private SettingAct target;

  public SettingAct_ViewBinding(SettingAct target) {
    // The one-argument form roots all lookups at the activity's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public SettingAct_ViewBinding(SettingAct target, View source) {
    this.target = target;

    target.mChangePathLin = Utils.findRequiredViewAsType(source, R.id.ac_set_path, "field 'mChangePathLin'", LinearLayout.class);
    target.mPathTv = Utils.findRequiredViewAsType(source, R.id.ac_set_path_tv, "field 'mPathTv'", TextView.class);
    target.mNofTv = Utils.findRequiredViewAsType(source, R.id.ac_set_nof_tv, "field 'mNofTv'", TextView.class);
    target.mNofLin = Utils.findRequiredViewAsType(source, R.id.ac_set_nof, "field 'mNofLin'", LinearLayout.class);
    target.mShowPopSb = Utils.findRequiredViewAsType(source, R.id.ac_set_sb, "field 'mShowPopSb'", Switch.class);
    target.mShowPcSb = Utils.findRequiredViewAsType(source, R.id.ac_set_s_pc, "field 'mShowPcSb'", Switch.class);
    // Both spinner ids map to NiceSpinner fields, which SettingAct later fills with duration
    // labels and size labels respectively.
    target.mSpinner = Utils.findRequiredViewAsType(source, R.id.ac_search_img_spinner, "field 'mSpinner'", NiceSpinner.class);
    target.mSpinnerSize = Utils.findRequiredViewAsType(source, R.id.ac_search_img_spinner_1, "field 'mSpinnerSize'", NiceSpinner.class);
  }

  @Override
  public void unbind() {
    // Only the first unbind succeeds; target is nulled first, so a second call throws
    // IllegalStateException.
    SettingAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChangePathLin = null;
    target.mPathTv = null;
    target.mNofTv = null;
    target.mNofLin = null;
    target.mShowPopSb = null;
    target.mShowPcSb = null;
    target.mSpinner = null;
    target.mSpinnerSize = null;
  }
}
