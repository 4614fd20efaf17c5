// Stands in for Google Play services' GoogleSignInOptions (play-services-auth is not on the class
// path): what a sign-in asks for. The account a test gives (GoogleSignInApi.setTestAccount) carries
// its fields already, so the stand-in keeps no scopes.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        /**
         * build() always gives an empty options object: the options passed to the Builder and the
         * email and profile requests are dropped, whereas the library keeps them.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
