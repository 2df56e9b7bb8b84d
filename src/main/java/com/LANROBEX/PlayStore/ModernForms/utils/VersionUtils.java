/*
 * Decides whether a store version is newer than the running app version by comparing three
 * dot-separated numeric parts in order. Both values are logged locally and to the cloud log before
 * any check.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.text.TextUtils;

import com.zentetec.light.common.utils.LogUtil;

public class VersionUtils {

    /**
     * 判断是否谷歌版本大于当前版本，是否升级
     */
    public static final boolean isGoogleVerLarge(String currentVer, String googleVer) {
        LogUtil.d("current app version：" + currentVer + ", googleVer:" + googleVer);
        MyToCloudLogManager.saveLogForCloud(System.currentTimeMillis(), "Google Play Version check", "current app version：" + currentVer + ", googleVer:" + googleVer);
        // An empty or null version on either side means no update.
        if (TextUtils.isEmpty(currentVer) || TextUtils.isEmpty(googleVer)) {
            return false;
        }
        String[] currentVerSplit = currentVer.split("\\.");
        String[] googleVerSplit = googleVer.split("\\.");
        return checkVerThreeSplit(currentVerSplit, googleVerSplit);
    }

    // the third part is compared by its first two characters at most
    private static boolean checkVerThreeSplit(String[] currentVerSplit, String[] googleVerSplit) {
        // Each side needs at least three numeric parts. Fewer parts or non-digits make parsing
        // throw.
        int currentVerFirst = Integer.parseInt(currentVerSplit[0]);
        int currentVerSecond = Integer.parseInt(currentVerSplit[1]);
        int currentVerThird = Integer.parseInt(currentVerSplit[2].substring(0, Math.min(2, currentVerSplit[2].length())));
        int googleVerFirst = Integer.parseInt(googleVerSplit[0]);
        int googleVerSecond = Integer.parseInt(googleVerSplit[1]);
        int googleVerThird = Integer.parseInt(googleVerSplit[2].substring(0, Math.min(2, googleVerSplit[2].length())));
        // Parts are compared major first, and equal versions give false. For example, 1.2.345
        // against 1.2.36 compares 34 with 36, so the result is true.
        if (googleVerFirst > currentVerFirst) {
            return true;
        } else if (googleVerFirst == currentVerFirst && googleVerSecond > currentVerSecond) {
            return true;
        } else if (googleVerFirst == currentVerFirst && googleVerSecond == currentVerSecond && googleVerThird > currentVerThird) {
            return true;
        }
        return false;
    }

}
