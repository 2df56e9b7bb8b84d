/*
 * getItemOffsets reserves one pixel below each item and onDraw paints the line into that gap, so
 * items never overlap the dividers. onDraw runs beneath the items and draws one line for every
 * child currently laid out.
 */
package com.zentetec.light.common.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A one-pixel line of the given colour below each item of a vertical list, inset by the left and
 * right paddings.
 */
public class LinearItemDivider extends RecyclerView.ItemDecoration {

    private static final int DIVIDER_HEIGHT = 1;

    private final Paint mPaint = new Paint();
    private int mDividerPaddingLeft = 0;
    private int mDividerPaddingRight = 0;

    public LinearItemDivider(int color) {
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setDividerPaddingLeft(int paddingLeft) {
        mDividerPaddingLeft = paddingLeft;
    }

    public void setDividerPaddingRight(int paddingRight) {
        mDividerPaddingRight = paddingRight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, DIVIDER_HEIGHT);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft() + mDividerPaddingLeft;
        // For example, a 1080 px wide list with no padding and both divider paddings set to 16
        // draws from x 16 to x 1064.
        int right = parent.getWidth() - parent.getPaddingRight() - mDividerPaddingRight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bottom margin and the current translation are added so the line sits right under
            // the item and follows it while it animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + DIVIDER_HEIGHT, mPaint);
        }
    }
}
