// Stand-in for the Facebook SDK's GraphRequest, answering a "me" request from the signed-in user's profile.
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** The answer holds the fields named in the "fields" parameter (id and name by default); email only with the email permission. */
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

    public GraphResponse executeAndWait() {
        // Builds the answer from the token's profile, where the SDK sends the request to the Graph
        // API over the network.
        JSONObject me = new JSONObject();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            field = field.trim();
            if (accessToken.getUser().has(field) && (!field.equals("email") || accessToken.getPermissions().contains("email"))) {
                try {
                    me.put(field, accessToken.getUser().get(field));
                } catch (JSONException e) {
                    throw new FacebookException(e.toString());
                }
            }
        }
        GraphResponse response = new GraphResponse();
        if (callback != null) {
            callback.onCompleted(me, response);
        }
        return response;
    }
}
