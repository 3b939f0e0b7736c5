/*
 * Shows a dialog with a message, a text input and two buttons, configured through setters. The
 * setters must all be called before show(), because onCreate reads the fields once in initView and
 * later setter calls do not touch the views. listen then wires the buttons: the yes button hands
 * the trimmed input to the IInputCall, the no button runs the optional no listener, and both close
 * the dialog only while bDm is true.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.vallanex.clouddownload.R;
import com.vallanex.download.ui.CommonDialog;

import org.apache.commons.lang3.StringUtils;

/**
 * 带输入框的公共提示
 */
public class InputDialog extends Dialog {

    private TextView mMessageTv;
    private EditText ed;
    // 该变量控制点击按钮后是否关闭弹窗
    private boolean bDm = true;
    private String mMessage;
    private CommonDialog.ICommonListen mICommonNoListen;
    private IInputCall mICommonListen;
    private TextView mNoTv;
    private TextView mYesTv;
    //右侧按钮文字信息
    private String mRightStr;
    //左侧按钮文字信息
    private String mLeftStr;
    //是否内容居中
    private boolean bMesCenter;
    //是否左对齐
    private boolean bMesLeft;
    //左侧文字颜色
    private String mLeftColor;

    /**
     * Passing false keeps the dialog open after either button, so the caller can check the input
     * and dismiss the dialog itself.
     */
    public void setbDm(boolean bDm) {
        this.bDm = bDm;
    }

    /**
     * Expects a string that Color.parseColor accepts, such as "#FF0000". A string it cannot parse
     * makes initView throw IllegalArgumentException when the dialog is created.
     */
    public void setmLeftColor(String mLeftColor) {
        this.mLeftColor = mLeftColor;
    }

    public InputDialog(Context context) {
        super(context, R.style.loadingDialogStyle);

    }

    public void setbMesCenter(boolean bMesCenter) {
        this.bMesCenter = bMesCenter;
    }

    public void setbMesLeft(boolean bMesLeft) {
        this.bMesLeft = bMesLeft;
    }

    public String getmLeftStr() {
        return mLeftStr;
    }

    public void setmLeftStr(String mLeftStr) {
        this.mLeftStr = mLeftStr;
    }

    public String getmRightStr() {
        return mRightStr;
    }

    public void setmRightStr(String mRightStr) {
        this.mRightStr = mRightStr;
    }

    /**
     * 右侧按钮回调
     */
    public void setmICommonNoListen(CommonDialog.ICommonListen mICommonNoListen) {
        this.mICommonNoListen = mICommonNoListen;
    }

    public void setmICommonListen(IInputCall mICommonListen) {
        this.mICommonListen = mICommonListen;
    }

    public void setmMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        initView();
        listen();
    }

    private void initView() {
        mMessageTv = findViewById(R.id.dialog_common_tv);
        mYesTv = findViewById(R.id.dialog_common_yes_tv);
        mNoTv = findViewById(R.id.dialog_common_no_tv);
        ed = findViewById(R.id.dialog_ed);
        mMessageTv.setText(mMessage);
        // Gravity changes only when bMesCenter is set, and then bMesLeft picks LEFT over CENTER.
        // Without bMesCenter the layout's own gravity stays.
        if (bMesCenter) {
            if (bMesLeft) {
                mMessageTv.setGravity(Gravity.LEFT);
            } else {
                mMessageTv.setGravity(Gravity.CENTER);
            }
        } else {
            mMessageTv.setText(mMessageTv.getText());
        }
        // A null, empty or whitespace-only label such as "  " fails isNotBlank, so the layout's
        // own text stays. The left text labels the yes button and the right text labels the no
        // button.
        if (StringUtils.isNotBlank(mLeftStr)) {
            mYesTv.setText(mLeftStr);
        }
        if (StringUtils.isNotBlank(mRightStr)) {
            mNoTv.setText(mRightStr);
        }
        if (StringUtils.isNotBlank(mLeftColor)) {
            mYesTv.setTextColor(Color.parseColor(mLeftColor));
        }
    }

    private void listen() {
        // The no listener is optional and is skipped when null.
        mNoTv.setOnClickListener(v -> {
            if (mICommonNoListen != null) {
                mICommonNoListen.onClick();
            }
            if (bDm) {
                dismiss();
            }
        });
        mYesTv.setOnClickListener(view -> {
            // Surrounding spaces are trimmed before the callback, so an input of "  abc " arrives
            // as "abc" and an all-space input arrives as an empty string.
            mICommonListen.onClick(ed.getText().toString().trim());
            if (bDm) {
                dismiss();
            }
        });

    }

    public interface ICommonListen {
        public void onClick();
    }

    public interface IInputCall {
        public void onClick(String value);
    }
}
