/*
 * Background worker that marks either every category or none as available in the local category
 * database. Static helpers start the service with one of two actions, which onHandleIntent
 * dispatches on the worker thread. Each path calls notifyChanged after its database write. The
 * unavailable path then also clears the categories on the server, and a RetrofitError from that
 * call is only logged.
 */
package app.zenrovia.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.network.ZenroviaConnection;

import retrofit.RetrofitError;

public class CategoryService extends IntentService {

  private static final String TAG = CategoryService.class.getSimpleName();
  private static final String ACTION_SET_UNAVAILABLE = "app.zenrovia.categories.action.SET_UNAVAILABLE";
  private static final String ACTION_SET_AVAILABLE_FOR_ALL = "app.zenrovia.categories.action.SET_AVAILABLE";

  /**
   * Only the action is sent; no extras are needed by either handler.
   */
  public static void setUnavailable(Context context) {
    Intent intent = new Intent(context, CategoryService.class);
    intent.setAction(ACTION_SET_UNAVAILABLE);
    context.startService(intent);
  }

  public static void setAvailableForAll(Context context) {
    Intent intent = new Intent(context, CategoryService.class);
    intent.setAction(ACTION_SET_AVAILABLE_FOR_ALL);
    context.startService(intent);
  }

  public CategoryService() {
    super("CategoryService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // A null intent or an unrecognised action does nothing.
      if (ACTION_SET_UNAVAILABLE.equals(action)) {
        handleSetUnavailable();
      } else if (ACTION_SET_AVAILABLE_FOR_ALL.equals(action)) {
        handleSetAvailable();
      }
    }
  }

  private void handleSetAvailable() {
    try {
      CategoryDatabase db = DatabaseFactory.getCategoryDatabase(getApplicationContext());
      db.enableAllAvailabilities();
      // Called after the write, so anything notified sees the updated availability.
      db.notifyChanged();
    } catch (RetrofitError error) {
      Log.e(TAG, "Error", error);
    }
  }

  private void handleSetUnavailable() {
    try {
      CategoryDatabase db = DatabaseFactory.getCategoryDatabase(getApplicationContext());
      // The local clear and notification happen before the server call, so they stay in effect
      // even when that call fails.
      db.clearAvailabilities();
      db.notifyChanged();
      ZenroviaConnection.get(getApplicationContext()).clearAvailableCategories();
    } catch (RetrofitError error) {
      Log.e(TAG, "Error", error);
    }
  }
}
