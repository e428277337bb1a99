/*
 * Sign-in screen that hosts a login fragment, swaps in a registration fragment on demand, and
 * hands an account result back to the account manager. onCreate adds or restores the login
 * fragment by its "login" tag and wires the register button. It also starts two loaders over the
 * device owner's profile data, one for the display name and one for the email. onLoadFinished
 * keeps the first value of each and passes the email to the login fragment. When authentication
 * completes, setAccountNameAndFinish either creates the account or changes its password, then
 * returns the result bundle.
 */
package app.zenrovia;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.Button;

import app.zenrovia.sync.AccountExistsException;
import app.zenrovia.sync.ZenroviaAccountHelper;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class AccountActivity
        extends AccountAuthenticatorActivity
		implements
            LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String TAG = AccountActivity.class.getSimpleName();

    /**
     * Intent extra keys. ARG_USERNAME prefills the login fragment. ARG_OPEN_MAIN_ACTIVITY opens
     * MainActivity after a new account is created. ARG_CREATE_NEW_ACCOUNT chooses between creating
     * an account and changing a password.
     */
    public static final String ARG_USERNAME = "username";
    public static final String ARG_OPEN_MAIN_ACTIVITY = "goto_main_after";
    public static final String ARG_CREATE_NEW_ACCOUNT = "create_account";

    /**
     * Loader ids; onCreateLoader and onLoadFinished switch on them to tell the name query from the
     * email query.
     */
    private static final int LOADER_ID_NAME = 0;
    private static final int LOADER_ID_EMAIL = 1;

	@InjectView(R.id.button_register) Button registerButton;

    /**
     * First profile email and display name; null until onLoadFinished fills them, and passed to
     * RegisterFragment when the register button is clicked.
     */
    private String userSystemEmail;
    private String userSystemName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        ButterKnife.inject(this);

        // A new login fragment is added only on first creation. After a configuration change the
        // fragment manager restores it, so it is looked up by tag instead of being added a second
        // time.
        if (savedInstanceState == null) {
            loginFragment = LoginFragment.newInstance(getIntent().getStringExtra(ARG_USERNAME), null);
            getFragmentManager().beginTransaction().add(R.id.container, loginFragment, "login").commit();
        } else {
            loginFragment = (LoginFragment)getFragmentManager().findFragmentByTag("login");
        }

        // Shows the registration fragment in its own container and removes the login fragment in
        // the same transaction. It is seeded with whatever profile email and name have loaded so
        // far. addToBackStack lets back undo both the add and the remove.
        registerButton.setOnClickListener(v -> {
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container_register_fragment, RegisterFragment.newInstance(userSystemEmail, userSystemName, null))
                    .remove(loginFragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("")
                    .commit();
        });

		// Init email suggestion
        getLoaderManager().initLoader(LOADER_ID_NAME, null, this);
        getLoaderManager().initLoader(LOADER_ID_EMAIL, null, this);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending Crouton messages so none are shown for this destroyed activity.
        Crouton.cancelAllCroutons();
    }

    /**
     * Current login fragment, set in onCreate and read by the register click and by
     * onLoadFinished.
     */
    LoginFragment loginFragment;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    };

	/**
	 * Called when the authentication process completes.
	 */
	public void setAccountNameAndFinish(String username, String password, String authtoken, Long myId)
	{
		// Both token and id are required; the id is stored as a string under user_id in the
		// account's user data.
		if (authtoken == null) {
			throw new IllegalArgumentException("AuthToken must not be null");
		}

		if (myId == null) {
			throw new IllegalArgumentException("id must not be null");
		}

		ZenroviaAccountHelper accountHelper = new ZenroviaAccountHelper(this);
		final Bundle userData = new Bundle();
		userData.putString("user_id", String.valueOf(myId));

		// Defaults to true, so an intent without this extra creates a new account.
		boolean createAccount = getIntent().getBooleanExtra(ARG_CREATE_NEW_ACCOUNT, true);

		if (createAccount) {

			try {
				accountHelper.createZenroviaAccount(username, password, authtoken, userData);
				if (getIntent().getBooleanExtra(ARG_OPEN_MAIN_ACTIVITY, false)) {
					startActivity(new Intent(this, MainActivity.class));
				}
			} catch (AccountExistsException e) {
				finish();
			}

		} else {
			// For an existing account only the stored password is updated; the token and user data
			// are still returned in the result below.
			accountHelper.changePassword(username, password);
		}

		// AccountAuthenticatorActivity hands this bundle back to the account manager when the
		// activity finishes, so it is set before finish is called.
		final Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, "zenrovia.app");
		result.putString(AccountManager.KEY_ACCOUNT_NAME, username);
		result.putString(AccountManager.KEY_PASSWORD, password);
		result.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
		result.putBundle(AccountManager.KEY_USERDATA, userData);
		setAccountAuthenticatorResult(result);
		finish();
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // Both queries read the profile's data rows filtered by MIME type; the loader id picks the
        // columns, the MIME type argument and the sort order.
        String[] projection = new String[0];
        String selection = ContactsContract.Data.MIMETYPE + " = ?";
        String contentItemType = null;
        String sortOrder = null;

        switch (id) {
            case LOADER_ID_EMAIL:
                projection = ArrayUtils.toArray(CommonDataKinds.Email.DATA, CommonDataKinds.Email.IS_PRIMARY);
                contentItemType = CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                // Sorting on IS_PRIMARY descending puts a row marked primary first, so the first
                // row that onLoadFinished keeps is that address.
                sortOrder = CommonDataKinds.Email.IS_PRIMARY + " DESC";
                break;
            case LOADER_ID_NAME:
                projection = ArrayUtils.toArray(CommonDataKinds.StructuredName.DISPLAY_NAME);
                // The name loader filters on the structured-name MIME type.
                contentItemType = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
                break;
        }

        // Single argument that fills the "?" in the MIME type selection.
        String[] selectionArgs = ArrayUtils.toArray(contentItemType);

        // Appending the data directory to the profile URI addresses the device owner's own contact
        // data rows rather than every contact.
        return new CursorLoader(
                this,
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final List<String> emails = new ArrayList<String>();
        final List<String> names = new ArrayList<String>();

        // Visits every row; on an empty cursor moveToFirst leaves it after the last row and the
        // loop body never runs.
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            // One method serves both loaders, and both columns map to the same data column, so the
            // loader id decides which list is filled; the other index stays -1.
            final int emailIndex = loader.getId() == LOADER_ID_EMAIL ? cursor.getColumnIndex(CommonDataKinds.Email.DATA) : -1;
            final int nameIndex = loader.getId() == LOADER_ID_NAME ? cursor.getColumnIndex(CommonDataKinds.StructuredName.DISPLAY_NAME) : -1;

            if (emailIndex != -1) {
                emails.add(cursor.getString(emailIndex));
            }

            if (nameIndex != -1) {
                names.add(cursor.getString(nameIndex));
            }

            cursor.moveToNext();
        }

        // Only the first email is kept. The login fragment receives it only while resumed;
        // otherwise it waits in userSystemEmail for the register flow.
        if (!emails.isEmpty()) {
            userSystemEmail = emails.get(0);

            if (loginFragment != null && loginFragment.isResumed()) {
                loginFragment.suggestEmail(userSystemEmail);
            }
        }

        if (!names.isEmpty()) {
            // First display name row; used only as an argument to RegisterFragment.
            userSystemName = names.get(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing here
    }
}
