/*
 * Assigns LoginAct's six annotated view fields from views found by id in a source view, and sets
 * them back to null on unbind. The one-argument constructor searches the window's decor view, so
 * the layout must already be set. Each lookup throws if its id is missing or the view has another
 * type.
 */
package com.vallanex.clouddownload.ui.act;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.vallanex.clouddownload.R;

public class LoginAct_ViewBinding implements Unbinder {
  private LoginAct target;

  public LoginAct_ViewBinding(LoginAct target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginAct_ViewBinding(LoginAct target, View source) {
    this.target = target;

    target.ac_test_login_tv = Utils.findRequiredViewAsType(source, R.id.ac_test_login_tv, "field 'ac_test_login_tv'", TextView.class);
    target.btn_wechat_login = Utils.findRequiredViewAsType(source, R.id.btn_wechat_login, "field 'btn_wechat_login'", ImageView.class);
    target.iv_acc_login = Utils.findRequiredViewAsType(source, R.id.iv_acc_login, "field 'iv_acc_login'", ImageView.class);
    target.elect_tv = Utils.findRequiredViewAsType(source, R.id.elect_tv, "field 'elect_tv'", TextView.class);
    target.iv_head = Utils.findRequiredViewAsType(source, R.id.iv_head, "field 'iv_head'", ImageView.class);
    target.iv_qq_login = Utils.findRequiredViewAsType(source, R.id.iv_qq_login, "field 'iv_qq_login'", ImageView.class);
  }

  @Override
  public void unbind() {
    LoginAct target = this.target;
    // Clearing the target marks the binding as used, so a second unbind throws instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ac_test_login_tv = null;
    target.btn_wechat_login = null;
    target.iv_acc_login = null;
    target.elect_tv = null;
    target.iv_head = null;
    target.iv_qq_login = null;
  }
}
