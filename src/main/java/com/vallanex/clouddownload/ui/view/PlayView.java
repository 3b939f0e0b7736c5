/*
 * Custom view that draws either two bars or a triangle, centred in its padded area, based on a
 * single checked flag. performClick flips the flag before the normal click handling, so an
 * OnClickListener reads the new state through isChecked. setChecked redraws only when the value
 * actually changes.
 */
package com.vallanex.clouddownload.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.vallanex.clouddownload.R;
import com.vallanex.clouddownload.utils.ThemeUtils;

/**
 * 播放/暂停 按钮：选中表示下载中（画暂停键），未选中表示已暂停（画播放键）。
 * 点击时先切换状态，再回调 OnClickListener。
 */
public class PlayView extends View {
    private boolean mChecked;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused and reset on each draw so onDraw does not allocate.
     */
    private final Path mPath = new Path();

    public PlayView(Context context) {
        this(context, null);
    }

    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ThemeUtils.color(context, R.attr.colorBrand, Color.rgb(29, 177, 245)));
        // Clickable so that taps reach performClick even with no listener attached.
        setClickable(true);
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            invalidate();
        }
    }

    @Override
    public boolean performClick() {
        setChecked(!mChecked);
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The icon takes 60 percent of the shorter side. A 100 by 80 content area gives a 48 px
        // square, offset 26 px from the left padding and 16 px from the top padding.
        float size = Math.min(w, h) * 0.6f;
        float left = getPaddingLeft() + (w - size) / 2;
        float top = getPaddingTop() + (h - size) / 2;
        if (mChecked) {
            // Each bar is a third of the square, and the middle third is the gap: a 48 px square
            // gives 16 px bars with a 16 px gap.
            float bar = size / 3;
            canvas.drawRect(left, top, left + bar, top + size, mPaint);
            canvas.drawRect(left + size - bar, top, left + size, top + size, mPaint);
        } else {
            mPath.reset();
            // The triangle points right, from the square's two left corners to the middle of its
            // right edge.
            mPath.moveTo(left, top);
            mPath.lineTo(left + size, top + size / 2);
            mPath.lineTo(left, top + size);
            mPath.close();
            canvas.drawPath(mPath, mPaint);
        }
    }
}
