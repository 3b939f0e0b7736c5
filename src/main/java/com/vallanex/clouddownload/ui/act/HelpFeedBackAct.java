/*
 * Contact screen that sends a problem description and contact details to the feedback API. It also
 * opens a QR dialog, reaches the chat screen, and copies a QQ group number. initView looks up the
 * views that initListen wires, so initView must run first. The chat entry and the submit action
 * are both handed to YSUtils.checkPri as a Runnable. The canSubmit flag blocks repeat posts once
 * the server reports success.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.chaui.activity.ChatActivity;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.dialog.RgDialog;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.xutils.http.RequestParams;

public class HelpFeedBackAct extends BaseActivity {

    TextView commitTv, copyQQGroup;
    EditText problemEt, relationEt;

    @Override
    protected int getContentId() {
        return R.layout.activity_help_feedback;
    }

    @Override
    public void initView() {
        setTitle("联系我们");
        commitTv = findViewById(R.id.commit_tv);
        copyQQGroup = findViewById(R.id.copy_qq_group);
        problemEt = findViewById(R.id.problem_et);
        relationEt = findViewById(R.id.relation_et);
    }

    @Override
    public void initListen() {
        String channel = SPUtils.getChannel();
        // Only the vivo channel keeps the chat entry visible. Every other channel hides it, though
        // its click listener is still attached below.
        if (!channel.equals("vivo")) {
            findViewById(R.id.ac_feedback_message).setVisibility(View.GONE);
        }

        //弹出对话框并提示微信扫码
        findViewById(R.id.ac_fb_rg).setOnClickListener(v -> {
            // Shows the dialog, plus a long toast telling the user to take a screenshot and scan
            // it with WeChat.
            new RgDialog(this).show();
            ToastUtil.longToast(this, "截图后使用微信扫一扫");
        });

        //跳转客服
        findViewById(R.id.ac_feedback_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat screen is started inside the Runnable, so nothing opens unless checkPri
                // runs it.
                YSUtils.checkPri(HelpFeedBackAct.this, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(HelpFeedBackAct.this, ChatActivity.class);
                        startActivity(intent);
                    }
                });
            }
        });

        //提交
        commitTv.setOnClickListener(v -> {
            // canSubmit stays true until a submission gets code 200. After that, further taps only show
            // the already-submitted dialog. The flag lives in this instance, so a new screen
            // allows another submit.
            if (!canSubmit) {
                MessageDialog.show(this, "提示", "您已经反馈成功啦，我们会尽快处理，请勿重复提交~");
            } else {
                YSUtils.checkPri(this, new Runnable() {
                    @Override
                    public void run() {
                        // Both fields are trimmed, so input made only of spaces counts as empty
                        // and is rejected before any request is built.
                        String problem = problemEt.getText().toString().trim();
                        String relation = relationEt.getText().toString().trim();
                        if (StringUtils.isBlank(problem) || StringUtils.isBlank(relation)) {
                            ToastUtil.showToast(HelpFeedBackAct.this, "输入不能为空");
                            return;
                        }
                        // The request goes to APICommon.FEED_BACK. It carries the user id from the
                        // download library's SPUtils, not this app's SPUtils, and sends the
                        // trimmed problem and relation texts as body fields.
                        RequestParams xParams = NetWorkHelper.getInstance().getXParams(APICommon.FEED_BACK);
                        xParams.addBodyParameter("userId", com.vallanex.download.tool.SPUtils.getSingleValue());
                        xParams.addBodyParameter("problem", problem);
                        xParams.addBodyParameter("relation", relation);
                        NetWorkHelper.getInstance().requestByXutils(HelpFeedBackAct.this, xParams, result -> {
                            // Any other code leaves canSubmit true, so the user can submit again.
                            if (result.getCode() == 200) {
                                MessageDialog.show(HelpFeedBackAct.this, "提示", "提交成功");
                                canSubmit = false;
                            }
                        });

                    }
                });
            }

        });

        //QQ复制
        copyQQGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text is a fixed literal under the label "Label", and the success
                // toast is shown just before the clip is placed on the clipboard.
                ClipData mClipData = ClipData.newPlainText("Label", "987654321");
                Toast.makeText(HelpFeedBackAct.this, "复制成功", Toast.LENGTH_SHORT).show();
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
            }
        });

    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void processLogic() {
    }

    /**
     * Declared after the methods but set when the activity is constructed, so it is already true
     * before any listener can fire.
     */
    boolean canSubmit = true;

}
