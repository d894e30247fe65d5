package com.google.android.gms.common.api;

/** Stand-in for a Google API OAuth scope (sign-in can't be had here); a plain value. */
public class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }
}
