package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/**
 * Stand-in for a signed-in Google account. The sign-in stand-in never signs anyone in, so no
 * account is ever made.
 */
public class GoogleSignInAccount {
    private GoogleSignInAccount() { }

    public Account getAccount() { return null; }
}
