/*
 * Gives an input field focus and asks the input method service to show the soft keyboard for it.
 */
package com.vallanex.clouddownload.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class OSUtils {

    /** 让输入框获得焦点并弹出软键盘 */
    public static void showInput(EditText editText) {
        // Making the view focusable first lets requestFocus succeed even when the layout made it
        // unfocusable.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
