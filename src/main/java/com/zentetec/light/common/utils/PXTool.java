/*
 * Converts by multiplying or dividing by the display density, adding 0.5 before truncating so
 * positive values round to the nearest whole number.
 */
package com.zentetec.light.common.utils;

import android.content.Context;

/**
 * Unit conversions with the display metrics of the given context.
 */
public class PXTool {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // For example, 3.3 dp at density 1.5 gives 4.95 + 0.5, so 5 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
