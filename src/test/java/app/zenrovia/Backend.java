package app.zenrovia;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.LoginDTO;
import app.zenrovia.network.dto.LoginResponseDTO;
import app.zenrovia.stub.backend.BackendStub;
import app.zenrovia.sync.AccountExistsException;
import app.zenrovia.sync.ZenroviaAccountHelper;
import app.zenrovia.sync.ZenroviaProvider;
import app.zenrovia.sync.ZenroviaSyncAdapter;
import app.zenrovia.tools.AccountUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The backend stand-in for the tests: started once, the app pointed at it through its
 * zenrovia.api.endpoint setting. Users other than the signed-in one act through plain HTTP calls.
 */
public final class Backend {
    /**
     * Created on the first url() call and shared by every test in the JVM; it is never stopped.
     */
    private static BackendStub server;
    /**
     * Numbers the registered users within a run; the nanoTime part of the email keeps runs apart.
     */
    private static final AtomicInteger users = new AtomicInteger();
    private static final OkHttpClient http = new OkHttpClient();

    private Backend() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server; port 0 lets the system
     * pick a free port.
     */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = BackendStub.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call, so calling url() in each setUp is enough to point the app at the
        // server.
        System.setProperty("zenrovia.api.endpoint", server.baseUrl());
        return server.baseUrl();
    }

    /** A user on the server, known by email, password, id and session key. */
    public static class User {
        public final String email;
        public final String password;
        public final long id;
        public final String sessionKey;

        User(String email, String password, long id, String sessionKey) {
            this.email = email;
            this.password = password;
            this.id = id;
            this.sessionKey = sessionKey;
        }

        /** The push registration ids the server keeps for this user. */
        public java.util.List<String> devices() {
            return server.devices(id);
        }

        /** A call to the server as this user; body is JSON or null. */
        public JsonElement call(String method, String path, String body) {
            // Appends session_key with "&" when the path already carries a query, otherwise with
            // "?".
            return Backend.call(method, path + (path.contains("?") ? "&" : "?") + "session_key=" + sessionKey, body);
        }
    }

    /** Registers a new user with a unique email. */
    public static User register(String firstName, String lastName) {
        String email = firstName.toLowerCase() + users.incrementAndGet() + "." + System.nanoTime() + "@example.org";
        JsonObject body = new JsonObject();
        body.addProperty("first_name", firstName);
        body.addProperty("last_name", lastName);
        body.addProperty("gender", "female");
        body.addProperty("birthday", "1990-05-01");
        body.addProperty("email", email);
        // Every registered user gets the password secret1; tests that change it start from this
        // value.
        body.addProperty("password", "secret1");
        JsonObject answer = call("POST", "/users", body.toString()).getAsJsonObject();
        return new User(email, "secret1", answer.get("id").getAsLong(),
                answer.getAsJsonObject("session").get("session_key").getAsString());
    }

    /** Signs the device in as the user, the way AccountActivity does after a login. */
    public static void signIn(User user) {
        Context context = RuntimeEnvironment.getApplication();
        url();
        // Logs in through the app's own connection, so the account holds the session key of this
        // login rather than User.sessionKey.
        LoginResponseDTO login = ZenroviaConnection.get(context).userLogin(new LoginDTO(user.email, user.password));
        Bundle userData = new Bundle();
        // The user id is kept in the account's user data as a string.
        userData.putString("user_id", String.valueOf(login.getUser().getId()));
        try {
            new ZenroviaAccountHelper(context).createZenroviaAccount(user.email, user.password, login.getSessionKey(), userData);
        } catch (AccountExistsException e) {
            // A second signIn in the same test lands here, since the account already exists.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the sync the app requests, as the sync framework would. */
    public static void sync() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = AccountUtils.getZenroviaAccount(context);
        // Runs the adapter on the calling thread and discards the SyncResult, so errors of this
        // sync are not checked.
        new ZenroviaSyncAdapter(context, true).onPerformSync(account, new Bundle(),
                ZenroviaProvider.getAuthority(), null, new SyncResult());
        // The framework drops the requests the sync has served.
        for (Account asked : new Account[] {account, null}) {
            org.robolectric.shadows.ShadowContentResolver.Status status =
                    org.robolectric.shadows.ShadowContentResolver.getStatus(asked, ZenroviaProvider.getAuthority());
            if (status != null) {
                status.syncRequests = 0;
            }
        }
    }

    /** Whether the app has asked for a sync of its account (or of all accounts, a null account). */
    public static boolean syncRequested() {
        Account account = AccountUtils.getZenroviaAccount(RuntimeEnvironment.getApplication());
        return syncRequests(account) + syncRequests(null) > 0;
    }

    private static int syncRequests(Account account) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ZenroviaProvider.getAuthority());
        return status == null ? 0 : status.syncRequests;
    }

    static JsonElement call(String method, String path, String body) {
        try {
            RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse("application/json"), body);
            // OkHttp requires a body for POST, PUT and PATCH, so those get an empty JSON object
            // when none is given.
            if (requestBody == null && !method.equals("GET") && !method.equals("DELETE")) {
                requestBody = RequestBody.create(MediaType.parse("application/json"), "{}");
            }
            Response response = http.newCall(new Request.Builder().url(url() + path).method(method, requestBody).build()).execute();
            String text = response.body().string();
            // Any non-2xx answer throws IllegalStateException with the status and body; tests
            // catch it to detect a refusal.
            if (!response.isSuccessful()) {
                throw new IllegalStateException(method + " " + path + " answered " + response.code() + ": " + text);
            }
            // An empty answer body gives null rather than a parse error.
            return text.isEmpty() ? null : new JsonParser().parse(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
