/*
 * Stand-in for the Google Play services client library, which no registry serves: a plain
 * result value.
 */
package com.google.android.gms.common;

/**
 * Why a client could not connect.
 */
public final class ConnectionResult {

    /** The service the client needs is not on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
