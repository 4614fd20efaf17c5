// Stands in for Google Play services' GoogleApiClient (play-services-base is not on the class
// path): the handle the Google sign-in calls take. Play services can't be had here, so it connects
// to nothing; the sign-in stand-in (Auth.GoogleSignInApi) answers on its own.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context context;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
