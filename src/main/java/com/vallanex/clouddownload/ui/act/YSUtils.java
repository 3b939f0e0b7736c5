/*
 * Gates features behind privacy-policy consent and lets the user withdraw that consent, using
 * confirmation dialogs. Both methods cast the given Context to AppCompatActivity, so they must be
 * called with such an activity. Withdrawing wipes the "initData" preferences and relaunches
 * SplashActivity in a fresh task. checkPri runs its Runnable only once CommonUtils reports
 * consent.
 */
package com.vallanex.clouddownload.ui.act;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.dialog.interfaces.OnDialogButtonClickListener;
import com.kongzue.dialog.util.BaseDialog;
import com.kongzue.dialog.v3.MessageDialog;
import com.vallanex.clouddownload.utils.CommonUtils;

public class YSUtils {
    /**
     * 撤回隐私政策
     */
    public static void revokePolicy(Context context) {
        MessageDialog.show((AppCompatActivity) context, "温馨提示"
                , "您已同意隐私政策，是否撤回？" +
                        "撤回后将清空您的数据以及授权状态，使应用回到初始状态。"
                , "撤回", "继续使用").setOnOkButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public boolean onClick(BaseDialog baseDialog, View v) {
                SharedPreferences sp = context.getSharedPreferences("initData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // 清除所有数据
                editor.clear();
                // apply writes to disk asynchronously, but the in-memory preferences are already
                // empty when the splash screen starts below.
                editor.apply();

                try {
                    Intent intent = new Intent(context, SplashActivity.class);
                    // NEW_TASK together with CLEAR_TASK discards every activity in the current
                    // task, so Back cannot return to screens opened under the withdrawn consent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
    }

    /**
     * 检验在隐私政策里权限行为之前的判断
     */
    public static void checkPri(Context context,Runnable run) {
        // When consent is missing, the Runnable is dropped, not queued, so the user has to start
        // the action again after agreeing on the splash screen.
        if (!CommonUtils.isPri()) {
            MessageDialog.show((AppCompatActivity) context, "温馨提示"
                    , "您尚未同意隐私政策，请您同意隐私政策后使用应用主体功能"
                    , "确认", "取消").setOnOkButtonClickListener(new OnDialogButtonClickListener() {
                @Override
                public boolean onClick(BaseDialog baseDialog, View v) {
                    context.startActivity(new Intent(context, SplashActivity.class));
                    return false;
                }
            });
        } else {
            // Runs synchronously on the caller's thread.
            run.run();
        }
    }
}
