/*
 * Looks up nine views of a UserInfoAct by resource id and stores them in the activity's fields,
 * then clears those fields again through Butter Knife's Unbinder interface. Each lookup uses
 * findRequiredViewAsType, which throws when an id is absent or the view has another class. The
 * description string names the field in that error.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class UserInfoAct_ViewBinding implements Unbinder {
  private UserInfoAct target;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set or every required lookup fails.
   */
  public UserInfoAct_ViewBinding(UserInfoAct target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Takes any root view to search, and keeps the activity in target so that unbind can later reach
   * the same fields.
   */
  public UserInfoAct_ViewBinding(UserInfoAct target, View source) {
    this.target = target;

    target.mMachineTv = Utils.findRequiredViewAsType(source, R.id.ac_vip_info_machine_tv, "field 'mMachineTv'", TextView.class);
    target.mVersionTv = Utils.findRequiredViewAsType(source, R.id.ac_vip_info_version_tv, "field 'mVersionTv'", TextView.class);
    target.mAgreement = Utils.findRequiredViewAsType(source, R.id.tv_software_agreement, "field 'mAgreement'", TextView.class);
    target.start_pay = Utils.findRequiredViewAsType(source, R.id.start_pay, "field 'start_pay'", Button.class);
    target.mVIPInfoTv = Utils.findRequiredViewAsType(source, R.id.pay_dateils, "field 'mVIPInfoTv'", TextView.class);
    target.ll_exit = Utils.findRequiredViewAsType(source, R.id.Linear6, "field 'll_exit'", LinearLayout.class);

    target.ll_ph = Utils.findRequiredViewAsType(source, R.id.ac_uf_ph, "field 'll_ph'", LinearLayout.class);
    target.mCloseAcountTv = Utils.findRequiredViewAsType(source, R.id.ac_user_info_close_tv, "field 'mCloseAcountTv'", LinearLayout.class);
    target.mLinearPay = Utils.findRequiredViewAsType(source, R.id.Linear_pay, "field 'mLinearPay'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    UserInfoAct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any second unbind call fail the null check above
    // rather than clear an already-released activity.
    this.target = null;

    target.mMachineTv = null;
    target.mVersionTv = null;
    target.mAgreement = null;
    target.start_pay = null;
    target.mVIPInfoTv = null;
    target.ll_exit = null;
    target.ll_ph = null;

    target.mCloseAcountTv = null;
    target.mLinearPay = null;
  }
}
