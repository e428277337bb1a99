/*
 * Account authenticator for the Zenrovia account type, which the system reaches through
 * AuthenticatorService. addAccount allows at most one account on the device. It reports an error
 * when one already exists, and otherwise returns an intent that opens AccountActivity in create
 * mode. getAuthToken returns the cached session key, or logs in with the stored password to get a
 * new one. If neither yields a key, it returns an AccountActivity intent so the password can be
 * entered again. confirmCredentials returns null, and editProperties, getAuthTokenLabel,
 * updateCredentials and hasFeatures throw UnsupportedOperationException.
 */
package app.zenrovia.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.zenrovia.AccountActivity;
import app.zenrovia.R;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.LoginDTO;
import app.zenrovia.network.dto.LoginResponseDTO;

import retrofit.RetrofitError;

import static app.zenrovia.sync.Constants.ZENROVIA_ACCOUNT_TYPE;
import static app.zenrovia.sync.Constants.ZENROVIA_AUTHTOKEN_TYPE_ALL;

/**
 * The zenrovia Authenticator.
 *
 */
public class ZenroviaAuthenticator extends AbstractAccountAuthenticator {

    private static final String TAG = ZenroviaAuthenticator.class.getSimpleName();

    /**
     * Used both to build AccountActivity intents and to fetch the AccountManager on each call.
     */
    private Context context;

    public ZenroviaAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle extras;
        // Any other account type throws instead of returning an error bundle.
        if (!ZENROVIA_ACCOUNT_TYPE.equals(accountType)) {
            throw new IllegalArgumentException(String.format("Cannot create account for account type \"%s\"", accountType));
        }

        if (accountExists(accountType)) {
            // Only one Account is supported for the whole application, so a second one is not allowed.
            Log.i(TAG, String.format("There already is an account of type \"%s\"", accountType));
            // Error code 1 with a localized message goes to the response, and the empty bundle
            // returned with it carries no intent, so nothing is launched.
            response.onError(1, context.getString(R.string.authenticator_you_can_only_have_one_account));
            extras = new Bundle();
        } else {
            // Launch AccountActivity to create new account

            extras = new Bundle();
            Intent i = new Intent(context, AccountActivity.class);
            i.putExtra("create_account", true);
            extras.putParcelable(AccountManager.KEY_INTENT, i);
            // The response travels inside the result bundle together with the intent, and
            // create_account true asks AccountActivity for a new account.
            extras.putParcelable(AccountManager.KEY_ACCOUNT_MANAGER_RESPONSE, response);
        }
        return extras;
    }

    /**
     * True when at least one account of the given type is registered; addAccount calls it only
     * after confirming the type is the Zenrovia one.
     */
    private boolean accountExists(String accountType) {
        final AccountManager am = AccountManager.get(context);
        Account[] existingAccounts = am.getAccountsByType(accountType);
        return existingAccounts.length > 0;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }


    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        Bundle result = new Bundle();

        // If the caller requested an authToken type we don't support, then return an error
        if (!ZENROVIA_AUTHTOKEN_TYPE_ALL.equals(authTokenType)) {
            // Error code 2 with a message naming the rejected type; the bundle then holds no token
            // and no intent.
            result.putInt(AccountManager.KEY_ERROR_CODE, 2);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, String.format("Authtoken type \"%s\" unknown.", authTokenType));
        } else {
            // Otherwise, try to get the authToken using stored password (or by reauthenticating to the server)
            final AccountManager am = AccountManager.get(context);
            // peekAuthToken only reads the stored token and makes no network call; null or empty
            // leads to a login below.
            String authToken = am.peekAuthToken(account, authTokenType);

            // Lets get a new authToken if we don't have one locally
            if (TextUtils.isEmpty(authToken)) {
                ZenroviaConnector conn = ZenroviaConnection.get(context);
                try {
                    // Logs in with the account name and the password AccountManager stored for it,
                    // and the session key from the reply becomes the token.
                    LoginResponseDTO loginResponseDTO = conn.userLogin(new LoginDTO(account.name, am.getPassword(account)));
                    authToken = loginResponseDTO.getSessionKey();
                } catch (RetrofitError e) {
                    if (e.isNetworkError()) {
                        // Only network failures leave the method as an exception; any other
                        // Retrofit error is reported as error 9 and execution continues with
                        // authToken still empty.
                        throw new NetworkErrorException(e);
                    }
                    // The generic getAuthToken() doesn't allow us to throw any more meaningful exceptions (such as InvalidCredentials)
                    response.onError(9, e.getMessage());
                }
            }

            // Reached empty when no token was stored and the login either returned no session key
            // or failed with a non-network error.
            if (TextUtils.isEmpty(authToken)) {
                // No token could be obtained, so the user needs to reenter the password
                final Intent intent = new Intent(context, AccountActivity.class);
                intent.putExtra("username", account.name);
                // The username plus create_account false tell AccountActivity to re-authenticate
                // this existing account instead of creating one.
                intent.putExtra("create_account", false);
                result.putParcelable(AccountManager.KEY_INTENT, intent);
                result.putParcelable(AccountManager.KEY_ACCOUNT_MANAGER_RESPONSE, response);
            } else {
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            }
        }
        return result;

    }

    @Override
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
