/*
 * Looks up eight views of VipTopupAct by id into its @BindView fields, and nulls those fields
 * again on unbind through the Unbinder interface. Each lookup uses findRequiredViewAsType, which
 * throws when an id is absent or belongs to a view of another class.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class VipTopupAct_ViewBinding implements Unbinder {
  private VipTopupAct target;

  /**
   * Searches the window's decor view, so the activity's layout must be set before this runs.
   */
  public VipTopupAct_ViewBinding(VipTopupAct target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Keeps the activity in target so that unbind can clear the same eight fields later.
   */
  public VipTopupAct_ViewBinding(VipTopupAct target, View source) {
    this.target = target;

    target.mZfbIv = Utils.findRequiredViewAsType(source, R.id.ac_vip_zfb_iv, "field 'mZfbIv'", ImageView.class);
    target.mWxIv = Utils.findRequiredViewAsType(source, R.id.ac_vip_wx_iv, "field 'mWxIv'", ImageView.class);
    target.mWxRe = Utils.findRequiredViewAsType(source, R.id.ac_vip_wx_re, "field 'mWxRe'", RelativeLayout.class);
    target.mZfbRe = Utils.findRequiredViewAsType(source, R.id.ac_vip_zfb_re, "field 'mZfbRe'", RelativeLayout.class);
    target.mTopUpBtn = Utils.findRequiredViewAsType(source, R.id.button_pay, "field 'mTopUpBtn'", Button.class);
    target.mHeadIv = Utils.findRequiredViewAsType(source, R.id.ac_vip_head, "field 'mHeadIv'", ImageView.class);
    target.mNameTv = Utils.findRequiredViewAsType(source, R.id.ac_vip_name, "field 'mNameTv'", TextView.class);
    target.mHintTv = Utils.findRequiredViewAsType(source, R.id.ac_vip_hint_vip_tv, "field 'mHintTv'", TextView.class);
  }

  @Override
  public void unbind() {
    VipTopupAct target = this.target;
    // A second unbind call throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the activity's references to these views once the binding is
    // released.
    target.mZfbIv = null;
    target.mWxIv = null;
    target.mWxRe = null;
    target.mZfbRe = null;
    target.mTopUpBtn = null;
    target.mHeadIv = null;
    target.mNameTv = null;
    target.mHintTv = null;
  }
}
