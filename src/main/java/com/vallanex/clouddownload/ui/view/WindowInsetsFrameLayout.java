/*
 * A FrameLayout that gives each child its own copy of the window insets, reports the insets back
 * unconsumed, and asks for insets again whenever a child is added.
 */
package com.vallanex.clouddownload.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * 把窗口 insets 分发给每一个子 View（FrameLayout 默认只给到第一个消费它的子 View）
 */
public class WindowInsetsFrameLayout extends FrameLayout {

    public WindowInsetsFrameLayout(Context context) {
        super(context);
    }

    public WindowInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        for (int i = 0; i < getChildCount(); i++) {
            // A fresh copy for each child, so one child consuming insets does not change what the
            // next child receives.
            getChildAt(i).dispatchApplyWindowInsets(new WindowInsets(insets));
        }
        // Returned as received, so the parent sees them unconsumed.
        return insets;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // 后加入的 Fragment 也要拿到 insets
        requestApplyInsets();
    }
}
