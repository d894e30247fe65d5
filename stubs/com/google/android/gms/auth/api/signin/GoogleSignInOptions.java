package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Sign-In options (sign-in can't be had here): z stands for DEFAULT_SIGN_IN,
 * the builder a_2 for GoogleSignInOptions.Builder (b requestEmail, e requestScopes, a build).
 * Plain values.
 */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions z = new GoogleSignInOptions();

    public static class a_2 {
        public a_2(GoogleSignInOptions options) { }
        public a_2 b() { return this; }
        public a_2 e(Scope scope) { return this; }
        public GoogleSignInOptions a() { return new GoogleSignInOptions(); }
    }
}
