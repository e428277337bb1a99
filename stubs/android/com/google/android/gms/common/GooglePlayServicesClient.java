/*
 * Stand-in for the Google Play services client library, which no registry serves: the callback
 * types of its clients.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Callback interfaces through which a client such as the location client reports its
 * connection.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        /**
         * connectionHint may be null.
         */
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
