/*
 * Report screen where the user types a problem description and a related link, then submits them
 * to the APICommon.REPORT endpoint. startAct passes an optional link that initView places in the
 * link field. Submission and opening the chat only run inside the Runnable given to
 * YSUtils.checkPri. On a 200 reply the report is also saved locally through DbReportHelper with
 * the link cut down to a short host, and a thank-you dialog is shown. The remaining buttons open
 * RgDialog or copy a fixed text to the clipboard.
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
import com.vallanex.clouddownload.db.DbReportHelper;
import com.vallanex.clouddownload.model.ReportInfo;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.dialog.RgDialog;
import com.vallanex.clouddownload.utils.APICommon;
import com.vallanex.clouddownload.utils.SPUtils;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.ToastUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.xutils.http.RequestParams;

public class ReportAct extends BaseActivity {


    @Override
    public Boolean isLightStatusBarOverride() {
        return true;
    }

    TextView commitTv, copyQQGroup;
    EditText problemEt, relationEt;
    boolean canSubmit = true;
    private String initUrl = null;

    /**
     * Blank or null URLs are not put in the intent, so initUrl stays null and the link field
     * starts empty.
     */
    public static void startAct(Context context, String url) {
        Intent intent = new Intent(context, ReportAct.class);
        if (StringUtils.isNotBlank(url)) {
            intent.putExtra("init_url", url);
        }
        context.startActivity(intent);
    }


    @Override

    protected int getContentId() {
        return R.layout.ac_report;
    }
    @Override
    public boolean  immersiveTransparentStatus() {
        return true;
    }
    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        setTitle("违规举报");
        initUrl = getIntent().getStringExtra("init_url");
        commitTv = this.findViewById(R.id.commit_tv);
        copyQQGroup = this.findViewById(R.id.copy_qq_group);
        problemEt = this.findViewById(R.id.problem_et);
        relationEt = this.findViewById(R.id.relation_et);
        if (StringUtils.isNotBlank(initUrl)) {
            relationEt.setText(initUrl);
        }
    }

    @Override
    public void initListen() {
        // The chat entry is shown only on the "vivo" channel; its click listener is still attached
        // below, but a GONE view cannot be tapped.
        if (!SPUtils.getChannel().equals("vivo")) {
            findViewById(R.id.ac_feedback_message).setVisibility(View.GONE);
        }
        findViewById(R.id.ac_fb_rg).setOnClickListener(v -> {
            new RgDialog(this).show();
            // The toast tells the user to take a screenshot and scan it with WeChat.
            ToastUtil.longToast(this,"截图后使用微信扫一扫");
        });
        findViewById(R.id.ac_feedback_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YSUtils.checkPri(ReportAct.this, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ReportAct.this, ChatActivity.class);
                        startActivity(intent);
                    }
                });


            }
        });
        commitTv.setOnClickListener(v -> {
            YSUtils.checkPri(this, new Runnable() {
                @Override
                public void run() {
                    String message = problemEt.getText().toString().trim();
                    String url = relationEt.getText().toString().trim();
                    // Both fields are required after trimming; if either is blank, a toast says
                    // the report content cannot be empty and nothing is sent.
                    if (StringUtils.isBlank(message) || StringUtils.isBlank(url)) {
                        ToastUtil.showToast(ReportAct.this, "举报内容不能为空");
                        return;
                    }
                    RequestParams params = NetWorkHelper.getInstance().getXParams(APICommon.REPORT);
                    params.addBodyParameter("message", message);
                    // The server gets the link as typed; the local record below is reduced to its
                    // host.
                    params.addBodyParameter("url", url);
                    // Only a reply with code 200 is acted on in this callback; any other code
                    // leaves the form as it is.
                    NetWorkHelper.getInstance().requestByXutils(ReportAct.this, params, result -> {
                        // 解析返回成功
                        if (result.getCode() == 200) {
                            ReportInfo info = new ReportInfo();
                            info.setMessage(message);
                            info.setState(1);
                            String reportUrl = url;
                            try {
                                URL url_ = new URL(reportUrl);
                                String host = url_.getHost();
                                if (!StringUtils.isBlank(host)) {
                                    reportUrl = host;
                                }
                            } catch (MalformedURLException e) {

                            }
                            String[] split = reportUrl.split("\\.");
                            info.setUrl(split.length == 3 ? (split[1] + "." + split[2]) : reportUrl);
                            DbReportHelper.insertReport(info);
                            MessageDialog.show(ReportAct.this, "提示", "举报成功，感谢您为净网行动做出的贡献！");
                            canSubmit = false;
                        }
                    });
                }
            });

        });
        // Copies a fixed text under the clip label "Label"; the success toast is shown just before
        // the clip is set.
        this.copyQQGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //创建ClipboardManager对象
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                //创建ClipData对象
                ClipData clipData = ClipData.newPlainText("Label", "123456789");
                Toast.makeText(ReportAct.this, "复制成功", Toast.LENGTH_SHORT).show();
                //添加ClipData对象到ClipboardManager中
                clipboard.setPrimaryClip(clipData);
            }
        });
    }

    @Override
    public void processLogic() {
    }


}
