package com.google.firebase.iid;

/**
 * Stand-in for the Firebase instance id result: the id of this installation and its push token.
 */
public class InstanceIdResult {
    private final String id;
    private final String token;

    public InstanceIdResult(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
