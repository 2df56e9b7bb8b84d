/*
 * Screen-class checks and app metadata. isTablet combines a model blacklist with the configured
 * screen size class, the logo helper narrows a view for tablet layouts, and the version lookup
 * reads the installed package info.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;
import com.zentetec.light.common.utils.LogUtil;

public class AppUtils {

    public static boolean isTablet() {
        // A blacklisted model never counts as a tablet, whatever its screen size.
        boolean result = isNotLargePhone();

        // screen size class must be at least SCREENLAYOUT_SIZE_LARGE
        if (result)
            result = (MyApplication.getContext().getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        return result;
    }

    public static boolean isNotLargePhone() {
        boolean result = true;

        String model = Build.MODEL, brand = Build.BRAND;
        LogUtil.d("model =" + model + ",brand=" + brand +
                ",Product =" + PhoneInfoUtils.INSTANCE.getDeviceProduct() +
                ", device=" + PhoneInfoUtils.INSTANCE.getDeviceDevice() +
                ",DeviceBoard =" + PhoneInfoUtils.INSTANCE.getDeviceBoard());

        // The length check guards the substring call, so a model shorter than five characters
        // skips this test instead of throwing.
        if (model.length() >= 5 && "Pixel".equalsIgnoreCase(model.substring(0, 5)) &&
                "google".equalsIgnoreCase(brand))
            result = false;

        // This test runs only if the first one left the result true; either match makes the device
        // count as a phone.
        if (result)
            if (model.contains("Surface Duo")) //双屏手机（2个一样大小的长方形），虽然screenLayout大于SCREENLAYOUT_SIZE_LARGE，但人眼看着像是手机一样，故当手机处理。
                result = false;

        return result;
    }

    public static void setIvLogoForTablet(ImageView view) {
        // Views without constraint-layout params are left unchanged; 0.66 sets the view to two
        // thirds of its constrained width.
        if (view != null && view.getLayoutParams() instanceof ConstraintLayout.LayoutParams) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            layoutParams.matchConstraintPercentWidth = 0.66f;
            view.setLayoutParams(layoutParams);
        }
    }

    public static String getAppVersionName() {
        // The name stays empty when the package lookup fails, so callers never see the exception.
        String versionName = "";
        try {
            PackageInfo packageInfo = MyApplication.getContext().getPackageManager()
                    .getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
