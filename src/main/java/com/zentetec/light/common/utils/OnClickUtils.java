package com.zentetec.light.common.utils;

/**
 * Tells a repeated tap from a new one: a click within 600 ms of the previous click is fast.
 */
public class OnClickUtils {

    private static final long MIN_CLICK_INTERVAL = 600;

    private static long lastClickTime = 0;

    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean isFast = now - lastClickTime < MIN_CLICK_INTERVAL;
        lastClickTime = now;
        return isFast;
    }
}
