/*
 * Sets up process-wide services once the application starts, after BaseApplication's own onCreate.
 * In order, it enables Crashlytics collection, starts the Facebook SDK and app event logging,
 * initialises Realm, the Volley manager and cloud logging, installs an RxJava error handler, and
 * initialises the user manager's mobile client.
 */
package com.LANROBEX.PlayStore.ModernForms;

import android.text.TextUtils;
import android.util.Log;

import com.LANROBEX.PlayStore.ModernForms.manager.WacUserManager;
import com.LANROBEX.PlayStore.ModernForms.utils.MyToCloudLogManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zentetec.light.common.BaseApplication;
import com.zentetec.light.common.manager.VolleyManager;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.realm.Realm;

public class MyApplication extends BaseApplication {


    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        Realm.init(this);
        VolleyManager.getInstance().init(this);
        MyToCloudLogManager.init(this);
        // RxJava 2 sends errors it cannot deliver to a subscriber to the global handler, which by
        // default crashes the app. This handler only logs non-empty messages at debug level and
        // drops the rest.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                if(throwable != null && !TextUtils.isEmpty(throwable.getMessage())) {
                    Log.d("", "accept: " + throwable.getMessage());
                }
            }
        });
        WacUserManager.getInstance().initMobileClient(getContext());
    }
}
