/*
 * Text tab fragment driven by VmMessageEvent messages that arrive on the main thread. It shows one
 * of three states: the text block, an empty hint or a loading layout. set_son_video, video_destroy
 * and video_NULL each choose among them. A copy button puts the shown text on the clipboard. It
 * registers with EventBus in initData and unregisters in onDestroy.
 */
package com.vallanex.clouddownload.ui.fg;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ObjectUtils;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.common.VmMessageEvent;
import com.vallanex.clouddownload.ui.base.BaseFragment;
import com.vallanex.download.tool.ToastUtil;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 去水印页的"文案"页：显示 set_son_video 带来的文案（VmMessageEvent.attrs），可复制。
 */
public class SonTextFragment extends BaseFragment {
    LinearLayout acSearchLoadLin;
    LinearLayout fgDownloadHintLin;
    LinearLayout textContent;
    TextView tvText;
    Button btnCopyText;

    @Override
    protected int getContentId() {
        return R.layout.fragment_son_text;
    }

    /**
     * Plain factory with no arguments. All content arrives later by event.
     */
    public static SonTextFragment getInstance() {
        return new SonTextFragment();
    }

    @Override
    public void initView() {
        acSearchLoadLin = getViewById(R.id.acSearchLoadLin);
        fgDownloadHintLin = getViewById(R.id.fg_download_hint_lin);
        textContent = getViewById(R.id.textContent);
        tvText = getViewById(R.id.tvText);
        btnCopyText = getViewById(R.id.btnCopy);
    }

    @Override
    public void initListen() {
        btnCopyText.setOnClickListener(v -> {
            // Copies whatever text is shown, which is an empty string if nothing has arrived yet.
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("Label", tvText.getText().toString()));
            ToastUtil.showToast(getContext(), "复制成功");
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
    }

    @Override
    public void processLogic() throws Exception {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(VmMessageEvent messageEvent) {
        String message = messageEvent.getMessage();
        // ObjectUtils.equals accepts a null message, which simply matches no branch.
        if (ObjectUtils.equals(message, "set_son_video")) {
            String text = messageEvent.getAttrs();
            // Blank text, such as null or only spaces, counts as no text. In that case the hint is
            // shown instead of an empty block.
            boolean hasText = StringUtils.isNotBlank(text);
            tvText.setText(hasText ? text : "");
            textContent.setVisibility(hasText ? View.VISIBLE : View.GONE);
            fgDownloadHintLin.setVisibility(hasText ? View.GONE : View.VISIBLE);
            // Loading is hidden in both cases because a result has arrived.
            acSearchLoadLin.setVisibility(View.GONE);
        } else if (ObjectUtils.equals(message, "video_destroy")) {
            // Resets to the loading state. Clearing the text here is what lets a later video_NULL
            // show the hint.
            tvText.setText("");
            textContent.setVisibility(View.GONE);
            fgDownloadHintLin.setVisibility(View.GONE);
            acSearchLoadLin.setVisibility(View.VISIBLE);
        } else if (ObjectUtils.equals(message, "video_NULL")) {
            // Shows the hint only when no text is on screen. So a video_NULL after a set_son_video
            // that carried text keeps that text visible, while after video_destroy it replaces
            // loading with the hint.
            if (tvText.getText().length() == 0) {
                fgDownloadHintLin.setVisibility(View.VISIBLE);
                acSearchLoadLin.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
