/*
 * Stand-in for the Google Play services location library, which no registry serves: works
 * through the platform LocationManager instead of the fused provider.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location client backed by the device's LocationManager. connect() reports onConnected at once,
 * or onConnectionFailed when the device has no location service. Updates requested with a
 * PendingIntent are sent through it with the fix under {@link #KEY_LOCATION_CHANGED}; asking
 * again with an equal PendingIntent replaces the earlier request.
 */
public class LocationClient {

    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
    private final GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener;
    private final Map<PendingIntent, LocationListener> intentListeners = new HashMap<>();
    private LocationManager locationManager;

    public LocationClient(Context context,
                          GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /**
     * The callbacks run on the calling thread before this returns. Connecting twice does nothing
     * the second time.
     */
    public void connect() {
        if (locationManager != null) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            connectionFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
            return;
        }
        locationManager = manager;
        // Calls onConnected on the calling thread before returning, unlike Play services, where
        // connect() returns at once and the callback arrives later.
        connectionCallbacks.onConnected(null);
    }

    /**
     * connect() finishes before it returns, so the client is never midway.
     */
    public boolean isConnecting() {
        // Always false in this stub, whereas the real client reports true while its asynchronous
        // connect is under way.
        return false;
    }

    public boolean isConnected() {
        return locationManager != null;
    }

    /**
     * Returns the last known fix of the best enabled provider or, when that provider has none, the
     * newest fix any enabled provider has. Null when no provider has a fix.
     */
    public Location getLastLocation() {
        checkConnected();
        String best = locationManager.getBestProvider(new Criteria(), true);
        Location fix = best != null ? locationManager.getLastKnownLocation(best) : null;
        if (fix == null) {
            for (String provider : locationManager.getProviders(true)) {
                Location candidate = locationManager.getLastKnownLocation(provider);
                if (candidate != null && (fix == null || candidate.getTime() > fix.getTime())) {
                    fix = candidate;
                }
            }
        }
        return fix;
    }

    /**
     * Starts sending each new fix through callbackIntent, filled in with the location under
     * {@link #KEY_LOCATION_CHANGED}. The updates stop once the intent has been cancelled.
     */
    public void requestLocationUpdates(LocationRequest request, final PendingIntent callbackIntent) {
        checkConnected();
        LocationListener previous = intentListeners.remove(callbackIntent);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }

        final long fastestInterval = request.getFastestInterval();
        LocationListener listener = new LocationListener() {
            private long lastSentAt = -1;

            @Override
            public void onLocationChanged(Location location) {
                long now = SystemClock.elapsedRealtime();
                if (lastSentAt >= 0 && now - lastSentAt < fastestInterval) {
                    return;
                }
                Intent fillIn = new Intent();
                fillIn.putExtra(KEY_LOCATION_CHANGED, location);
                try {
                    callbackIntent.send(context, 0, fillIn);
                    lastSentAt = now;
                } catch (PendingIntent.CanceledException e) {
                    // Nobody can receive the updates any more.
                    locationManager.removeUpdates(this);
                    intentListeners.remove(callbackIntent);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        intentListeners.put(callbackIntent, listener);
        locationManager.requestLocationUpdates(providerFor(request.getPriority()), request.getInterval(),
                request.getSmallestDisplacement(), listener, Looper.getMainLooper());
    }

    /**
     * The provider matching the priority when it is enabled; otherwise the best enabled one for
     * that accuracy, and the passive provider when none is enabled.
     */
    private String providerFor(int priority) {
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        boolean fine = priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
        String wanted = fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        List<String> enabled = locationManager.getProviders(true);
        if (enabled.contains(wanted)) {
            return wanted;
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(fine ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(fine ? Criteria.NO_REQUIREMENT : Criteria.POWER_LOW);
        String best = locationManager.getBestProvider(criteria, true);
        return best != null ? best : LocationManager.PASSIVE_PROVIDER;
    }

    private void checkConnected() {
        if (locationManager == null) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
    }
}
