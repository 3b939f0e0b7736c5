/*
 * A RecyclerView whose measured height is capped at mMaxHeight, which is read once from
 * android:maxHeight in the constructor. onMeasure rewrites the height spec to AT_MOST the cap
 * whenever the parent gives no limit or a larger one, and then measures normally.
 */
package com.vallanex.clouddownload.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 高度不超过 android:maxHeight（未设置时为屏幕高度的一半）的 RecyclerView
 */
public class MaxHeightRecyclerView extends RecyclerView {
    private int mMaxHeight;

    public MaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.maxHeight});
        // Defaults to half the screen height in pixels, so a 2400 px screen gives 1200. A
        // maxHeight dimension in XML overrides the default.
        mMaxHeight = a.getDimensionPixelSize(0, context.getResources().getDisplayMetrics().heightPixels / 2);
        // The TypedArray goes back to the pool once the value is read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // With a cap of 1200, an EXACTLY 1500 spec becomes AT_MOST 1200, so a short list can still
        // wrap its content. An AT_MOST 800 spec is kept as it is.
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(heightSpec) > mMaxHeight) {
            heightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
