/*
 * Gives every item in a list the same inset on all four sides.
 */
package com.vallanex.clouddownload.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.vallanex.clouddownload.utils.DensityUtil;

/**
 * 网格列表的间距
 */
public class MyItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Converted from 4 dp once. Two neighbouring items end up 8 dp apart because each adds its own
     * inset.
     */
    private final int space = DensityUtil.dp2px(4);

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
