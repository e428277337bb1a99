package app.zenrovia.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.zenrovia.R;
import app.zenrovia.ZenroviaApplication;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.DeviceAddDTO;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Gets a GCM registration id, caches it with the app version code, and reports it to the Zenrovia
 * backend.
 */
public class GcmHelper {
    private static final String PROPERTY_REG_ID = "gcm_registration_id";
    private static final String PROPERTY_APP_VERSION = "app_version";
    private static final String TAG = GcmHelper.class.getSimpleName();
    private static final String PREFERENCES_GCM = "prefs_gcm";


    /**
     * Registers with GCM only when no cached id is valid for the current app version; otherwise it
     * resends the cached id.
     */
    public static void maybeRegisterForGcm(final Context context) {


        String registrationId = GcmHelper.getRegistrationId(context);
        // An empty id means none was stored or the app version changed since registering.
        if (registrationId.isEmpty()) {
            GcmHelper.registerGcm(context, new GcmRegistrationListener() {
                @Override
                public void onRegistrationSuccess(String registrationId) {
                    Log.i(TAG, "GCM registration successful");
                    // Runs on the main thread from onPostExecute; the upload itself is
                    // asynchronous.
                    pushRegIdToZenrovia(context, registrationId);
                }

                @Override
                public void onRegistrationFailure() {
                    Log.e(TAG, "GCM registration failed");
                }
            });
        }
        else {
            // The cached id is sent on every call, not only after a new registration.
            pushRegIdToZenrovia(context, registrationId);
        }
    }

    /**
     * Failures are only logged, with no retry.
     */
    private static void pushRegIdToZenrovia(final Context context, final String registrationId) {
        ZenroviaConnection.get(context).reportGcmId(new DeviceAddDTO(registrationId), new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {
                Log.i(TAG, "Sent GCM id to Zenrovia");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Could not send GCM registration id to Zenrovia.", error);
            }
        });
    }

    /**
     * Gets the current registration id for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     * complete.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = ZenroviaApplication.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration id and the app versionCode
     * in the application's shared preferences.
     *
     * @param listener notified about the result of the registration
     */
    public static void registerGcm(final Context context, final GcmRegistrationListener listener) {
        // GCM sender id read from a string resource.
        final String senderId = context.getString(R.string.gcm_project_number);

        // gcm.register blocks on the network, so it must run off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String registrationId = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(senderId);
                    registrationId = regid;

                    // Persist the regID - no need to register again.
                    persistRegistrationId(context, regid);
                } catch (IOException ex) {
                    Log.w(GcmHelper.TAG, "GCM registration failed", ex);
                    // An empty string is how onPostExecute recognises a failure.
                    registrationId = "";
                } catch (RetrofitError e) {
                    Log.w(GcmHelper.TAG, "GCM registration failed", e);
                    registrationId = "";
                }
                return registrationId;
            }

            @Override
            protected void onPostExecute(String registrationId) {
                // Called on the main thread; empty means registration failed.
                if (registrationId.isEmpty()) {
                    listener.onRegistrationFailure();
                } else {
                    listener.onRegistrationSuccess(registrationId);
                }
            }

        }.execute(null, null, null);
    }


    /**
     * Stores the registration id and the app versionCode
     * in the application's {@code SharedPreferences}.
     *
     * @param regid registration id
     */
    private static void persistRegistrationId(Context context, String regid) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_GCM, Context.MODE_PRIVATE);
        // commit writes synchronously and is called here from the background thread of
        // registerGcm.
        prefs.edit()
                .putString(PROPERTY_REG_ID, regid)
                .putInt(PROPERTY_APP_VERSION, ZenroviaApplication.getAppVersion(context))
                .commit();
    }


    public static interface GcmRegistrationListener {
        void onRegistrationFailure();

        void onRegistrationSuccess(String registrationId);
    }
}
