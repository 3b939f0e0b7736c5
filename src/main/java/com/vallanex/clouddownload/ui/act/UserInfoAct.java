/*
 * Account screen showing the device value, the app version and channel, rows that depend on login,
 * VIP status, and actions for logout, account binding, VIP purchase and account closing. Login
 * state comes from the "loginStatus" preference, where "1" means logged in, and is reread on every
 * resume. A successful VIP check sets the pay button text to 已开通, and the close-account handler
 * later reads that text to decide between a support message and clearing the account. Logout and
 * account closing clear the same four preferences, post a Result on the default EventBus and
 * finish the screen.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.PayHelper;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.DialogUtils;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.xutils.http.RequestParams;

public class UserInfoAct extends BaseActivity {

    
    @BindView(R.id.ac_vip_info_machine_tv)
    TextView mMachineTv;
    @BindView(R.id.ac_vip_info_version_tv)
    TextView mVersionTv;
    @BindView(R.id.Linear6)
    LinearLayout ll_exit;
    @BindView(R.id.tv_software_agreement)
    TextView mAgreement;
    @BindView(R.id.ac_uf_ph)
    LinearLayout ll_ph;
    @BindView(R.id.ac_user_info_close_tv)
    LinearLayout mCloseAcountTv;
    @BindView(R.id.pay_dateils)
    TextView mVIPInfoTv;
    @BindView(R.id.start_pay)
    Button start_pay;
    @BindView(R.id.Linear_pay)
    LinearLayout mLinearPay;

    @Override
    protected int getContentId() {
        return R.layout.ac_vip_info_act;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        mMachineTv.setText(SPUtils.getSingleValue());
        mVersionTv.setText("Version "+ SPUtils.getAppVersionName()+"\n"+ SPUtils.getChannel());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the refresh while the bound views are still null.
        if (mMachineTv==null) {
            return;
        }
        String loginStatus = SPUtils.getData("loginStatus", "0");
        if("1".equals(loginStatus)){
            ll_exit.setVisibility(View.VISIBLE);
            mCloseAcountTv.setVisibility(View.VISIBLE);
            ll_ph.setVisibility(View.VISIBLE);
        }else {
            ll_exit.setVisibility(View.GONE);
            mCloseAcountTv.setVisibility(View.GONE);
            ll_ph.setVisibility(View.GONE);
        }
        String navKey = SPUtils.getData("NAVIGATION_KEY");
        // Hides the pay row when the navigation key is blank or the literal text "null". Nothing
        // here shows the row again if a key appears later.
        if (StringUtils.isBlank(navKey)||navKey.equals("null")) {
            mLinearPay.setVisibility(View.GONE);
        }
        // On success the data holds two parts joined by "///". For example, "A///B" is shown as
        // "A开通时间：B" and the pay button reads 已开通.
        PayHelper.getInstance().isVIP(result -> {
            if (result.isSuccess()) {
                String data = result.getData();
                String[] split = data.split("///");
                mVIPInfoTv.setText(split[0]+"开通时间："+split[1]);
                start_pay.setText("已开通");
            }
        });
        // A stored account replaces the bind prompt with the account text. The ll_ph handler uses
        // that text, which then lacks 点击, to tell that the account is already bound.
        String accData = SPUtils.getData("acc_data", "");
        if (StringUtils.isNotBlank(accData)) {
            TextView accountTv = findViewById(R.id.tv_like);
            TextView bindTv = findViewById(R.id.tv_bd);
            bindTv.setVisibility(View.GONE);
            accountTv.setText("账号："+accData);
        }
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListen() {
        ll_exit.setOnClickListener(v -> {
            Log.w("", "initListen: ");
            DialogUtils.getCommonDialogs(this, true, false, "是否退出登录?", "确定", "取消", () -> {
                // Clears the login state. An empty status is not "1", so the next onResume hides
                // the logged-in rows.
                SPUtils.putData("loginStatus", "");
                SPUtils.putData("username","");
                SPUtils.putData("acc_data","");
                SPUtils.putData("name","");

                // Logout and account closing post a Result with the same text, so receivers cannot
                // tell the two apart from this event.
                Result result = new Result();
                result.setData("登录成功");
                EventBus.getDefault().post(result);
                finish();
            });
        });

        mAgreement.setOnClickListener(v -> {
            startActivity(new Intent(this, StatementAct.class));
        });
        ll_ph.setOnClickListener(v -> {
            TextView accountTv = findViewById(R.id.tv_like);
            String text = accountTv.getText().toString();
            // Only the unbound prompt text contains 点击. Any other text means an account is already
            // bound.
            if (!text.contains("点击")) {

                ToastUtil.showToast(this, "已绑定账号");
                return;
            }
            BDAccAct.startAct(this, SPUtils.getData("username", ""));
        });
        start_pay.setOnClickListener(v -> {
            // A user who is not logged in is sent to login instead of the VIP check.
            String loginStatus = SPUtils.getData("loginStatus", "0");
            if (!"1".equals(loginStatus)) {
                startActivity(new Intent(this, LoginAct.class));
                return;
            }
            String server_url=APICommon.IS_THROUGH;
            RequestParams xParams = NetWorkHelper.getInstance().getXParams(server_url);
            // A success result means the user is already VIP. Otherwise the result's data is
            // passed to the top-up screen as "vip_card_data".
            xParams.addBodyParameter("free_count","1");
            xParams.addBodyParameter("username",SPUtils.getData("username",""));
            NetWorkHelper.getInstance().requestByXutilsNotCheckResult(this, xParams,true, result -> {
                if (result.isSuccess()) {
                    ToastUtil.showToast(this,"已经是VIP用户");
                }else {
                    Intent intent=new Intent(this, VipTopupAct.class);
                    intent.putExtra("vip_card_data",result.getData());
                    startActivity(intent);
                }
            });
        });
        mCloseAcountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VIP users only see a message with the support contact from the "feedback_qq"
                // preference, or its default value. Other users can close the account after
                // confirming.
                if (start_pay.getText().toString().equals("已开通")) {
                    MessageDialog.show(UserInfoAct.this, "提示", "为保证您的账号注销后数据等服务不受影响，请您联系人工客服QQ:"+SPUtils.getData("feedback_qq", "123456789")+" 协助您进行账号数据备份及注销");
                } else {
                    MessageDialog.show(UserInfoAct.this, "提示", "是否确认注销账号？", "确认", "取消")
                            .setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                                @Override
                                public boolean onClick(BaseDialog baseDialog, View v) {
                                    // Clears the same login preferences as logout, so the next
                                    // resume shows the user as logged out.
                                    SPUtils.putData("loginStatus", "");
                                    SPUtils.putData("username", "");
                                    SPUtils.putData("name", "");
                                    SPUtils.putData("acc_data", "");
                                    Result result = new Result();
                                    result.setData("登录成功");
                                    EventBus.getDefault().post(result);
                                    finish();
                                    return false;
                                }
                            });
                }
            }
        });
    }

    @Override
    public void processLogic() {

    }
}
