/*
 * Receives each alarm broadcast, asks LocationService to publish the device location immediately,
 * then logs that the publish was requested.
 */
package app.zenrovia;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import app.zenrovia.service.LocationService;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationService.publishLocationNow(context);
        Log.i("AlarmBroadcastReceiver", "Location Service: Publish Location");
    }

}
