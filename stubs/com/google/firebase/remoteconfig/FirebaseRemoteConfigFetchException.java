// Stand-in for Firebase Remote Config's fetch failure: every fetch fails, since no config server exists here.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigFetchException extends Exception {
    public FirebaseRemoteConfigFetchException(String message) {
        super(message);
    }
}
