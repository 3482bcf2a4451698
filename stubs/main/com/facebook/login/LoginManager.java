// Stand-in for the Facebook SDK's LoginManager: no login screen runs; the login ends as the user that a test or the start sets answers it.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A login ends on the main thread after it starts, as a result for REQUEST_CODE through the CallbackManager that the
 * callback was registered with: signed in as the user set by setUser, granted all it asked for, or cancelled when
 * nobody is set.
 */
public class LoginManager {
    private static final int REQUEST_CODE = 0xFB01;

    private static LoginManager instance;
    private static String userToken;
    private static JSONObject user;

    private CallbackManager callbackManager;
    private AccessToken accessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("the Facebook SDK is not initialized");
        }
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Who signs in at the next logins: the user's profile (with an "id") and the token the servers give; null for nobody. For tests and the start. */
    public static synchronized void setUser(String token, JSONObject profile) {
        userToken = token;
        user = profile;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Set<String> asked = new HashSet<String>(permissions);
        // Unlike the SDK, no login screen starts; posting to the main looper makes the result come
        // after this call returns, as a screen's result would.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LoginManager.class) {
                    accessToken = user != null ? new AccessToken(userToken, user, asked) : null;
                }
                if (callbackManager != null) {
                    callbackManager.onActivityResult(REQUEST_CODE, accessToken != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && accessToken != null) {
                    callback.onSuccess(new LoginResult(accessToken));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logOut() {
        accessToken = null;
    }
}
