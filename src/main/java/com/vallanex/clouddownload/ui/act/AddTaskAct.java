/*
 * Adds downloads from typed or pasted links. A single entry opens the in-app browser through
 * BrowAct.startBrow. Entries joined by %%% first go through the permission request in
 * PermissionsUtils.reqManagePermissions and PayHelper's isThrough check, and then each link is
 * analysed by its own WebVideoTool. The analysis callbacks update shared counters, and a
 * background thread reads them once a second to drive a progress dialog and the final summary. A
 * text watcher swaps the clear icon and the paste control depending on whether the box holds text.
 */
package com.vallanex.clouddownload.ui.act;

import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.hjq.permissions.OnPermissionCallback;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.base.BaseActivity;
import com.vallanex.clouddownload.ui.dialog.PressDialog;
import com.vallanex.clouddownload.utils.OSUtils;
import com.vallanex.clouddownload.utils.PayHelper;
import com.vallanex.clouddownload.utils.WebVideoTool;
import com.vallanex.download.model.Result;
import com.vallanex.download.tool.BaiduMTJUtils;
import com.vallanex.download.tool.NetWorkHelper;
import com.vallanex.download.tool.PermissionsUtils;
import com.vallanex.download.tool.SPUtils;
import com.vallanex.download.tool.ToastUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddTaskAct extends BaseActivity {

    /**
     * Input for one link or several joined by %%%; its text is read only when OK is pressed and
     * permission has been granted.
     */
    @BindView(R.id.ac_add_magnet_ed)
    EditText mEd;
    @BindView(R.id.ac_add_magnet_ok)
    Button   mOK;
    @BindView(R.id.ac_add_magnet_clear_iv)
    ImageView mClearIv;
    /**
     * Paste control, visible only while the input is empty; tapping it fills the box with the
     * value from SPUtils.paste().
     */
    @BindView(R.id.ac_add_magnet_zt_tx)
    TextView  mZTTv;

    /**
     * Hint labels under the input; the first two get their text in initView.
     */
    @BindView(R.id.ac_add_0_tv)
    TextView mBatchHintTv;
    @BindView(R.id.ac_add_1_tv)
    TextView mFormatHintTv;
    @BindView(R.id.ac_add_2_tv)
    TextView mSaveHintTv;


    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    public void initView() {
        setTitle("新增下载");

        // Html.fromHtml does not treat % as a format sign, so the user sees the separator %%%
        // exactly as written.
        mBatchHintTv.setText(Html.fromHtml("1.支持批量下载：输入<font color='#1DB1F5'>网页地址</font>或<font color='#1DB1F5'>下载链接</font>，" +
                "多个链接以%%%分隔开"));
        mFormatHintTv.setText(Html.fromHtml("2.支持m3u8、视频、音频、图片下载"));
    }

    @Override
    public void initListen() {
        setTitle("新增下载");

        OSUtils.showInput(mEd);
        //清除
        mClearIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEd.setText("");
            }
        });

        // Because the watcher is attached, text set by the paste control or the clear icon also
        // toggles the two controls.
        mEd.addTextChangedListener(textWatcher);

        mZTTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = SPUtils.paste();
                mEd.setText(url);
            }
        });

        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All the work happens inside onGranted; on denial nothing happens and the tap has
                // no effect.
                PermissionsUtils.reqManagePermissions(AddTaskAct.this, new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        String content = mEd.getText().toString().trim();
                        if (StringUtils.isBlank(content)) {
                            ToastUtil.showToast(AddTaskAct.this, "内容不能为空");
                            return;
                        } else if (!content.contains("%%%")) {
                            BrowAct.startBrow(AddTaskAct.this, content);
                            return;
                        }

                        // isThrough receives the whole content and the count 1, and the batch
                        // starts only from its callback.
                        PayHelper.getInstance().isThrough(
                                true,
                                AddTaskAct.this, "", content, 1, new NetWorkHelper.ICallBack() {
                                    @Override
                                    public void onCallBack(Result result) throws Exception {
                                        BaiduMTJUtils.add(AddTaskAct.this, "download_action", "AddTaskAct");

                                        // String.split drops trailing empty pieces, so "a%%%b%%%"
                                        // gives 2 links and total is 2; a leading separator still
                                        // yields an empty first link that is counted.
                                        String[] links = content.split("%%%");
                                        // The counters are one-element arrays so the anonymous
                                        // callbacks and the polling thread can change them while
                                        // the locals stay effectively final.
                                        float[] done = {0.0f};
                                        float total = links.length;

                                        PressDialog pressDialog = new PressDialog(AddTaskAct.this);
                                        // The dialog is cancelable, so the user can close it while
                                        // analysis goes on.
                                        pressDialog.setCancelable(true);
                                        pressDialog.show();

                                        int[] success = {0};
                                        for (String url : links) {
                                            // Only two message codes move the counters: one moves
                                            // done, which the poller compares with total, and the
                                            // other moves success, which is only reported.
                                            new WebVideoTool().getVideoUrl(url, new WebVideoTool.iCall() {
                                                @Override
                                                public void onCall(Message message) {
                                                    switch (message.what) {
                                                        // analysis finished
                                                        case WebVideoTool.END_WHAT: {
                                                            done[0] = done[0] + 1;
                                                            break;
                                                        }
                                                        // analysis succeeded
                                                        case WebVideoTool.VIDEO_WHAT: {
                                                            success[0] = success[0] + 1;
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }
                                            });
                                        }

                                        // Polling sleeps, so it runs on its own thread; every
                                        // dialog change is posted back with runOnUiThread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Polls until every link has finished, or until the screen is destroyed.
                                                while (!isDestroyed()) {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }

                                                    // done and total both count whole links, so they are
                                                    // equal once every link has reported END_WHAT; with
                                                    // 3 links the summary appears after the third.
                                                    if (done[0] == total) {
                                                        try {
                                                            AddTaskAct.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    pressDialog.dismiss();
                                                                    MessageDialog.show(AddTaskAct.this,
                                                                            "提示",
                                                                            String.format("任务新增完成\n" + "总共：%s条\n成功：%s条",
                                                                                    (int) total, success[0]));
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                        // Leaves the loop after posting the summary, so the
                                                        // summary is shown once.
                                                        break;
                                                    } else {
                                                        try {
                                                            AddTaskAct.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {


                                                                    // Percentage of finished links, truncated: 1 of 3
                                                                    // done gives 33, and 2 of 3 gives 66.
                                                                    int per = (int) (done[0] / total * 100);
                                                                    pressDialog.setProgress(per);

                                                                    // The text reports successes, not finished links, so
                                                                    // links that end without a video move the bar but
                                                                    // not this count.
                                                                    String progressText = String.format("总共：%s条\n成功：%s条", (int) total,
                                                                            success[0]);
                                                                    pressDialog.setText(progressText);
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }

                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                });
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {

                    }
                });
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Non-empty text shows the clear icon and hides the paste control; an empty box
            // reverses this.
            if (s == null) {
                return;
            }

            if (s.length() > 0) {
                mClearIv.setVisibility(View.VISIBLE);
                mZTTv.setVisibility(View.GONE);

            } else {
                mClearIv.setVisibility(View.GONE);
                mZTTv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int getContentId() {
        return R.layout.ac_add_m3u8;
    }

    @Override
    public void processLogic() {
    }
}
