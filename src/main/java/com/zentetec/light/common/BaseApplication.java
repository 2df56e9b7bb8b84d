package com.zentetec.light.common;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context, set in onCreate, for code that has no context of its own.
 */
public class BaseApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
