/*
 * On each broadcast it receives, initialises Smack and starts ChatService. When the service is
 * already running it is stopped first, so a new instance always starts. Whether it is running is
 * decided by matching its class name against the running services that ActivityManager reports.
 */
package app.zenrovia;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import app.zenrovia.chat.ChatService;

import org.jivesoftware.smack.SmackAndroid;

/**
 * Handler for network state changes. 
 * Starts the chat service, or restarts it if it is already running
 * @see ChatService
 *
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {
	private static final String TAG = NetworkStateChangeReceiver.class.getSimpleName();
	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG,"Network State change detected");

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		cm.getActiveNetworkInfo();

		if (!isMyServiceRunning(ChatService.class, context)) {
			Log.i(TAG,"Network State Change - Start Chat Service");
			// SmackAndroid.init is called before the service starts in both branches.
			SmackAndroid.init(context);
			ChatService.startChatService(context);
		}
		else {
			Log.d(TAG, "Network State Change - Stop & Start Chat Service");
			// The stop comes before init and start, so the old instance is asked to end before the
			// replacement is launched.
			ChatService.stop(context);
			SmackAndroid.init(context);
			ChatService.startChatService(context);
		}
	}

	/**
	 * Check if the given service is already running
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no cap on the list, and a match needs the fully qualified class
		// name to be equal.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
