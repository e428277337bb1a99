package app.zenrovia.util;

import android.os.AsyncTask;

/**
 * Runs work off the main thread.
 */
public class ThreadingUtils {

    /**
     * Runs the runnable on the shared AsyncTask thread pool and returns at once. Results have to
     * be posted back to the main thread by the runnable itself.
     */
    public static void doInBackground(Runnable runnable) {
        // Tasks queue behind every other AsyncTask in the process, so long work delays them.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
