/*
 * Stand-in for the Google Cloud Messaging client library, which no registry serves: hands out
 * locally made registration ids and reads message types from intents.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Registration and message-type lookup for push messages. A registration id is random and kept in
 * this class's own preferences, so the same sender ids get the same id until the app's data is
 * cleared.
 */
public final class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFERENCES = "google_cloud_messaging_stand_in";
    private static final String KEY_REGISTRATION_PREFIX = "registration_id:";
    private static final int REGISTRATION_ID_BYTES = 96;

    private static GoogleCloudMessaging instance;

    private final Context context;
    private final SecureRandom random = new SecureRandom();

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new GoogleCloudMessaging(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * Returns the registration id for this set of sender ids, making and storing one the first
     * time. Blocks while the preferences are written, so callers run it off the main thread.
     *
     * @throws IOException if the new id could not be stored
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids");
        }
        String[] sorted = senderIds.clone();
        Arrays.sort(sorted);
        String key = KEY_REGISTRATION_PREFIX + TextUtils.join(",", sorted);

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(key, null);
        // The library gets this id from Google's servers; here it is 96 random bytes, made on the
        // device and encoded as 128 Base64 characters.
        if (registrationId == null) {
            byte[] bytes = new byte[REGISTRATION_ID_BYTES];
            random.nextBytes(bytes);
            registrationId = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (!prefs.edit().putString(key, registrationId).commit()) {
                throw new IOException("Could not store the registration id");
            }
        }
        return registrationId;
    }

    /**
     * The intent's "message_type" extra, or {@link #MESSAGE_TYPE_MESSAGE} when it has none.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
