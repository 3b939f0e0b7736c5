/*
 * BaseQuickAdapter for a grid of ImageBean items. Each cell loads the bean's URL with Glide and
 * mirrors the bean's checked flag in a checkbox. Ticking the box writes back into the same bean,
 * so the selection lives in the beans of the data list.
 */
package com.vallanex.clouddownload.ui.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.model.ImageBean;

import java.util.List;

/**
 * 网页图片网格，每张图可勾选（勾选的图片才会下载）
 */
public class PictureAdapter extends BaseQuickAdapter<ImageBean, BaseViewHolder> {

    public PictureAdapter(List<ImageBean> data) {
        // The layout id tells BaseQuickAdapter which cell layout to inflate for each item.
        super(R.layout.item_picture, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ImageBean item) {
        ImageView imageView = helper.getView(R.id.item_picture_iv);
        Glide.with(mContext).load(item.getUrl()).into(imageView);
        CheckBox checkBox = helper.getView(R.id.item_picture_ck);
        // The holder is recycled: drop the old item's listener before showing this item's state.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.isChecked());
        // Attached only after setChecked, so showing the stored state is not written back as a
        // user change.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> item.setChecked(isChecked));
    }
}
