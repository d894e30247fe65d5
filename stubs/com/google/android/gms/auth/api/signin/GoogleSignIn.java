package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for GoogleSignIn (sign-in can't be had here). getClient's sign-in intent opens
 * SignInStandInActivity, which answers RESULT_CANCELED. The task of getSignedInAccountFromIntent
 * always fails: its success listener is never called back and its failure listener is.
 */
public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task getSignedInAccountFromIntent(Intent data) {
        return new Task();
    }

    public static class GoogleSignInClient {
        private final Activity activity;

        GoogleSignInClient(Activity activity) { this.activity = activity; }

        public Intent getSignInIntent() { return new Intent(activity, SignInStandInActivity.class); }
    }

    public interface OnSuccessListener { void onSuccess(GoogleSignInAccount account); }

    public interface OnFailureListener { void onFailure(Exception e); }

    public static class Task {
        public Task addOnSuccessListener(OnSuccessListener listener) { return this; }

        public Task addOnFailureListener(OnFailureListener listener) {
            listener.onFailure(new Exception("Google sign-in is not available (stand-in)"));
            return this;
        }
    }
}
