// Stands in for the Facebook SDK's FacebookSdk (the Facebook SDK is not on the class path): reads
// the app id from the manifest meta-data com.facebook.sdk.ApplicationId, as the SDK does, and
// refuses to start without it.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static String applicationId;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Object id = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            id = info.metaData == null ? null : info.metaData.get(APPLICATION_ID_PROPERTY);
        } catch (PackageManager.NameNotFoundException e) {
            // no manifest entry to read
        }
        if (!(id instanceof String) || ((String) id).isEmpty()) {
            throw new FacebookException("A Facebook app id must be set in AndroidManifest.xml: meta-data "
                    + APPLICATION_ID_PROPERTY + " = @string/facebook_app_id");
        }
        applicationId = (String) id;
    }

    public static synchronized boolean isInitialized() {
        return applicationId != null;
    }

    public static synchronized String getApplicationId() {
        return applicationId;
    }
}
