/*
 * Animates a view's layout height toward a target pixel value by rewriting its layout params on
 * every frame; the start height is read once in the constructor, so a view not yet laid out starts
 * from 0.
 */
package com.LANROBEX.PlayStore.ModernForms.Animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeHeightAnimation extends Animation
{
    private View mView;
    private int mWidth;
    private int mStartWidth;

    public ResizeHeightAnimation(View v, int width)
    {
        mView = v;
        mWidth = width;
        mStartWidth = v.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear blend from start to target, e.g. start 200, target 500 and time 0.5 give 200 +
        // (int)(300 * 0.5) = 350.
        int newHeight = mStartWidth + (int)(((float)(mWidth - mStartWidth))*interpolatedTime);
        mView.getLayoutParams().height = newHeight;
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
