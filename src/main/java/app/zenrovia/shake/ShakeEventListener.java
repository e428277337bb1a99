package app.zenrovia.shake;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that recognises a shake, several strong movements in quick succession,
 * and reports it to its {@link OnShakeListener}.
 */
public class ShakeEventListener implements SensorEventListener {

    /**
     * A reading counts as a strong movement when the total acceleration exceeds this many times
     * gravity; a device lying still reads 1.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.0f;

    /**
     * Strong movements needed for one shake.
     */
    private static final int MIN_MOVEMENTS = 3;

    /**
     * All movements of one shake must fall within this time after the first one.
     */
    private static final long MAX_SHAKE_DURATION_MS = 1000;

    /**
     * After a shake is reported, movements are ignored for this long, so one shake is reported
     * once.
     */
    private static final long SHAKE_COOLDOWN_MS = 1500;

    private static final long NANOS_PER_MILLI = 1000000L;

    /**
     * While null, shakes are still detected and the cooldown still applies, but nothing is called.
     */
    private OnShakeListener onShakeListener;

    private int movementCount = 0;
    private long firstMovementTime = 0;
    /**
     * Only meaningful once hasShaken is true.
     */
    private long lastShakeTime = 0;
    private boolean hasShaken = false;

    public void setOnShakeListener(OnShakeListener listener) {
        this.onShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events without a sensor are still treated as accelerometer readings.
        if (event.sensor != null && event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }

        // Dividing by standard gravity gives values in g; a reading of (0, 0, 29.4) m/s² gives
        // about 3 g.
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        // Gravity is not subtracted, so a device lying still already contributes 1 g.
        if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
            return;
        }

        // Sensor timestamps are in nanoseconds.
        long now = event.timestamp / NANOS_PER_MILLI;
        // hasShaken keeps the initial lastShakeTime of 0 from blocking readings taken soon after
        // the sensor clock starts.
        if (hasShaken && now - lastShakeTime < SHAKE_COOLDOWN_MS) {
            return;
        }

        // A movement too long after the first one starts a new count.
        if (movementCount == 0 || now - firstMovementTime > MAX_SHAKE_DURATION_MS) {
            // The current movement then becomes the first of the new count.
            movementCount = 0;
            firstMovementTime = now;
        }
        movementCount++;

        // Strong readings at 0, 400 and 900 ms report a shake; with the third at 1100 ms a new
        // count starts instead.
        if (movementCount >= MIN_MOVEMENTS) {
            // Resetting stops further movements of the same burst from reaching the count; the
            // cooldown blocks them as well.
            movementCount = 0;
            hasShaken = true;
            lastShakeTime = now;
            if (onShakeListener != null) {
                onShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes do not affect shake detection.
    }

    /**
     * Called once for every recognised shake, on the thread the sensor events arrive on.
     */
    public interface OnShakeListener {
        void onShake();
    }
}
