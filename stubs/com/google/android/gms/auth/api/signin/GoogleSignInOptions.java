package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/** Stand-in for Google Sign-In options and their builder (sign-in can't be had here). Plain values. */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {
        public Builder(GoogleSignInOptions options) { }
        public Builder requestEmail() { return this; }
        public Builder requestScopes(Scope scope) { return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
