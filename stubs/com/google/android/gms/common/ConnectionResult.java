package com.google.android.gms.common;

/** Stand-in for the Play services client's result codes: the two that GoogleApiAvailability gives. */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
