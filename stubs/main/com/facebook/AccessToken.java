// Stand-in for the Facebook SDK's AccessToken: the token that the servers give a user who signed in, and the permissions granted with it.
package com.facebook;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {
    private final String token;
    /**
     * The SDK's token keeps only the user id, not the whole profile held here.
     */
    private final JSONObject user;
    private final Set<String> permissions;

    /** user is the signed-in user's profile, with an "id" and other fields such as "name" and "email". */
    public AccessToken(String token, JSONObject user, Set<String> permissions) {
        this.token = token;
        this.user = user;
        this.permissions = Collections.unmodifiableSet(permissions);
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    JSONObject getUser() {
        return user;
    }
}
