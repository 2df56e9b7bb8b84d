// Stand-in for the Facebook SDK's FacebookSdk (Facebook Login is a sign-in service; nothing to start here).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
