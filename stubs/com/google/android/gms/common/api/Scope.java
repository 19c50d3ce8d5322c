// Stand-in for Play services' Scope: an OAuth scope a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {
    }
}
