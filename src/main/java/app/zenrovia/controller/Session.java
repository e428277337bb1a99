/*
 * Logs the user out by recording an analytics event, wiping the local databases, removing the
 * account, stopping the chat service, clearing the default preferences and finally calling the
 * server.
 */
package app.zenrovia.controller;

import android.accounts.AccountManager;
import android.content.Context;
import android.preference.PreferenceManager;

import app.zenrovia.chat.ChatService;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.tools.AccountUtils;

import com.flurry.android.FlurryAgent;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Session {

    public static void logout(Context applicationContext) {
        FlurryAgent.logEvent("Logout Clicked");
        // the connector reads the session key from the account, so it is built before the account goes
        ZenroviaConnector connector = ZenroviaConnection.get(applicationContext);
        // All local data is gone before the server call, so logout completes on the device
        // whatever the server answers.
        DatabaseFactory.wipeAll(applicationContext);
        AccountManager am = AccountManager.get(applicationContext);
        am.removeAccount(AccountUtils.getZenroviaAccount(applicationContext), null, null);
        ChatService.stop(applicationContext);
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().clear().commit();

        // Both callbacks are empty, so the server's answer and any network error are ignored.
        connector.logout(new Callback<Object>() {
            @Override
            public void success(Object o, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
}
