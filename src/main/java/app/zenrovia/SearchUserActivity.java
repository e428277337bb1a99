/*
 * Shows a screen for finding users through a server, built on three cursor loaders. On start, the
 * device's contact email rows are loaded and their addresses are sent to the server, and matching
 * users are written to the local user database. Their ids then drive a second loader that reads
 * those users back for the recommendations list. Pressing Enter in the input box asks the server
 * by the typed text, stores the hits the same way, and a third loader shows them in place of the
 * recommendations. The network callbacks fill the shared id lists in place, and the loader queries
 * read them; a floating menu offers share actions by WhatsApp, SMS or email.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.adapter.UserCursorAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.RecommendationsDTO;
import app.zenrovia.network.dto.SearchStringDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.util.ViewUtil;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;

public class SearchUserActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids used by onCreateLoader and onLoadFinished; any other id makes onCreateLoader
     * throw.
     */
    private static final int LOADER_ID_RECOMMENDATIONS = 0;
    private static final int LOADER_ID_USERS = 1;
    private static final int LOADER_ID_SEARCHES = 2;
    /**
     * Intent extra key under which start passes the user id as a long.
     */
    private static final String EXTRA_USER_ID = "user_id";

    /**
     * Both fields are bound to the same view id, so after inject they refer to one EditText; the
     * key listener and the action label use inputText.
     */
    @InjectView(R.id.text_message_input)
    EditText searchEditText;
    @InjectView(R.id.text_message_input)
    EditText inputText;
    @InjectView(R.id.recommendations_or_results_text)
    TextView sectionText;
    @InjectView(R.id.results_text)
    TextView sectionResultsText;
    @InjectView(R.id.button_back)
    ImageButton buttonBack;
    @InjectView(R.id.container_contacts)
    LinearLayout contactsContainer;
    @InjectView(R.id.container_search_results)
    LinearLayout resultsContainer;
    @InjectView(R.id.text_hint_no_recommendation)
    TextView noRecommendationsHint;
    @InjectView(R.id.text_hint_no_results)
    TextView noResultsHint;
    @InjectView(R.id.list_contacts)
    ListView listContacts;
    @InjectView(R.id.list_search_results)
    ListView listSearchResults;
    @InjectView(R.id.multiple_actions)
    FloatingActionMenu famMenu;
    @InjectView(R.id.action_whatsapp)
    FloatingActionButton fabWhatsapp;
    @InjectView(R.id.action_sms)
    FloatingActionButton fabSMS;
    @InjectView(R.id.action_email)
    FloatingActionButton fabEmail;
    @InjectView(R.id.blurred_layout) RelativeLayout blurredLayout;

    private UserCursorAdapter recommendationsContactsCursorAdapter;
    private UserCursorAdapter searchResultsContactsCursorAdapter;
    /**
     * Last answers from the contact check and the name search; each success callback replaces its
     * list wholesale.
     */
    List<UserDTO> contactWaevers = new ArrayList<UserDTO>();
    List<UserDTO> searchedWaevers = new ArrayList<UserDTO>();
    /**
     * Ids of users matched from device contacts, read by the LOADER_ID_USERS query. The field is
     * replaced by the list that checkIfContactIsWaever returns, and the server callback then
     * appends to that list.
     */
    List<Long> ids = new ArrayList<Long>();
    /**
     * Ids of users found by the name search, read by the LOADER_ID_SEARCHES query; it is set to
     * null when searchForWaevers caught an exception.
     */
    List<Long> idsSearched = new ArrayList<Long>();
    /**
     * Set once a name search has answered, so an empty result still produces the no-results view
     * instead of being skipped like the initial empty list.
     */
    private boolean searchDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        // createMenu runs before ButterKnife.inject, so buttonBack is first taken from the action
        // bar's custom view and is then assigned again by inject.
        createMenu();
        ButterKnife.inject(this);
        FlurryAgent.logEvent("Search User");

        inputText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter starts a search, so the matching key-up does not send
                // a second request; returning true consumes the event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                    SearchStringDTO search = new SearchStringDTO();
                    // The whole typed text goes to the server unsplit, through setMails.
                    search.setMails(inputText.getText().toString());
                    // The returned list is still empty here; the server callback fills it later,
                    // and the searches loader reads it when its query runs.
                    idsSearched = searchForWaevers(search);
                    return true;
                }
                return false;
            }
        });

        inputText.setImeActionLabel(getResources().getString(R.string.activity_search_user_button), KeyEvent.KEYCODE_ENTER);
        // All three loaders start at once. onLoadFinished ignores the users and searches results
        // while their id lists are empty and no search has answered.
        getLoaderManager().initLoader(LOADER_ID_RECOMMENDATIONS, null, this);
        getLoaderManager().initLoader(LOADER_ID_USERS, null, this);
        getLoaderManager().initLoader(LOADER_ID_SEARCHES, null, this);

        famMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // The blurred overlay is visible exactly while the menu is open, judged from the
                // menu's own state rather than from the callback argument.
                if (famMenu.isOpened()) {
                    blurredLayout.setVisibility(View.VISIBLE);
                } else if (!famMenu.isOpened()) {
                    blurredLayout.setVisibility(View.GONE);
                }
            }
        });

        fabWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendWhatsapp();
            }
        });

        fabSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a view intent that carries the share text as sms_body, with the MMS/SMS
                // directory type set on it.
                Uri smsUri = Uri.parse("tel:");
                Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
                intent.putExtra("sms_body", getResources().getString(R.string.navigation_drawer_share_whatsapp_text));
                intent.setType("vnd.android-dir/mms-sms");
                startActivity(intent);
            }
        });

        fabEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendEmail();

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        switch (id) {

            case LOADER_ID_USERS:
                // The lambda reads the ids field when the query runs, not when the loader is
                // built, so a reload sees whatever list ids holds at that moment.
                cl = new GenericCursorLoader(this, () ->
                        DatabaseFactory.getUserDatabase(this)
                                .getUsersById(ids));
                break;

            case LOADER_ID_RECOMMENDATIONS:
                // Email rows carry the contact columns, so the contact id, photo, name and address
                // all come from one query.
                final String[] projection = new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.PHOTO_URI,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Email.ADDRESS
                };
                // The selection drops contacts whose display name contains an @, and rows come
                // back sorted by display name.
                cl = new CursorLoader(
                        this,
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        projection,
                        ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%'",
                        null,
                        ContactsContract.Contacts.DISPLAY_NAME);
                break;

            case LOADER_ID_SEARCHES:
                // Same pattern for idsSearched: a restart after a search queries the current
                // search result ids.
                cl = new GenericCursorLoader(this, () ->
                        DatabaseFactory.getUserDatabase(this)
                                .getUsersById(idsSearched));
                break;

            default:
                throw new IllegalArgumentException("Not my Loader!");

        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {

            case LOADER_ID_USERS:

                // The first delivery comes while ids is empty and is ignored; a null ids, left by
                // a failed contact check, is ignored as well. Each accepted cursor gets a new
                // adapter.
                if (ids != null && ids.size() > 0) {
                    Log.d("RAINBOW", "ID IS NOT NULL");
                    recommendationsContactsCursorAdapter = new UserCursorAdapter(this, data, R.layout.item_user);
                    showRecommendedContacts(data);
                }
                break;

            case LOADER_ID_RECOMMENDATIONS:
                // Sends the contacts to the server and stores the returned list as ids. That list
                // is still empty here and grows when the server answers, and nothing is shown from
                // this cursor directly.
                ids = checkIfContactIsWaever(data);
                UserDatabase userDatabase = DatabaseFactory.getUserDatabase(this);
                for (int i = 0; i < ids.size(); i++) {
                    Log.d("RAINBOW", "IDS:" + String.valueOf(ids.get(i)));
                }
                break;

            case LOADER_ID_SEARCHES:
                // idsSearched is null only when searchForWaevers caught an exception, and an empty
                // list shows nothing until a search has answered.
                if (idsSearched != null) {
                    if (idsSearched.size() > 0 || searchDone) {
                        Log.d("RAINBOW", "ID SEARCHED IS NOT NULL");
                        searchResultsContactsCursorAdapter = new UserCursorAdapter(this, data, R.layout.item_user);
                        showSearchedContacts(data);
                    }
                } else {
                    Log.d("RAINBOW", "ID SEARCHED IS NULL");
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Every case is empty, so a reset leaves both lists bound to their adapters as they were.
        switch (loader.getId()) {

            case LOADER_ID_USERS:
                break;

            case LOADER_ID_RECOMMENDATIONS:
                break;

            case LOADER_ID_SEARCHES:

                break;
        }
    }

    /**
     * Launches this screen from any context and passes userId under EXTRA_USER_ID.
     */
    public static void start(Context context, long userId) {
        Intent i = new Intent(context, SearchUserActivity.class);
        i.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(i);
    }

    private void showRecommendedContacts(Cursor data) {
        // Returns the container to its resting position, opacity and rotation through a view
        // animation, whatever state it was left in.
        contactsContainer.animate().translationY(0).alpha(1).rotationX(0);
        sectionText.setText(getResources().getString(R.string.activity_search_user_recommendations));
        // An empty cursor hides the list container and shows the hint instead; for example, 0 rows
        // gives container GONE and hint VISIBLE, and 3 rows gives the reverse.
        boolean empty = data.getCount() == 0;
        contactsContainer.setVisibility(empty ? View.GONE : View.VISIBLE);
        noRecommendationsHint.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The adapter is attached before the height helper runs, so the helper works on the new
        // adapter's rows.
        listContacts.setAdapter(recommendationsContactsCursorAdapter);
        ViewUtil.setListViewHeightBasedOnChildren(listContacts);
    }

    private void showSearchedContacts(Cursor data) {

        // Search results replace the recommendations section: its header, container, hint and list
        // are all hidden before the results header is shown.
        sectionText.setVisibility(View.GONE);
        contactsContainer.setVisibility(View.GONE);
        noRecommendationsHint.setVisibility(View.GONE);
        listContacts.setVisibility(View.GONE);
        sectionResultsText.setVisibility(View.VISIBLE);

        resultsContainer.animate().translationY(0).alpha(1).rotationX(0);
        sectionResultsText.setText(getResources().getString(R.string.activity_search_user_search_results));
        // Same empty rule as for recommendations, except that the results list itself is also
        // hidden when there are no rows.
        boolean empty = data.getCount() == 0;
        resultsContainer.setVisibility(empty ? View.GONE : View.VISIBLE);
        listSearchResults.setVisibility(empty ? View.GONE : View.VISIBLE);
        noResultsHint.setVisibility(empty ? View.VISIBLE : View.GONE);
        listSearchResults.setAdapter(searchResultsContactsCursorAdapter);
        ViewUtil.setListViewHeightBasedOnChildren(listSearchResults);
    }

    /**
     * Fetches one user from the server on a background thread, then stores that user, each of the
     * user's groups and each group membership locally. Any failure, a null group list included, is
     * logged and dropped, and onPostExecute does nothing, so the caller gets no signal of
     * completion.
     */
    private void loadUser(final Context context, final long userId) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
                    GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);

                    DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();
                    DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> groupAdapter = DTOAdapter.getGroupAdapter();

                    ZenroviaConnector connection = ZenroviaConnection.get(context);
                    UserDTO userDTO = connection.getUserNew(userId);

                    userDatabase.insertOrUpdate(userAdapter.convert(userDTO));

                    List<GroupDTO> groups = userDTO.getGroups();
                    for (GroupDTO group : groups) {
                        Log.d("RAINBOW", "Adding Public Group " + group.getName() + " for user " + userDTO.getFirstName() + " " + userDTO.getLastName());
                        // Each group is inserted before the membership row that refers to it, and
                        // both writes go through retryOnLocked.
                        DatabaseFactory.retryOnLocked(() ->
                                groupDatabase.insertOrUpdate(groupAdapter.convert(group)));
                        Log.d("RAINBOW", "Adding User" + userDTO.getId() + " to group " + group.getId());
                        DatabaseFactory.retryOnLocked(() ->
                                groupDatabase.addUserToGroup(userDTO.getId(), group.getId()));
                    }
                } catch (Exception e) {
                    Log.e("User Activity", "Problem getting user", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {

            }
        }.execute();
    }


    /**
     * Replaces the action bar's title and home views with a custom layout whose back button calls
     * onBackPressed. getActionBar must return a bar, or the first call on it fails.
     */
    public void createMenu() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.search_user_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        buttonBack = (ImageButton) actionBar.getCustomView().findViewById(R.id.button_back);
        buttonBack.setOnClickListener(view -> onBackPressed());
    }

    /**
     * Collects the email column of every contact row, posts the addresses to the server and
     * returns a list. The success callback fills that list with matched user ids, writing each
     * matched user to the local database and notifying a change. Callers receive the list empty
     * and see it grow in place. An exception while reading or sending returns null, while a server
     * failure only logs and leaves the list empty.
     */
    private List<Long> checkIfContactIsWaever(Cursor contacts) {
        List<String> listEmails = new ArrayList<String>();
        List<Long> ids = new ArrayList<Long>();
        // matchedIds is a final alias, so the callback appends to the same list object that is
        // returned.
        final List<Long> matchedIds = ids;
        RecommendationsDTO emails = new RecommendationsDTO();
        ZenroviaConnector connection = ZenroviaConnection.get(this);
        UserDatabase userDatabase = DatabaseFactory.getUserDatabase(this);
        DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();

        try {
            // moveToFirst followed by count-many moveToNext calls visits each row once; an empty
            // cursor skips the loop and sends an empty list.
            if (contacts.moveToFirst()) {
                for (int i = 0; i < contacts.getCount(); i++) {
                    // getColumnIndexOrThrow throws when the column is missing; the catch below
                    // then makes the method return null.
                    listEmails.add(contacts.getString(contacts.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)));
                    contacts.moveToNext();
                }

            }

            emails.setMails(listEmails);

            connection.checkContactWaevers(emails, new Callback<List<UserDTO>>() {
                @Override
                public void success(List<UserDTO> userDTOs, retrofit.client.Response response) {
                    contactWaevers = userDTOs;
                    Log.d("RAINBOW", "it works");
                    for (UserDTO user : contactWaevers) {
                        matchedIds.add(user.getId());
                        DatabaseFactory.retryOnLocked(() ->
                                userDatabase.insertOrUpdate(userAdapter.convert(user)));
                        userDatabase.notifyChange();
                        Log.d("RAINBOW", "contact:" + user.getFirstName());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Only the local variable is cleared; matchedIds still refers to the original list,
            // which the callback can go on filling.
            ids = null;
        }
        return ids;
    }

    /**
     * Same pattern as the contact check, but for the typed text: the returned list is filled by
     * the success callback, which also marks searchDone.
     */
    private List<Long> searchForWaevers(SearchStringDTO search) {


        List<String> listEmails = new ArrayList<String>();
        List<Long> ids = new ArrayList<Long>();
        final List<Long> matchedIds = ids;

        ZenroviaConnector connection = ZenroviaConnection.get(this);
        UserDatabase userDatabase = DatabaseFactory.getUserDatabase(this);
        DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();

        try {

            connection.findUsersByName(search, new Callback<List<UserDTO>>() {
                @Override
                public void success(List<UserDTO> userDTOs, retrofit.client.Response response) {
                    searchedWaevers = userDTOs;

                    Log.d("RAINBOW", "it works with search");
                    for (UserDTO user : searchedWaevers) {
                        matchedIds.add(user.getId());
                        DatabaseFactory.retryOnLocked(() ->
                                userDatabase.insertOrUpdate(userAdapter.convert(user)));
                        userDatabase.notifyChange();
                        Log.d("RAINBOW", "contact:" + user.getFirstName());
                    }
                    // searchDone is set only after all users are stored, so the next searches load
                    // treats an empty id list as a finished search.
                    searchDone = true;
                    // Only an empty answer restarts the searches loader here. Its cursor then has
                    // no rows, and because searchDone is set, onLoadFinished shows the no-results
                    // hint.
                    if (matchedIds.isEmpty()) {
                        getLoaderManager().restartLoader(LOADER_ID_SEARCHES, null, SearchUserActivity.this);
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    error.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ids = null;
        }
        return ids;
    }

    /**
     * Looks up apps that accept a text/html send and starts a chooser for each app whose package
     * or class name contains email in lower case. For example, two matching apps start two
     * choosers, and none starts nothing.
     */
    public void sendEmail() {
        FlurryAgent.logEvent("Send Email Button Pressed");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(intent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains("email") || info.activityInfo.name.toLowerCase().contains("email")) {
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.navigation_drawer_share_email_text));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.navigation_drawer_share_email_subject));
                    intent.setPackage(info.activityInfo.packageName);
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.hello_world)));
                }
            }
        }
    }

    public void sendWhatsapp() {
        FlurryAgent.logEvent("Send Whatsapp Button Pressed");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.navigation_drawer_share_whatsapp_text));
        sendIntent.setType("text/plain");
        // Pinned to the WhatsApp package. If that app is not installed, nothing is started.
        sendIntent.setPackage("com.whatsapp");
        // A missing handler surfaces as ActivityNotFoundException, which is caught and logged so
        // the screen stays open.
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Log.e("SearchUserActivity", "No handler for share", e);
        }
    }
}
