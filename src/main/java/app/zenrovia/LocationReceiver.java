/*
 * An abstract receiver that reacts only to the app's new-location broadcast. It takes the Location
 * extra from the broadcast and hands it to the subclass, and ignores other actions.
 */
package app.zenrovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

public abstract  class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("app.zenrovia.action.NOTIFY_NEW_LOCATION".equals(intent.getAction())) {
            Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");
            onCurrentLocationUpdated(location);
        }
    }

    /**
     * Receives null when the broadcast carries no location extra.
     */
    protected abstract void onCurrentLocationUpdated(Location location);
}
