package app.zenrovia.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import static app.zenrovia.sync.Constants.ZENROVIA_ACCOUNT_TYPE;
import static app.zenrovia.sync.Constants.ZENROVIA_AUTHTOKEN_TYPE_ALL;

/**
 * Helper class that handles Account related aspects that are somewhat Android-specific and don't require HTTP connections (that's for the Authenticator).
 *
 */
public class ZenroviaAccountHelper {

    private static final String TAG = ZenroviaAccountHelper.class.getSimpleName();
    private final AccountManager accountManager;

    public ZenroviaAccountHelper(Context context) {
        accountManager = AccountManager.get(context);
    }

    /**
     * Create a new Zenrovia account in the sytem.
     *
     * @param username the account name
     * @param userData user data stored with the account
     * @throws AccountExistsException In case the user tries to create multiple accounts which is not allowed in zenrovia
     */
    public void createZenroviaAccount(String username, String password, String authToken, Bundle userData) throws AccountExistsException {
        // Builds the account object before the check, but nothing is registered until the check
        // passes, so a rejected call leaves the system unchanged.
        Account newAccount = new Account(username, ZENROVIA_ACCOUNT_TYPE);
        // Only one account of this type is allowed on the device, matching the check in the
        // authenticator's addAccount.
        if (accountManager.getAccountsByType(ZENROVIA_ACCOUNT_TYPE).length > 0) {
            Log.e(TAG, "OOPS, a Zenrovia Account already exists. How did that happen? Aborting.");
            throw new AccountExistsException();
        }
        // The token is stored only after the account exists, because the account manager attaches
        // tokens to a registered account.
        accountManager.addAccountExplicitly(newAccount, password, userData);
        accountManager.setAuthToken(newAccount, ZENROVIA_AUTHTOKEN_TYPE_ALL, authToken);
        // Automatic sync is turned on before the first sync request so that the request is
        // honoured for the new account.
        ContentResolver.setSyncAutomatically(newAccount, ZenroviaProvider.getAuthority(), true);
        ZenroviaSyncAdapter.requestSync();
    }

    /**
     * Change an Account's password associated with the Zenrovia account type.
     */
    public void changePassword(String accountName, String newPassword) {
        // No lookup is done first; the account is identified by its name and type alone.
        Account account = new Account(accountName, ZENROVIA_ACCOUNT_TYPE);
        accountManager.setPassword(account, newPassword);
    }
}
