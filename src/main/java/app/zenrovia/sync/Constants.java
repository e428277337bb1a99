/*
 * Shared constants used with AccountManager and elsewhere: the account type, the auth token type,
 * user-data key names and an activity request code.
 */
package app.zenrovia.sync;

public class Constants {

    public static final String ZENROVIA_ACCOUNT_TYPE = "zenrovia.app";
    public static final String ZENROVIA_AUTHTOKEN_TYPE_ALL = "full_token";
    public static final String CHAT_PASSWORD = "chat_password";
    public static final int REQUEST_CODE_SEND_LOCATION = 200;
    public static final String DB_USER_ID = "user_id";
    public static final String EARLIEST_CHAT_NOTIFICATION = "earliest_chat_notification";
}
