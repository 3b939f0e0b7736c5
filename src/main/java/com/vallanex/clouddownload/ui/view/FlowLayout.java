package com.vallanex.clouddownload.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout is a collection of models arranged flexibly in the following ways:
 * 1,If the upper left to lower right is not enough, spreads the model to the next line and aligns them to the left.
 * 2,If the whole layout is placed horizontally, the model should be spaced 6dp apart from each other.
 * 3,If the layout is placed vertically, the model should be spaced 6dp apart from each other.
 */

public class FlowLayout  extends ViewGroup {

    /**
     * Spacing is 6dp converted to pixels and truncated, e.g. density 2.75 gives (int)16.5 = 16 px.
     */
    private final int hSpacing;
    private final int vSpacing;

    public FlowLayout(Context context) {
        this(context,null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        hSpacing=(int)(6*density);
        vSpacing=(int)(6*density);
    }

    /**
     * Layout the model with horizontal alignment.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // This is the wrap limit. If the spec size is 0, every child wider than 0 starts its own
        // line.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        int currentLineWidth = 0;
        int currentLineHeight = 0;
        int layoutMeasureHeight = 0;
        View view;
        // measure the models
        int i = 0;
        while (i <count ) {
            view = getChildAt(i);
            // GONE children take no space and add no spacing.
            if (view.getVisibility() == GONE) {
                i++;
                continue;
            }
            // measures the sub-layout to obtain the width and height needed for later layout
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            int childWidth = view.getMeasuredWidth();
            int childHeight = view.getMeasuredHeight();
            // the first model in each line has no spacing before it
            if (currentLineWidth == 0) {
                currentLineWidth = childWidth;
            } else {
                currentLineWidth = currentLineWidth + hSpacing + childWidth;
            }
// the width is more than limit, new line
            if (currentLineWidth > maxWidth) {
                // Closes the previous line. vSpacing is added only between lines, e.g. maxWidth
                // 100, hSpacing 16, widths 60 and 60: 60+16+60 = 136 > 100, so the second child
                // wraps.
                layoutMeasureHeight = layoutMeasureHeight + currentLineHeight + (layoutMeasureHeight == 0 ? 0 : vSpacing);
// current model start new line and record the width and height of current line
                currentLineWidth = childWidth;
                currentLineHeight = childHeight;
            } else {
                currentLineHeight = Math.max(currentLineHeight, childHeight);
            }
            i++;
        }
        // Adds the still-open last line. If there are no visible children, the height is just the
        // padding.
        layoutMeasureHeight = currentLineHeight > 0 ? layoutMeasureHeight + currentLineHeight + (layoutMeasureHeight == 0 ? 0 : vSpacing) : layoutMeasureHeight;
// consider the padding value of self
        layoutMeasureHeight = layoutMeasureHeight + getPaddingTop() + getPaddingBottom();
        // layout measured width
        int layoutMeasuredWidth = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            layoutMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            // When the width is not exact, the full available width is reported, not the widest
            // line.
            layoutMeasuredWidth = maxWidth + getPaddingLeft() + getPaddingRight();
        }
        // check the final heigh and width of this layout
        layoutMeasureHeight = resolveSize(layoutMeasureHeight, heightMeasureSpec);
        setMeasuredDimension(layoutMeasuredWidth, layoutMeasureHeight);
    }

    /**
     * layout logic
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Applies the same wrap rule as onMeasure, so the placed rows match the measured height.
        int parentWidth = r - l - getPaddingLeft() - getPaddingRight();
        int currentLeft = getPaddingLeft();
        int currentTop= getPaddingTop();
        int childWidth;
        int childHeight;
        int currentLineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            if (view.getVisibility() == GONE) {
                continue;
            }
            childWidth = view.getMeasuredWidth();
            childHeight = view.getMeasuredHeight();
            // currentLeft at the left padding means this child opens a line and gets no leading
            // spacing.
            boolean isLineStart = currentLeft == getPaddingLeft();
            int widthAfterConstraint = 0;
            if (isLineStart) {
                widthAfterConstraint = childWidth;
            } else {
                // Width of the current line including spacing and this child, measured from the
                // padding edge.
                widthAfterConstraint = currentLeft + hSpacing + childWidth - getPaddingLeft();
            }
// change line
            // The first child opens the first line even when it is wider than the layout.
            if (!isLineStart && widthAfterConstraint > parentWidth) {
                isLineStart = true;
                currentLeft = getPaddingLeft();
                // The next line starts below the tallest child of the previous line plus vSpacing.
                currentTop=currentTop + currentLineHeight + vSpacing;
                currentLineHeight = 0;
            }
// set the location of model
            if (!isLineStart) {
                currentLeft = currentLeft + hSpacing;
            }
            view.layout(currentLeft, currentTop, currentLeft + childWidth, currentTop + childHeight);
            currentLeft = currentLeft + childWidth;
            currentLineHeight = Math.max(currentLineHeight, childHeight);
        }
    }
}
