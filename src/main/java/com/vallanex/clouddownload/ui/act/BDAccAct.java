/*
 * Registration form that attaches an account name and password to an id passed in by the caller.
 * The handler on btn_login looks up three inputs and checks that they exist and are non-empty. It
 * also rejects underscores and requires the two passwords to match, then posts the data to
 * APICommon.UPDATE_ACC. On success it stores the account name locally, runs
 * BookmarkSyncManager.pullAndMerge and closes; without the id extra the form validates but sends
 * nothing.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.sync.BookmarkSyncManager;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.SPUtils;

import org.xutils.http.RequestParams;

/**
 * 创建账号
 */
public class BDAccAct extends BaseActivity {

    /**
     * Intent key for the caller's id, whose value is sent as the username body field.
     */
    private static final String EXTRA_NAME = "extra_id";

    public static void startAct(Context context, String id) {
        Intent intent = new Intent(context, BDAccAct.class);
        intent.putExtra(EXTRA_NAME, id);
        context.startActivity(intent);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // 查找注册按钮并设置点击事件
        View btnLogin = findViewById(R.id.btn_login);
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 查找用户名、密码和确认密码输入框
                    EditText etUserName = findViewById(R.id.et_user_name);
                    EditText etPsw = findViewById(R.id.et_psw);
                    EditText etPswT = findViewById(R.id.et_psw_t);

                    // 空指针防护
                    if (etUserName == null || etPsw == null || etPswT == null) {
                        Log.e("AccLonginAct", "One or more required EditText views are missing from the layout.");
                        Toast.makeText(BDAccAct.this, "输入框加载失败，请重试", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String userNameValue = etUserName.getText().toString().trim();
                    String pswValue = etPsw.getText().toString().trim();
                    String pswTValue = etPswT.getText().toString().trim();

                    // 检查输入框是否为空
                    if (userNameValue.isEmpty() || pswValue.isEmpty() || pswTValue.isEmpty()) {
                        Toast.makeText(BDAccAct.this, "用户名、密码和确认密码均不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 检查特殊字符
                    if (userNameValue.contains("_") || pswValue.contains("_")) {
                        Toast.makeText(BDAccAct.this, "账号密码不能包含特殊字符", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 检查两次密码是否一致
                    String psw = etPsw.getText().toString();
                    String pswT = etPswT.getText().toString();
                    if (!psw.equals(pswT)) {
                        Toast.makeText(BDAccAct.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // 获取传递的 ID（登录 ID）
                    if (getIntent() != null && getIntent().hasExtra(EXTRA_NAME)) {
                        String receivedId = getIntent().getStringExtra(EXTRA_NAME);
                        Log.d("AccLonginAct", "Received ID: " + receivedId);

                        RequestParams rp = NetWorkHelper.getInstance().getXParams(
                                APICommon.UPDATE_ACC);
                        rp.addBodyParameter("username", receivedId);
                        // With name user1 and password 1234, the body carries acc_data=user1_1234.
                        rp.addBodyParameter("acc_data", userNameValue + "_" + pswValue);
                        NetWorkHelper.getInstance().requestByShowMessage(BDAccAct.this, rp,
                                new NetWorkHelper.ICallBackByString() {
                                    @Override
                                    public void onCallBack(Result result) throws Exception {
                                        // Only the account name is kept locally under acc_data;
                                        // bookmarks are pulled and merged before the screen
                                        // closes.
                                        SPUtils.putData("acc_data", userNameValue);
                                        BookmarkSyncManager.pullAndMerge();
                                        finish();
                                    }
                                });
                    }
                }
            });
        }
    }

    @Override
    public void initView() {

    }

    @Override
    public void initListen() {

    }

    @Override
    protected int getContentId() {
        return R.layout.ac_acc_bd;
    }

    @Override
    public void processLogic() {

    }
}
