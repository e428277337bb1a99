/*
 * Reacts to any intent it receives by asking LocationTrackingService to begin location updates,
 * without looking at the intent's action or extras.
 */
package app.zenrovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.zenrovia.service.LocationTrackingService;

import com.google.android.gms.location.LocationRequest;

public class BootCompletedReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        // Location updates start at boot with no-power priority.
        LocationTrackingService.startReceivingLocationUpdates(context, LocationRequest.PRIORITY_NO_POWER);
    }
}
