/*
 * Sends the last stored device location to the server once per request, with a wake lock held
 * while it works. publishLocationNow starts the service through WakefulBroadcastReceiver.
 * handlePublishLocation reads the values LocationTrackingService saved in default shared
 * preferences, skips the upload when none are stored, and releases the wake lock on every path.
 */
package app.zenrovia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.LocationDTO;

import hugo.weaving.DebugLog;

import java.util.Date;

import retrofit.RetrofitError;

public class LocationService extends IntentService {

    private static final String ACTION_PUBLISH = "app.zenrovia.action.PUBLISH";

    private static final String TAG = LocationService.class.getSimpleName();

    public static void publishLocationNow(Context context) {
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(ACTION_PUBLISH);
        // startWakefulService holds a wake lock for this intent until completeWakefulIntent is
        // called in handlePublishLocation.
        WakefulBroadcastReceiver.startWakefulService(context, intent);
    }

    public LocationService() {
        super("LocationTrackingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PUBLISH.equals(action)) {
                handlePublishLocation(intent);
            } else {
                Log.w(TAG, "Action " + action + " is not available on this service!");
            }
        }
    }

    /**
     * Handle action Publish location in the provided background thread.
     */
    @DebugLog
    private void handlePublishLocation(Intent intent) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        LocationDTO location = new LocationDTO();
        // Each coordinate is read from the key that LocationTrackingService fills with that same
        // coordinate: latitude sits under "last_known_longitude" and longitude under
        // "last_known_latitude". The default of 1000 marks a missing value.
        location.setLatitude(sp.getFloat("last_known_longitude", 1000));
        location.setLongitude(sp.getFloat("last_known_latitude", 1000));
        location.setRadius(sp.getInt("last_location_radius", 500));
        // A missing time falls back to the current time.
        long time = sp.getLong("last_location_time", System.currentTimeMillis());
        location.setLocatedTime(new Date(time));
        try {
            // 1000 is outside the range of either coordinate, so a value above 900 means nothing
            // has been saved yet, and the upload is skipped.
            if (location.getLatitude() > 900D || location.getLongitude() > 900D) {
                Log.w(TAG, "Location to publish was not found!");
                return;
            }
            ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(getApplicationContext());
            zenroviaConnector.publishLocation(location);
        } catch (RetrofitError e) {
            Log.w(TAG, "Error while publishing location.", e);
        } finally {
            // Runs on every path, including the early return and a network error, so the wake lock
            // taken in publishLocationNow is released.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }


}
