/*
 * Hint dialog with an OK button and an optional button that leads to ImgListAct with the sniffed
 * image URLs. The list is kept from the constructor and read in onCreate. Its size at that moment
 * decides the label and whether the button appears.
 */
package com.vallanex.clouddownload.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.ui.act.ImgListAct;

import java.util.List;

/**
 * 网页中未检测到视频时的提示；网页里嗅探到图片时可以去下载图片
 */
public class BrowHintDialog extends Dialog {
    /**
     * May be null. Null and empty are treated alike.
     */
    private final List<String> mImageList;

    public BrowHintDialog(Context context, List<String> imageList) {
        super(context, R.style.loadingDialogStyle);
        this.mImageList = imageList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_brow_hint);
        TextView imgTv = findViewById(R.id.dialog_brow_hint_img_tv);
        TextView okTv = findViewById(R.id.dialog_brow_hint_ok_tv);
        // The image button stays hidden (as the layout has it) when no images were sniffed.
        if (mImageList != null && mImageList.size() != 0) {
            // The label embeds the count: three images give 下载网页中的3张图片.
            imgTv.setText("下载网页中的" + mImageList.size() + "张图片");
            imgTv.setVisibility(View.VISIBLE);
            imgTv.setOnClickListener(v -> {
                // Dismissed before ImgListAct starts, so the dialog is gone when the user comes
                // back.
                dismiss();
                ImgListAct.startAct(getContext(), mImageList);
            });
        }
        // Either button closes the dialog. OK does nothing more.
        okTv.setOnClickListener(v -> dismiss());
    }
}
