// Stands in for the Facebook SDK's GraphRequest (the Facebook SDK is not on the class path): the
// `/me` request only, answered without a network from the token's profile. As the Graph API does,
// it returns only the fields asked for ("fields" parameter; id and name when none), and email only
// with the email permission. executeAsync answers on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = new GraphResponse(me());
            callback.onCompleted(response.getJSONObject(), response);
        });
    }

    private JSONObject me() {
        // With no token, the SDK's response carries an error; here the callback gets a null object
        // and a response without one.
        if (accessToken == null || accessToken.profile == null) {
            return null;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                boolean allowed = !field.equals("email") || accessToken.getPermissions().contains("email");
                if (allowed && accessToken.profile.has(field)) {
                    me.put(field, accessToken.profile.get(field));
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return me;
    }
}
