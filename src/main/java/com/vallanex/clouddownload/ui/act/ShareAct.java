/*
 * Shows a share screen with three icons that send a fixed promotional text through a chosen app.
 * initView builds the text first, then wires one ShareClickListener to all three icons. The
 * listener maps the clicked view id to a short code, and shareTo turns that code into a send
 * intent, showing a toast when no app handles it.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.download.tool.ToastUtil;

import org.apache.commons.lang3.StringUtils;

public class ShareAct extends BaseActivity {

    /**
     * Set by buildShareText in initView and read by shareTo on each click.
     */
    private String mShareText;

    /**
     * Looked up with findViewById in initView rather than bound by annotation.
     */
    ImageView mWechatIv;
    ImageView mQQIv;
    ImageView mMessageIv;

    @Override
    protected int getContentId() {
        return R.layout.activity_invite;
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        buildShareText("");
        setTitle("分享");
        mWechatIv = findViewById(R.id.activity_wechat_iv);
        mQQIv = findViewById(R.id.activity_qq_iv);
        mMessageIv = findViewById(R.id.activity_message_iv);
        ShareClickListener listen = new ShareClickListener();
        mWechatIv.setOnClickListener(listen);
        mQQIv.setOnClickListener(listen);
        mMessageIv.setOnClickListener(listen);
    }

    @Override
    public void initListen() {
    }

    @Override
    public void processLogic() {

    }

    /**
     * One instance serves all three icons, told apart by view id: activity_message_iv,
     * activity_qq_iv and activity_wechat_iv map to the codes ms, qq and wx, and any other id does
     * nothing.
     */
    class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.activity_message_iv:
                    shareTo("ms");
                    break;
                case R.id.activity_qq_iv:
                    shareTo("qq");
                    break;
                case R.id.activity_wechat_iv:
                    shareTo("wx");
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void shareTo(String where) {
        // buildShareText always yields non-blank text, so this is reached only if it has not run.
        if (StringUtils.isBlank(mShareText)) {
            ToastUtil.showToast(this, "没有获取到分享信息");
            return;
        }
        // The qq and wx branches send plain text to one app by setting the intent's package; if
        // that app is not installed, startActivity throws ActivityNotFoundException and a failure
        // toast is shown instead.
        if (where.equals("qq")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.tencent.mobileqq");
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
            try {
                startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                ToastUtil.showToast(this, "打开QQ分享失败");
            }
        } else if (where.equals("wx")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setPackage("com.tencent.mm");
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
            try {
                startActivity(shareIntent);
            } catch (ActivityNotFoundException e) {
                ToastUtil.showToast(this, "打开微信分享失败");
            }
        } else {
            // "smsto:" with no number opens messaging with an empty recipient and mShareText as the
            // body.
            Uri smsToUri = Uri.parse("smsto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            intent.putExtra("sms_body", mShareText);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ToastUtil.showToast(this, "打开短信分享失败");
            }
        }
    }

    /**
     * A blank code, such as the empty string passed from initView, puts the built-in download link
     * after the message and a newline; any non-blank code is appended there instead.
     */
    private void buildShareText(String code) {
        mShareText = "分享一款很给力的App,支持网页视频的极速解析下载，TV投屏，资源分享等！快来下载吧，下载地址(请用浏览器打开下载):\n" + (StringUtils.isBlank(code) ? "https://sj.qq.com/appdetail/com.vallanex.clouddownload" : code);
    }
}
