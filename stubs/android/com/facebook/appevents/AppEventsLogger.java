// Stands in for the Facebook SDK's AppEventsLogger (the Facebook SDK is not on the class path):
// app events go to Facebook's analytics, which can't be had here, so activation records nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
