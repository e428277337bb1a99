/*
 * Shows two multiple-choice lists, contacts within 15 km from the local contact-location table and
 * email rows from the phone's address book, each filled by its own GenericCursorLoader, and sends
 * one request naming the user ids and addresses picked. The ListViews hold the checked state: the
 * adapters read it when drawing a row, clicks redraw the tapped row, and send reads it to build
 * the recipients. On create a background task also rewrites the cached locations from the server.
 * Sending first resolves a town name off the main thread, then posts through ZenroviaConnection
 * and restores the button and progress bar when the callback returns.
 */
package app.zenrovia;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.zenrovia.adapter.shockwaeveContactsCursorAdapter;
import app.zenrovia.adapter.shockwaeveEmailContactsCursorAdapter;
import app.zenrovia.database.ContactsLocationDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.LocationDTO;
import app.zenrovia.network.dto.MyUserDTO;
import app.zenrovia.network.dto.ShockwaeveDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.util.LocationHelper;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shake target: lists my contacts nearby, from the cached contact locations, and the phone contacts
 * that have an email address, and sends a zenrovia to the ones picked.
 */
public class ShockwaeveActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Log tag for the refresh, send and geocoder messages.
     */
    private static final String TAG = ShockwaeveActivity.class.getSimpleName();

    /**
     * Loader ids; onLoadFinished and onLoaderReset switch on loader.getId() with these values, so
     * the two must differ.
     */
    private static final int LOADER_ID_CONTACTS_NEARBY = 0;
    private static final int LOADER_ID_PHONE_CONTACTS = 1;

    /**
     * The shockwaeve adapters read address book columns for this filter value and
     * contacts_location columns for any other.
     */
    private static final String FILTER_PHONE_CONTACTS = "Contacts";
    private static final String FILTER_CONTACTS_NEARBY = "Waevers";

    /**
     * Contacts farther away than this many kilometres are not listed; it is the outer edge of the
     * "nearby" band of the home stream.
     */
    private static final String MAX_DISTANCE_KM = "15";

    /**
     * Package-private so the injector in this package can assign them; null until
     * ButterKnife.inject runs in onCreate.
     */
    @InjectView(R.id.list_shockwaeve_waevers) ListView contactsNearbyListView;
    @InjectView(R.id.text_hint_no_waevers_nearby) TextView noContactsNearbyHint;
    @InjectView(R.id.list_shockwaeve_phone_contacts) ListView phoneContactsListView;
    @InjectView(R.id.text_hint_no_phone_contacts) TextView noPhoneContactsHint;
    @InjectView(R.id.button_send_shockwaeve) Button sendButton;
    @InjectView(R.id.progress_shockwaeve) ProgressBar progress;

    /**
     * Created in onCreate with no cursor; each gets its cursor in onLoadFinished.
     */
    private shockwaeveContactsCursorAdapter contactsNearbyAdapter;
    private shockwaeveEmailContactsCursorAdapter phoneContactsAdapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ShockwaeveActivity.class));
    }

    /**
     * The order matters: the layout is set before the views are injected, the adapters exist
     * before initLoader, because initLoader may hand an existing cursor to onLoadFinished at once,
     * and that method uses the adapters and views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shockwaeve);
        ButterKnife.inject(this);
        setTitle(R.string.shockwaeve_activity_title);

        // The adapters are subclassed only to draw the tick of the rows the lists hold as checked,
        // so recycled rows show their own state.
        contactsNearbyAdapter = new shockwaeveContactsCursorAdapter(this, null, FILTER_CONTACTS_NEARBY) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                // CursorAdapter moves the cursor to the row being bound, so cursor.getPosition()
                // is that row's list position, the key isItemChecked reads.
                showTick(view, contactsNearbyListView.isItemChecked(cursor.getPosition()));
            }
        };
        phoneContactsAdapter = new shockwaeveEmailContactsCursorAdapter(this, null, FILTER_PHONE_CONTACTS) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                showTick(view, phoneContactsListView.isItemChecked(cursor.getPosition()));
            }
        };

        // In multiple-choice mode the list keeps one checked flag per position and toggles it on
        // each click; getCheckedUserIds and getCheckedEmails read those flags.
        contactsNearbyListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactsNearbyListView.setAdapter(contactsNearbyAdapter);
        // The list toggles the checked state itself before calling back, so the tick follows it.
        contactsNearbyListView.setOnItemClickListener((parent, view, position, id) ->
                showTick(view, contactsNearbyListView.isItemChecked(position)));

        phoneContactsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        phoneContactsListView.setAdapter(phoneContactsAdapter);
        phoneContactsListView.setOnItemClickListener((parent, view, position, id) ->
                showTick(view, phoneContactsListView.isItemChecked(position)));

        sendButton.setOnClickListener(v -> send());

        // The cached rows are shown straight away; refreshContactLocations then rewrites that
        // table in the background.
        getLoaderManager().initLoader(LOADER_ID_CONTACTS_NEARBY, null, this);
        getLoaderManager().initLoader(LOADER_ID_PHONE_CONTACTS, null, this);

        // The task gets the application context, so it holds no reference to this activity while
        // it runs.
        refreshContactLocations(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any croutons still queued, so none are shown for this activity after it is gone.
        Crouton.cancelAllCroutons();
    }

    /**
     * Rows without the tick view are left as they are; INVISIBLE rather than GONE keeps the tick's
     * space, so a row's layout does not shift when it is toggled.
     */
    private static void showTick(View row, boolean checked) {
        View tick = row.findViewById(R.id.shockwaeve_contact_selected);
        if (tick != null) {
            tick.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final Context context = getApplicationContext();
        switch (id) {
            case LOADER_ID_CONTACTS_NEARBY:
                // MAX_DISTANCE_KM goes to the query as the text "15".
                return new GenericCursorLoader(context, () ->
                        DatabaseFactory.getContactsLocationDatabase(context).getContactsLocation(MAX_DISTANCE_KM));
            case LOADER_ID_PHONE_CONTACTS:
                // The columns are the ones the email adapter reads; address data rows carry the
                // contact's name and photo. A missing contacts permission ends in a null cursor.
                final String[] projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.PHOTO_URI,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.DATA
                };
                // With no selection every email data row is returned, sorted by name; a contact
                // with two addresses gives two rows, one per address.
                return new GenericCursorLoader(context, () ->
                        context.getContentResolver().query(
                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                projection,
                                null,
                                null,
                                ContactsContract.Contacts.DISPLAY_NAME));
            default:
                // onCreate only ever starts loaders with the two ids above.
                throw new IllegalArgumentException("Not my Loader!");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor and an empty one are treated alike: the list is hidden and its hint shown.
        boolean empty = data == null || data.getCount() == 0;
        switch (loader.getId()) {
            case LOADER_ID_CONTACTS_NEARBY:
                // swapCursor returns the old cursor without closing it, leaving it to the loader
                // that produced it.
                contactsNearbyAdapter.swapCursor(data);
                contactsNearbyListView.setVisibility(empty ? View.GONE : View.VISIBLE);
                noContactsNearbyHint.setVisibility(empty ? View.VISIBLE : View.GONE);
                break;
            case LOADER_ID_PHONE_CONTACTS:
                phoneContactsAdapter.swapCursor(data);
                phoneContactsListView.setVisibility(empty ? View.GONE : View.VISIBLE);
                noPhoneContactsHint.setVisibility(empty ? View.VISIBLE : View.GONE);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapters let go of the cursors here, so neither reads a cursor after its loader has
        // released it.
        switch (loader.getId()) {
            case LOADER_ID_CONTACTS_NEARBY:
                contactsNearbyAdapter.swapCursor(null);
                break;
            case LOADER_ID_PHONE_CONTACTS:
                phoneContactsAdapter.swapCursor(null);
                break;
        }
    }

    /**
     * Stores the last known location of each of my contacts from the server; the change
     * notification then reloads the list of contacts nearby. Failures are logged and the cached
     * rows stay as they are.
     */
    private void refreshContactLocations(final Context context) {
        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of
        // queueing it behind them on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A network error, or a null user, throws and ends in the catch below, leaving
                    // the table unchanged.
                    MyUserDTO myUser = ZenroviaConnection.get(context).getMyUserNew();
                    List<UserDTO> contacts = myUser.getContacts();
                    if (contacts == null) {
                        return null;
                    }
                    ContactsLocationDatabase contactsLocationDatabase = DatabaseFactory.getContactsLocationDatabase(context);
                    for (UserDTO contact : contacts) {
                        LocationDTO location = contact.getLastKnownLocation();
                        // Contacts without an id or a location are skipped, and any row already
                        // stored for them stays.
                        if (contact.getId() == null || location == null) {
                            continue;
                        }
                        // For example first name "Ann" and last name "Lee" are stored as "Ann
                        // Lee".
                        String name = contact.getFirstName() + " " + contact.getLastName();
                        DatabaseFactory.retryOnLocked(() -> contactsLocationDatabase.insertOrUpdate(
                                contact.getId(),
                                name,
                                String.valueOf(location.getLatitude()),
                                String.valueOf(location.getLongitude()),
                                contact.getAvatarUrl()));
                    }
                    // One change notification after all the writes rather than one per contact; if
                    // a write throws first, this line is not reached and the rows already written
                    // appear only on a later reload.
                    contactsLocationDatabase.notifyChange();
                } catch (Exception e) {
                    Log.e(TAG, "Problem refreshing the contacts' locations", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * getCheckedItemPositions also keeps positions that were unchecked with the value false, hence
     * the valueAt test, and positions beyond a shorter, reloaded cursor are ignored. The
     * LinkedHashSet drops repeated ids and keeps list order: checked positions 0 and 3 holding the
     * same user give one id.
     */
    private List<Long> getCheckedUserIds() {
        Set<Long> userIds = new LinkedHashSet<>();
        SparseBooleanArray checked = contactsNearbyListView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.valueAt(i) && position < contactsNearbyAdapter.getCount()) {
                userIds.add(Long.valueOf(contactsNearbyAdapter.getItem(position).getUserID()));
            }
        }
        return new ArrayList<>(userIds);
    }

    /**
     * Works like getCheckedUserIds; null addresses are skipped, and the same address picked from
     * two contacts is sent once.
     */
    private List<String> getCheckedEmails() {
        Set<String> emails = new LinkedHashSet<>();
        SparseBooleanArray checked = phoneContactsListView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.valueAt(i) && position < phoneContactsAdapter.getCount()) {
                String email = phoneContactsAdapter.getItem(position);
                if (email != null) {
                    emails.add(email);
                }
            }
        }
        return new ArrayList<>(emails);
    }

    /**
     * Sends one zenrovia to every picked contact and address. The message names the town the
     * device was last seen in, which is looked up off the main thread.
     */
    private void send() {
        // The recipients are read from the lists here, on the main thread, and captured at this
        // moment; changing the ticks while sending does not alter this request.
        final List<Long> userIds = getCheckedUserIds();
        final List<String> emails = getCheckedEmails();
        if (userIds.isEmpty() && emails.isEmpty()) {
            Crouton.showText(this, getResources().getString(R.string.shockwaeve_activity_nobody_selected), Style.ALERT);
            return;
        }

        FlurryAgent.logEvent("ShockZenrovia to Contacts Sent");
        // The button stays disabled until the callback below runs, so a second tap cannot start
        // another request meanwhile.
        showSending(true);
        final Context context = getApplicationContext();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread because findShortLocation waits on the location
                // provider and the geocoder; the body becomes the message text, a space and for
                // example "Town, Country".
                return getResources().getString(R.string.shockwaeve_activity_zenrovia_text) + " " + findShortLocation(context);
            }

            @Override
            protected void onPostExecute(String body) {
                // Empty lists go as null, so the server gets only the kinds of recipients picked.
                ShockwaeveDTO shockwaeveDTO = new ShockwaeveDTO(userIds.isEmpty() ? null : userIds, body);
                shockwaeveDTO.setMails(emails.isEmpty() ? null : emails);
                // Retrofit delivers success and failure on the main thread, so they can touch the
                // views directly.
                ZenroviaConnection.get(context).pushShockZenrovia(shockwaeveDTO, new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        // If the activity is closing, the result is not shown.
                        if (isFinishing()) {
                            return;
                        }
                        showSending(false);
                        // The picks are cleared only after a success, so after a failure the same
                        // recipients stay checked for another try.
                        clearSelection();
                        Crouton.showText(ShockwaeveActivity.this, getResources().getString(R.string.shockwaeve_activity_sent), Style.CONFIRM);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e(TAG, "Could not send ShockZenrovia.", error);
                        if (isFinishing()) {
                            return;
                        }
                        showSending(false);
                        Crouton.showText(ShockwaeveActivity.this, getResources().getString(R.string.shockwaeve_activity_send_failed), Style.ALERT);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    private void showSending(boolean sending) {
        sendButton.setEnabled(!sending);
        progress.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    /**
     * clearChoices resets the lists' checked flags; notifyDataSetChanged rebinds the visible rows
     * so bindView hides their ticks.
     */
    private void clearSelection() {
        contactsNearbyListView.clearChoices();
        phoneContactsListView.clearChoices();
        contactsNearbyAdapter.notifyDataSetChanged();
        phoneContactsAdapter.notifyDataSetChanged();
    }

    /**
     * "Town, Country" of the last known fix, or only the part the geocoder knows. Without a fix or
     * an address the generic fallback text is used. Blocks, so it must run off the main thread.
     */
    private String findShortLocation(Context context) {
        String fallback = context.getResources().getString(R.string.shockwaeve_activity_somewhere);
        // onLocationChanged is left empty because only the last known fix is read here; no updates
        // are handled.
        LocationHelper locationHelper = new LocationHelper(context) {
            @Override
            public void onLocationChanged(Location location) {
            }
        };
        try {
            Location location = locationHelper.getLastKnownLocation();
            if (location == null) {
                return fallback;
            }
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            // Asks for at most one address, and only that first one is read.
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return fallback;
            }
            String locality = addresses.get(0).getLocality();
            String country = addresses.get(0).getCountryName();
            // Both parts give "Town, Country", one part is returned alone, and neither falls
            // through to the fallback below.
            if (locality != null && country != null) {
                return locality + ", " + country;
            } else if (locality != null) {
                return locality;
            } else if (country != null) {
                return country;
            }
        } catch (Exception e) {
            // A missing location permission or an unreachable geocoder leaves the fallback text.
            Log.w(TAG, "Could not look up the current town", e);
        }
        // Reached when the address has neither a town nor a country, or after an exception.
        return fallback;
    }
}
