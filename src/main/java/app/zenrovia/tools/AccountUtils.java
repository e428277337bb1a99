package app.zenrovia.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.apache.commons.lang3.ArrayUtils;

import static app.zenrovia.sync.Constants.CHAT_PASSWORD;
import static app.zenrovia.sync.Constants.DB_USER_ID;
import static app.zenrovia.sync.Constants.ZENROVIA_ACCOUNT_TYPE;
import static app.zenrovia.sync.Constants.ZENROVIA_AUTHTOKEN_TYPE_ALL;

/**
 * Contains utility methods dealing with Accounts.
 *
 */
public class AccountUtils {

    /**
     * Check whether an Account of the given type exists
     */
    public static boolean accountExists(Context context, String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        return accountManager.getAccountsByType(accountType).length > 0;
    }


    /**
     * Convenience method that returns the current Zenrovia user's ID (needed by APIs).  At the moment, we only support one account on the device.
     *
     * @return -1 if no account is found
     */
    public static Long getZenroviaAccountId(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ZENROVIA_ACCOUNT_TYPE);
        // The user id lives in the account's user data; if that entry is missing, Long.valueOf
        // fails with a NumberFormatException.
        return ArrayUtils.isEmpty(accounts) ? -1L : Long.valueOf(accountManager.getUserData(accounts[0], DB_USER_ID));
    }

    /**
     * Returns the current Zenrovia Session Key to be used for authentication against the REST API.
     *
     * @return a String containing the Auth Token.
     */
    public static String getZenroviaAuthToken(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Unlike the other getters this assumes an account exists: with none, indexing [0] throws
        // ArrayIndexOutOfBoundsException.
        Account account = accountManager.getAccountsByType(ZENROVIA_ACCOUNT_TYPE)[0];
        return accountManager.peekAuthToken(account, ZENROVIA_AUTHTOKEN_TYPE_ALL);

    }

    public static String getZenroviaChatPassword(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ZENROVIA_ACCOUNT_TYPE);
        // Returns null both when there is no account and when no chat password is stored.
        return ArrayUtils.isEmpty(accounts) ? null : accountManager.getUserData(accounts[0], CHAT_PASSWORD);
    }

    public static Account getZenroviaAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ZENROVIA_ACCOUNT_TYPE);
        // Only the first account is used, since at most one is ever created.
        return ArrayUtils.isEmpty(accounts) ? null : accounts[0];
    }
}
