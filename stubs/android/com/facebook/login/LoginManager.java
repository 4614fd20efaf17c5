// Stands in for the Facebook SDK's LoginManager (the Facebook SDK is not on the class path). There
// is no Facebook here: nobody is signed in unless a test's own call setTestLogin(...) gives the
// user that the login screen would return. logInWithReadPermissions starts the login screen for a
// result (request code 64206); the result goes through the CallbackManager to the registered
// callback: RESULT_OK with data and a test user gives onSuccess with a new current AccessToken
// (whose `/me` is that user), anything else onCancel. logOut drops the token and the test user.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;
    private static JSONObject testUser;

    private ArrayList<String> permissions = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the Facebook user the next login returns (cleared by logOut). */
    public static synchronized void setTestLogin(String id, String firstName, String lastName, String email,
                                                 String pictureUrl) {
        try {
            testUser = new JSONObject().put("id", id).put("first_name", firstName).put("last_name", lastName)
                    .put("name", firstName + " " + lastName).put("email", email)
                    .put("picture", new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Accepts any permission, unlike the SDK, which throws FacebookException when a publish or
     * manage permission is passed for read.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = new ArrayList<>(permissions);
        activity.startActivityForResult(new Intent(ACTION_LOGIN).setPackage(activity.getPackageName())
                .putStringArrayListExtra("permissions", this.permissions), LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            JSONObject user;
            synchronized (LoginManager.class) {
                user = testUser;
            }
            if (resultCode != Activity.RESULT_OK || data == null || user == null) {
                callback.onCancel();
                return true;
            }
            // The token gets every requested permission; the SDK's token holds only those the user
            // granted.
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), FacebookSdk.getApplicationId(),
                    user.optString("id"), permissions, user);
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
            return true;
        });
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile, which this stub does not have.
        AccessToken.setCurrentAccessToken(null);
        synchronized (LoginManager.class) {
            testUser = null;
        }
    }
}
