/*
 * Background worker that turns the device's per-category availability on or off. Static helpers
 * build an intent with an action, plus the chosen category ids when enabling, and start the
 * service. onHandleIntent runs each intent on the worker thread and dispatches it by action.
 * Enabling writes the local database first, then tells the server and publishes the location, and
 * only after both succeed starts the hourly upload alarm and high-accuracy tracking. Disabling
 * clears the local records, cancels the alarm, drops tracking to no-power priority and then clears
 * the server side.
 */
package app.zenrovia.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.zenrovia.AlarmBroadcastReceiver;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.UpdateAvailableCategoriesDTO;
import app.zenrovia.sync.Constants;

import com.google.android.gms.location.LocationRequest;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import retrofit.RetrofitError;

public class AvailabilityService extends IntentService {
  private static final String ACTION_ENABLE_AVAILABILITIES = "app.zenrovia.service.action.ENABLE_AVAILABILITIES";
  private static final String ACTION_DISABLE_AVAILABILITIES = "app.zenrovia.service.action.DISABLE_AVAILABILITIES";

  private static final String EXTRA_AVAILABILITY_IDS = "app.zenrovia.service.extra.AVAILABILITY_IDS";
  private static final String TAG = AvailabilityService.class.getSimpleName();

  /**
   * The ids travel as a long array extra and are read back with getLongArrayExtra when the intent
   * is handled.
   */
  public static void enableAvailabilities(Context context, long[] categoryIds) {
    Intent intent = new Intent(context, AvailabilityService.class);
    intent.setAction(ACTION_ENABLE_AVAILABILITIES);
    intent.putExtra(EXTRA_AVAILABILITY_IDS, categoryIds);
    context.startService(intent);
  }

  public static void disableAvailabilities(Context context) {
    Intent intent = new Intent(context, AvailabilityService.class);
    intent.setAction(ACTION_DISABLE_AVAILABILITIES);
    context.startService(intent);
  }

  public AvailabilityService() {
    super("AvailabilityService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A null intent or an unrecognised action is ignored.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_ENABLE_AVAILABILITIES.equals(action)) {
        final long[] categoryIds = intent.getLongArrayExtra(EXTRA_AVAILABILITY_IDS);
        handleEnableAvailabilities(categoryIds);
      } else if (ACTION_DISABLE_AVAILABILITIES.equals(action)) {
        handleDisableAvailabilities();
      }
    }
  }

  private void handleEnableAvailabilities(long[] categoryIds) {
    // A boxed copy of the ids is made for the server request.
    List<Long> categoryIdList = Arrays.asList(ArrayUtils.toObject(categoryIds));

    CategoryDatabase db = DatabaseFactory.getCategoryDatabase(this);

    try {
      // Clearing and re-marking run in one retried block, so a retry repeats the clear before
      // marking again; ids {3, 7} end with only 3 and 7 set by this call.
      DatabaseFactory.retryOnLocked(() -> {
        db.clearAvailabilities();

        for (int i = 0; i < categoryIds.length; i++) {
          db.setAvailability(categoryIds[i], true);
        }
      });
    } catch (Exception e) {
      Log.e(TAG, "Error while writing availabilities to database", e);
      // A database failure returns before any network call, so the server, alarm and tracking are
      // left untouched.
      return;
    }

    try {
      ZenroviaConnection.get(this).updateAvailableCategories(new UpdateAvailableCategoriesDTO(categoryIdList));

      LocationService.publishLocationNow(this);
    } catch (RetrofitError e) {
      Log.e(TAG, "Error while setting availabilities on server", e);
      // A server failure returns here, leaving the database already updated but no alarm or
      // high-accuracy tracking started.
      return;
    }

    setLocationUploadAlarm(true);

    // Tracking starts only once both the database write and the server update have succeeded.
    LocationTrackingService.startReceivingLocationUpdates(getApplicationContext(), LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  private void handleDisableAvailabilities() {
    final CategoryDatabase db = DatabaseFactory.getCategoryDatabase(this);

    DatabaseFactory.retryOnLocked(() -> {
      db.clearAvailabilities();
    });

    try {
      // The hourly upload stops even if the server cannot be told.
      setLocationUploadAlarm(false);
      // Tracking is restarted at no-power priority rather than stopped.
      LocationTrackingService.startReceivingLocationUpdates(getApplicationContext(), LocationRequest.PRIORITY_NO_POWER);
      ZenroviaConnection.get(this).clearAvailableCategories();
    } catch (RetrofitError e) {
      Log.e(TAG, "Error while clearing availabilities on server", e);
    }
  }

  private void setLocationUploadAlarm(boolean active) {
    Context context = getApplicationContext();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The same request code with the same receiver intent yields the same PendingIntent, so cancel()
    // removes the alarm set here.
    PendingIntent operation = PendingIntent.getBroadcast(context, Constants.REQUEST_CODE_SEND_LOCATION, new Intent(context, AlarmBroadcastReceiver.class), 0);

    if (active) {
      // The first trigger is the current elapsed time, so an upload fires right away;
      // ELAPSED_REALTIME does not wake the device, and the inexact repeat lets the system batch it
      // near hourly.
      alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, operation);
    } else {
      alarmManager.cancel(operation);
    }
  }

}
