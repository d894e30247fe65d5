package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for GoogleSignIn (sign-in can't be had here). a(activity, options) stands for
 * getClient, whose t() is the sign-in intent: it opens SignInStandInActivity, which answers
 * RESULT_CANCELED. d(intent) stands for getSignedInAccountFromIntent: its task always fails, so
 * g (addOnSuccessListener) never calls back and e (addOnFailureListener) does.
 */
public class a_2 {

    public static Client a(Activity activity, GoogleSignInOptions options) {
        return new Client(activity);
    }

    public static Task d(Intent data) {
        return new Task();
    }

    public static class Client {
        private final Activity activity;

        Client(Activity activity) { this.activity = activity; }

        public Intent t() { return new Intent(activity, SignInStandInActivity.class); }
    }

    public interface SuccessListener { void onSuccess(GoogleSignInAccount account); }

    public interface FailureListener { void onFailure(Exception e); }

    public static class Task {
        public Task g(SuccessListener listener) { return this; }

        public Task e(FailureListener listener) {
            listener.onFailure(new Exception("Google sign-in is not available (stand-in)"));
            return this;
        }
    }
}
