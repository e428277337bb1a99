/*
 * Times a Callable in wall-clock milliseconds and hands the elapsed time to a callback.
 */
package app.zenrovia.util;

import android.util.Log;

import java.util.concurrent.Callable;

public class DebugUtil {

    public interface TimeEvaluator
    {
        public void timeNeeded(long millis);
    }

    private static final String TAG = DebugUtil.class.getSimpleName();

    /**
     * The finally block reports the time even when the call throws; runtime exceptions are logged
     * and rethrown, while checked ones are logged and turn into a null result.
     */
    public static <T> T measureTime(Callable<T> callable, TimeEvaluator evaluator) {
        long millisStart = System.currentTimeMillis();

        try {
            return callable.call();
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e);
            if (e instanceof RuntimeException)
                throw (RuntimeException) e;
            else
                return null;
        } finally {
            long totalTime = System.currentTimeMillis() - millisStart;
            evaluator.timeNeeded(totalTime);
        }
    }
}
