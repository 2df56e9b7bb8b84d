/*
 * Animates a view's layout width toward a target pixel value by rewriting its layout params on
 * every frame; the start width is read once in the constructor, so a view not yet laid out starts
 * from 0.
 */
package com.LANROBEX.PlayStore.ModernForms.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeWidthAnimation extends Animation
{
    private View mView;
    private int mWidth;
    private int mStartWidth;

    public ResizeWidthAnimation(View v, int width)
    {
        mView = v;
        mWidth = width;
        mStartWidth = v.getWidth();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend, e.g. start 100, target 300 and time 0.25 give 100 + (int)(200 * 0.25) =
        // 150.
        int newWidth = mStartWidth + (int)(((float)(mWidth - mStartWidth))*interpolatedTime);
        mView.getLayoutParams().width = newWidth;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
