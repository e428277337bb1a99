/*
 * Restarts the chat connection when the app comes back from the background, and brackets each
 * activity with the application's transition timer: onPause starts it and the next onResume stops
 * it. Activities that extend this class get that behaviour without extra code.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import app.zenrovia.chat.ChatService;

import org.jivesoftware.smack.SmackAndroid;

public class BaseInOutAppActivity extends Activity {

    @Override
    public void onResume() {
        super.onResume();

        ZenroviaApplication myApp = ((ZenroviaApplication) this.getApplication());

        // wasInBackground is read before stopActivityTransitionTimer runs. If the chat service is
        // already running it is stopped first, so either branch ends with Smack initialised and a
        // fresh service start.
        if (myApp.wasInBackground) {
            if (!isMyServiceRunning(ChatService.class)) {
                SmackAndroid.init(getApplicationContext());
                ChatService.startChatService(getApplicationContext());
            } else {
                ChatService.stop(getApplicationContext());
                SmackAndroid.init(getApplicationContext());
                ChatService.startChatService(getApplicationContext());
            }
        }
        myApp.stopActivityTransitionTimer();

    }

    @Override
    public void onPause() {
        super.onPause();
        ((ZenroviaApplication) this.getApplication()).startActivityTransitionTimer();
    }


    /**
     * Compares the class name against every service the ActivityManager reports as running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
