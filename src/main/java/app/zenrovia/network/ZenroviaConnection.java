package app.zenrovia.network;

import android.accounts.AccountManager;
import android.content.Context;

import app.zenrovia.R;
import app.zenrovia.network.dto.ZenroviaStatusDTO;
import app.zenrovia.network.dto.deserializer.ISODateAdapter;
import app.zenrovia.network.dto.deserializer.ZenroviaStatusDeserializer;
import app.zenrovia.network.impl.ZenroviaMockConnector;
import app.zenrovia.sync.ZenroviaSyncAdapter;
import app.zenrovia.tools.AccountUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Provides connection to zenrovia API
 */
public class ZenroviaConnection {

    /**
     * Every caller gets a connector built against the live API; the mock connector is never
     * returned from here.
     */
    public static ZenroviaConnector get(Context context) {
        return createProductionConnector(context);
    }

    /**
     * Builds the in-memory mock connector; nothing in this class calls it.
     */
    private static ZenroviaConnector createMockConnector(Context context) {
        return new ZenroviaMockConnector(context);
    }

    /**
     * The token is read once, when the connector is built, so a connector made before login never
     * sends a session key, and one made before the token changes keeps sending the old token.
     */
    private static ZenroviaConnector createProductionConnector(final Context context) {
        String token = null;
        if (AccountUtils.accountExists(context, "zenrovia.app")) {
            token = AccountUtils.getZenroviaAuthToken(context);
        }
        // Copied into a final local so that the request interceptor lambda can capture it.
        final String authToken = token;

        // The API uses snake_case field names, so Java fields such as firstName map to first_name.
        // The explicit Date adapter takes precedence over the date format pattern for Date values.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .registerTypeAdapter(Date.class, new ISODateAdapter())
                .registerTypeAdapter(ZenroviaStatusDTO.class, new ZenroviaStatusDeserializer()).create();

        // The SSL setup must be applied before the client is wrapped in OkClient and handed to the
        // adapter.
        OkHttpClient okClient = new OkHttpClient();
        configureSsl(okClient);
        RestAdapter restAdapter = new RestAdapter.Builder()
                // requests carry the session key in the URL, so they are not logged
                .setLogLevel(RestAdapter.LogLevel.NONE)
                // the system property zenrovia.api.endpoint points the app at another server
                .setEndpoint(System.getProperty("zenrovia.api.endpoint", "https://api.zenrovia.me"))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okClient))
                .setErrorHandler(cause -> {
                    // An expired session is reported as a JSON 400 response; drop the stored token and resync
                    if (!cause.isNetworkError()) {
                        // The response can be null even for a non-network error, for example a
                        // conversion failure, so it is checked before reading its status.
                        Response response = cause.getResponse();
                        if (response != null && response.getStatus() == 400 && response.getBody() != null) {

                            // The body is known to be present here;
                            // mimeType() is read without a null check.
                            String contentType = response.getBody().mimeType();
                            if (contentType.startsWith("application/json")) {
                                try {
                                    // The body stream is consumed here, so the original
                                    // RetrofitError passed on to the caller may no longer have a
                                    // readable body.
                                    InputStream in = response.getBody().in();
                                    String content = IOUtils.toString(in);
                                    // Only this exact message text in the body triggers the token
                                    // reset; any other 400 response is passed through untouched.
                                    if (content.contains("no session for user")) {
                                        AccountManager accountManager = AccountManager.get(context);
                                        // The token passed to invalidateAuthToken is read again
                                        // from the account rather than taken from authToken, so it
                                        // matches whatever the account currently holds.
                                        accountManager.invalidateAuthToken("zenrovia.app", AccountUtils.getZenroviaAuthToken(context));
                                        ZenroviaSyncAdapter.requestSync();
                                    }
                                    // If reading throws, this close is skipped and the stream is
                                    // left open.
                                    in.close();
                                } catch (IOException e) {
                                    // if we can't read the stream, just ignore it
                                }
                            }
                        }
                    }
                    // The original error is always returned, so the failing call still throws to
                    // its caller even after the token has been invalidated.
                    return cause;
                })
                .setRequestInterceptor(requestFacade -> {
                    // add the interface language
                    requestFacade.addQueryParam("interface_language", Locale.getDefault().getLanguage());

                    // add the client_key
                    requestFacade.addQueryParam("client_key", context.getString(R.string.zenrovia_api_key));

                    // add session_key if it exists
                    if (authToken != null)
                        requestFacade.addQueryParam("session_key", authToken);
                })
                .build();

        // Every method in ZenroviaConnector goes through the interceptor, so each request carries
        // interface_language and client_key, plus session_key when a token was present when the
        // connector was built.
        return restAdapter.create(ZenroviaConnector.class);
    }

    /**
     * Installs an SSL socket factory built from an empty key store and the platform's default
     * trust managers.
     *
     * @param client http client for retrofit adapter
     *
     */
    private static void configureSsl(OkHttpClient client) {
        // Every failure is only printed, so the client keeps OkHttp's default socket factory and
        // requests still go out.
        try {
            // The "SSL" protocol name lets the provider pick the protocol version it negotiates.
            SSLContext sc = SSLContext.getInstance("SSL");
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key store is never loaded, so there are no client certificates to present.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyManagerFactory.init(keyStore, null);
            // Passing null for trust managers makes SSLContext use the platform default trust
            // managers, so server certificates are still checked against the system store.
            sc.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

            client.setSslSocketFactory(sc.getSocketFactory());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }
    }
}
