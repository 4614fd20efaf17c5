// Stands in for the Facebook SDK's AccessToken (the Facebook SDK is not on the class path): the
// signed-in user's token. In the stand-in it also carries the profile that the Graph API answers
// for it (set by LoginManager from the test login).
package com.facebook;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    final JSONObject profile;

    public AccessToken(String token, String applicationId, String userId, Collection<String> permissions,
                       JSONObject profile) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.profile = profile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only a static field here, unlike the SDK, which also saves the token for later app launches.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() { return token; }
    public String getApplicationId() { return applicationId; }
    public String getUserId() { return userId; }
    public Set<String> getPermissions() { return permissions; }
}
