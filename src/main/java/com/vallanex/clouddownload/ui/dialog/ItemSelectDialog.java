/*
 * Dialog that builds one text row for each string in mItems and hands the tapped string to an
 * INetCallBack. Rows are inflated into the dialog's LinearLayout in list order during onCreate. A
 * cancel row only dismisses. Only the callback's onResponse is used here.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallanex.clouddownload.R;
import com.vallanex.download.tool.NetWorkHelper;

import java.util.List;

/**
 * 选项列表，点击一项把该项文字回调给调用方并关闭
 */
public class ItemSelectDialog extends Dialog {
    /**
     * Read in onCreate and must not be null. An empty list leaves only the cancel row.
     */
    private final List<String> mItems;
    private final NetWorkHelper.INetCallBack mCallBack;

    public ItemSelectDialog(Context context, List<String> items, NetWorkHelper.INetCallBack callBack) {
        super(context, R.style.loadingDialogStyle);
        this.mItems = items;
        this.mCallBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_item_select);
        LinearLayout itemLin = findViewById(R.id.dialog_item_select_lin);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (String item : mItems) {
            // Inflated against the container for layout params but not attached; addView below
            // adds it in list order.
            TextView itemTv = (TextView) inflater.inflate(R.layout.item_select, itemLin, false);
            itemTv.setText(item);
            itemTv.setOnClickListener(v -> {
                // Dismissed first, so the dialog closes even if the callback throws.
                dismiss();
                try {
                    mCallBack.onResponse(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            itemLin.addView(itemTv);
        }
        findViewById(R.id.dialog_item_select_cancel_tv).setOnClickListener(v -> dismiss());
    }
}
