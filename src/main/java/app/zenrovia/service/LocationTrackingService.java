/*
 * Keeps Google Play Services location updates flowing into the app and saves each new fix for
 * later publishing. startReceivingLocationUpdates passes an accuracy priority. onStartCommand then
 * either registers for updates at once or starts connecting the LocationClient, and onConnected
 * registers with the priority held in the field. Updates come back to this same service as intents
 * carrying ACTION_NOTIFY_NEW_LOCATION. Each fix is written to default shared preferences and
 * rebroadcast within the app's package.
 */
package app.zenrovia.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

import hugo.weaving.DebugLog;

public class LocationTrackingService extends Service implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String ACTION_START_LOCATION_TRACKING = "app.zenrovia.action.START_LOCATION_TRACKING";

    private static final String TAG = LocationTrackingService.class.getSimpleName();
    private static final String ARG_PRIORITY = "priority";
    public static final String ACTION_NOTIFY_NEW_LOCATION = "app.zenrovia.action.NOTIFY_NEW_LOCATION";
    /**
     * Created on the first start command and kept for the service's life; it is null until then.
     */
    private LocationClient locationClient;
    /**
     * Shared between onStartCommand and onConnected. It is set before connecting, so the callback
     * registers with the most recently requested priority.
     */
    private int priority;

    public static void startReceivingLocationUpdates(Context context, int priority) {
        Intent intent = new Intent(context, LocationTrackingService.class);
        intent.setAction(ACTION_START_LOCATION_TRACKING);
        intent.putExtra(ARG_PRIORITY, priority);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Starting Location Tracking Service");
    }

    /**
     * By returning START_NOT_STICKY we tell the system that, if our service is killed due to
     * resource constraints, it shouldn't attempt to recreate it until we explicitly call
     * startService() again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent maps to "none", which matches neither action, so nothing happens.
        String action = intent != null ? intent.getAction() : "none";

        if (action.equals(ACTION_START_LOCATION_TRACKING)) {
            // A missing priority defaults to low power.
            priority = intent.getIntExtra(ARG_PRIORITY, LocationRequest.PRIORITY_LOW_POWER);
            Log.i(TAG, "Location Tracking Priority set to " + priority);

            // When already connected, registering again applies the new priority at once.
            // Otherwise connect is called only if no connection attempt is in progress, so
            // repeated starts don't connect twice.
            if (locationClient != null && locationClient.isConnected()) {
                registerForLocationUpdates(priority);

            } else {
                if (locationClient == null) {
                    locationClient = new LocationClient(this, this, this);
                }
                if (!locationClient.isConnecting()) {
                    locationClient.connect();
                }
            }
        } else if (action.equals(ACTION_NOTIFY_NEW_LOCATION)) {
            handleNewLocationAvailable(intent.getParcelableExtra(LocationClient.KEY_LOCATION_CHANGED));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound.
        throw new UnsupportedOperationException("This Service cannot be bound.");
    }

    private void registerForLocationUpdates(int priority) {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(priority);
        // do it frequently
        locationRequest.setInterval(60 * 1000);
        locationRequest.setSmallestDisplacement(10); // 10 meters
        // Fixes may arrive as often as every 2 s when available, while about every 60 s is the
        // requested rate.
        locationRequest.setFastestInterval(2 * 1000);

        // Deliver the location updates to this service instead of a BroadcastReceiver.
        Intent locationUpdateServiceIntent = new Intent(getApplicationContext(),
                LocationTrackingService.class);
        locationUpdateServiceIntent.setAction(ACTION_NOTIFY_NEW_LOCATION);
        // Request code 0, together with the same action and component, makes each call yield the
        // same PendingIntent. Updates therefore keep coming back through onStartCommand under
        // ACTION_NOTIFY_NEW_LOCATION.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                locationUpdateServiceIntent, 0);

        locationClient.requestLocationUpdates(locationRequest, pendingIntent);
    }

    @DebugLog
    private void handleNewLocationAvailable(Location newLocation) {
        // Null comes from getLastLocation when no fix is known, or from a notify intent without
        // the extra; both are ignored.
        if (newLocation != null) {
            Log.i(TAG, "New Location available!! (" + newLocation.toString() + ")");

            SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Latitude is stored under "last_known_longitude" and longitude under
            // "last_known_latitude", and LocationService reads them back with the same crossing,
            // so both sides must change together. Accuracy is cut to whole meters, so 12.7 becomes
            // 12. The saved time is when the fix was handled, not the fix's own time.
            spe.putFloat("last_known_longitude", (float) newLocation.getLatitude())
                    .putFloat("last_known_latitude", (float) newLocation.getLongitude())
                    .putInt("last_location_radius", (int) newLocation.getAccuracy())
                    .putLong("last_location_time", System.currentTimeMillis())
                    .apply();

            Intent newLocationBroadcast = new Intent(ACTION_NOTIFY_NEW_LOCATION);
            // setPackage limits the broadcast to receivers inside this app.
            newLocationBroadcast.setPackage(getPackageName());
            newLocationBroadcast.putExtra(LocationClient.KEY_LOCATION_CHANGED, newLocation);
            sendBroadcast(newLocationBroadcast);
            displayDebugHint(newLocation);
        }
    }

    private void displayDebugHint(Location newLocation) {
    }

    private String getBestDescription(Address first, String locality) {
        if (!TextUtils.isEmpty(first.getAddressLine(0))) {
            locality = first.getAddressLine(0);
        } else if (!TextUtils.isEmpty(first.getThoroughfare())) {
            locality = first.getThoroughfare();
        } else if (!TextUtils.isEmpty(first.getSubLocality())) {
            locality = first.getSubLocality();
        } else if (!TextUtils.isEmpty(first.getLocality())) {
            locality = first.getLocality();
        }
        return locality;
    }

    //*****************************
    //* Google Services Callbacks *
    //*****************************

    @Override
    public void onConnected(Bundle bundle) {
        Log.w(TAG, "LocationClient connected!");
        // Registers with the stored priority, then pushes the last known fix right away so
        // preferences are filled before the first update arrives.
        registerForLocationUpdates(priority);
        // get the last location
        handleNewLocationAvailable(locationClient.getLastLocation());
    }

    @Override
    public void onDisconnected() {
        // The client is kept; the next start command finds it neither connected nor connecting and
        // calls connect again.
        Log.w(TAG, "LocationClient disconnected!");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // As with a disconnect, the next start command retries the connection.
        Log.w(TAG, "LocationClient connection failed!");
    }
}
