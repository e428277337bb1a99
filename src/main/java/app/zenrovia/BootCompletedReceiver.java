package app.zenrovia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.zenrovia.service.LocationTrackingService;

public class BootCompletedReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        // Location updates start at boot with the argument 105.
        LocationTrackingService.startReceivingLocationUpdates(context,105);
    }
}
