// Stand-in for the Facebook SDK's AppEventsLogger (app analytics, a remote service: nothing is sent).
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
