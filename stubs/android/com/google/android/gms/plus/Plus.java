// Stands in for Google Play services' Plus (play-services-plus is not served): the Google+ API
// that a GoogleApiClient may be built with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api<Void> API = new Api<>("Plus.API");

    private Plus() {
    }
}
