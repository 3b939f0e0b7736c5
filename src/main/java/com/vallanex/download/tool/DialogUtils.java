/*
 * Thin factories over LoadDialog and CommonDialog. The getCommonDialog overloads only build the
 * dialog, the shorter one passing a null left color, while getCommonDialogs also shows it.
 * Arguments go to the CommonDialog constructor in the same order.
 */
package com.vallanex.download.tool;

import android.content.Context;

import com.vallanex.download.ui.CommonDialog;
import com.vallanex.download.ui.LoadDialog;

public class DialogUtils {

    public static LoadDialog getLoadDialog(Context context, String text) {
        return new LoadDialog(context, text);
    }

    /**
     * 左按钮执行 leftListen，右按钮执行 rightListen，调用方自己 show
     */
    public static CommonDialog getCommonDialog(Context context, String leftColor, boolean mesCenter, boolean mesTop, String message,
                                               String leftStr, String rightStr, CommonDialog.ICommonListen leftListen,
                                               CommonDialog.ICommonListen rightListen) {
        return new CommonDialog(context, leftColor, mesCenter, mesTop, message, leftStr, rightStr, leftListen, rightListen);
    }

    public static CommonDialog getCommonDialog(Context context, boolean mesCenter, boolean mesTop, String message, String leftStr,
                                               String rightStr, CommonDialog.ICommonListen leftListen, CommonDialog.ICommonListen rightListen) {
        // leftColor is passed as null; what null means is up to the CommonDialog constructor.
        return getCommonDialog(context, null, mesCenter, mesTop, message, leftStr, rightStr, leftListen, rightListen);
    }

    /**
     * 确认弹窗，直接显示；左按钮执行 okListen，右按钮只关闭
     */
    public static CommonDialog getCommonDialogs(Context context, boolean mesCenter, boolean mesTop, String message, String okStr,
                                                String cancelStr, CommonDialog.ICommonListen okListen) {
        // The cancel button gets a null listener, and the dialog is shown before it is returned.
        CommonDialog dialog = getCommonDialog(context, null, mesCenter, mesTop, message, okStr, cancelStr, okListen, null);
        dialog.show();
        return dialog;
    }
}
