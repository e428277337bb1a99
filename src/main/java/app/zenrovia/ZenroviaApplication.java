package app.zenrovia;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Application object that tells whether the app went to the background: activities start a short
 * timer when they pause and stop it when they resume, and a timer that runs out means no activity
 * came up in between.
 */
public class ZenroviaApplication extends Application {

    /**
     * Longest pause between one activity pausing and the next resuming that still counts as moving
     * within the app.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Set by the timer when no activity resumed in time; cleared when an activity resumes.
     */
    public volatile boolean wasInBackground;

    private Timer activityTransitionTimer;
    private TimerTask activityTransitionTimerTask;

    /**
     * Starts the countdown; called when an activity pauses. A countdown already running is
     * replaced.
     */
    public synchronized void startActivityTransitionTimer() {
        // Cancelling the old countdown first keeps at most one timer running.
        stopTimer();
        // A cancelled Timer cannot schedule again, so each countdown gets a new one. Its daemon
        // thread does not keep the process alive.
        activityTransitionTimer = new Timer("ActivityTransitionTimer", true);
        activityTransitionTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread, which is why the field is volatile.
                wasInBackground = true;
            }
        };
        activityTransitionTimer.schedule(activityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels the countdown and marks the app as in the foreground; called when an activity
     * resumes.
     */
    public synchronized void stopActivityTransitionTimer() {
        stopTimer();
        // Set after cancelling, so a countdown that already fired is overridden.
        wasInBackground = false;
    }

    /**
     * Only called from the synchronized methods, which hold the lock.
     */
    private void stopTimer() {
        if (activityTransitionTimerTask != null) {
            activityTransitionTimerTask.cancel();
            activityTransitionTimerTask = null;
        }
        if (activityTransitionTimer != null) {
            activityTransitionTimer.cancel();
            activityTransitionTimer = null;
        }
    }

    /**
     * The versionCode from the installed package.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed while this code runs.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
