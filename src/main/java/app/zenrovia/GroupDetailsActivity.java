/*
 * Displays one group, given by id in the launching intent, and lets the user send a zenrovia to
 * the group's members. onCreate shows at once whatever is stored locally. Meanwhile loadGroup
 * fetches the group and its creator from the server, stores them, and fills the views again from
 * the database. Filling the views starts a cursor loader whose rows feed both the member list and
 * the user ids of the shared mShockwaeveDTO. A background geocode of the last known location
 * supplies the place name that is appended to the message body when the send dialog is confirmed.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.adapter.UserMembersCursorAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.ShockwaeveDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.util.CustomAlertDialogBuilder;
import app.zenrovia.util.LocationHelper;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows one group's name, owner, visibility, icon and member list, and lets the user send a zenrovia
 * to every listed member at once.
 */
public class GroupDetailsActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Identifies the member cursor loader to the LoaderManager. Because initLoader is called with
     * this same id each time the views are filled, a later call reuses the existing loader instead
     * of creating another.
     */
    private static final int LOADER_ID_MEMBERS = 82;

    @InjectView(R.id.group_image) ImageView groupImage;
    @InjectView(R.id.text_group_name) TextView textGroupName;
    @InjectView(R.id.button_send_zenrovia) ImageButton sendZenroviaButton;
    @InjectView(R.id.button_back) ImageButton buttonBack;
    @InjectView(R.id.text_group_owner) TextView textGroupOwner;
    @InjectView(R.id.text_group_type) TextView textGroupType;
    @InjectView(R.id.list_group_members) ListView listGroupMembers;

    /**
     * Payload for the send dialog: onLoadFinished replaces its user ids, and sendShockwaeve sets
     * its body just before sending.
     */
    private ShockwaeveDTO mShockwaeveDTO = new ShockwaeveDTO();
    private LocationHelper locationHelper;
    private Location myLocation;
    /**
     * Place name for the message body, written by the geocoding task. It stays null until that
     * task finishes, or when no name was found.
     */
    private String myShortLocation;
    /**
     * Null until the group is found in the local database, either in onCreate or after loadGroup
     * finishes; the view-filling methods are called only once it is set.
     */
    private GroupDatabase.GroupRecord group;
    private UserDatabase.UserRecord user;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_details);
        createMenu();

        // Defaults to 0 when the intent has no GROUP_ID extra; start always adds one.
        final long groupId = getIntent().getLongExtra("GROUP_ID", 0);

        // Runs in the background and repeats the local lookup when it is done, so the views are
        // filled on both paths if the group is already stored.
        loadGroup(this, groupId);

        group = GroupDatabase.getGroup(this, groupId);
        // The group may not be stored locally yet; loadGroup fills in the views once it is.
        user = group != null ? UserDatabase.getUser(this, group.getCreatorId()) : null;

        setContentView(R.layout.activity_group_details);
        // Rebinds all seven annotated view fields, including the two buttons that createMenu
        // already set from the action bar's custom view.
        ButterKnife.inject(this);


        // The last known location can be null; getShortLocation then fails inside its try and
        // returns the current myShortLocation.
        myLocation = getMyLocation();
        new AsyncTask<Location, Void, String>() {
            @Override protected String doInBackground(final Location... params) {
                return getShortLocation(params[0]);
            }

            @Override protected void onPostExecute(final String shortLocation) {
                myShortLocation = shortLocation;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myLocation);

        if (group != null) {
            loadGroupImage();
            loadGroupMembersAndDetails();
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Runs the member query on each load. group is non-null here because the loader is only
        // started from loadGroupMembersAndDetails, which needs it.
        return new GenericCursorLoader(this, () -> DatabaseFactory.getUserDatabase(this).getUsersForGroup(group.getId()));
    }

    @Override public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        final UserMembersCursorAdapter adapter = new UserMembersCursorAdapter(this, cursor);

        user = UserDatabase.getUser(this, group.getCreatorId());

        //Attach the members adapter to the list
        listGroupMembers.setAdapter(adapter);
        // Open the member's profile on item click
        listGroupMembers.setOnItemClickListener((parent, view, position, id) -> {
            // id is the row id of the clicked item, taken from the cursor's _id column.
            UserActivity.start(GroupDetailsActivity.this, id);
        });

        // Collects every row's _id, so a cursor of three members gives three ids. An empty cursor
        // makes moveToFirst return false and leaves the list empty; an exception leaves only the
        // ids read before it.
        ArrayList<Long> memberIds = new ArrayList<Long>();

        try{
            if (cursor.moveToFirst()) {
                //LOOP THROUGH THE CURSOR
                for (int i = 0; i < cursor.getCount(); i++){
                    memberIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                    cursor.moveToNext();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Replaces any earlier ids, so each reload of the member cursor resets who the zenrovia
        // goes to.
        mShockwaeveDTO.setUser_ids(memberIds);
    }

    @Override public void onLoaderReset(final Loader<Cursor> loader) {
    }

    final void loadGroupMembersAndDetails() {
        getLoaderManager().initLoader(LOADER_ID_MEMBERS, null, this);

        textGroupName.setText(group.getName());
        // An unknown creator shows an empty bold name instead of failing.
        String userName = (user != null ? user.getName() : "");
        textGroupOwner.setText(Html.fromHtml(getResources().getString(R.string.group_details_activity_owned_by) + " <b>" + userName + "</b>"));
        textGroupType.setText(Html.fromHtml(getResources().getString(R.string.group_details_activity_this_group_is) + " <b>" + group.getPublicPrivate(this) + "</b>"));
    }

    private void loadGroupImage() {
        // Keeps the layout's default image when there is no icon URL or the URL is the server's
        // placeholder path.
        if (group.getIconUrl() != null && !group.getIconUrl().equals("/icons/thumb/missing.png")) {
            Picasso.with(this).load(group.getIconUrl()).into(groupImage);
        }
    }

    /**
     * Launches the activity for one group; the GROUP_ID extra key must match the one read in
     * onCreate.
     */
    public static void start(final Context context, final long groupId) {
        final Intent i = new Intent(context, GroupDetailsActivity.class);
        i.putExtra("GROUP_ID", groupId);
        context.startActivity(i);
    }

    /**
     * Replaces the action bar's title and home icon with a custom layout holding the send and back
     * buttons, and wires both buttons.
     */
    public void createMenu(){

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setCustomView(R.layout.group_details_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);

        View custom = actionBar.getCustomView();

        sendZenroviaButton = (ImageButton) custom.findViewById(R.id.button_send_zenrovia);
        // Confirming the dialog sends whatever ids mShockwaeveDTO holds at that moment, which are
        // those from the last finished member load.
        sendZenroviaButton.setOnClickListener((v) -> {

            FlurryAgent.logEvent("Send Zenrovia In Group Button");
            String title = getResources().getString(R.string.group_details_activity_send_zenrovia_title);
            String message = getResources().getString(R.string.group_details_activity_send_zenrovia_message);

            String ok = getResources().getString(R.string.shockwaeve_activity_send);
            String cancel = getResources().getString(R.string.shockwaeve_activity_cancel);

            CustomAlertDialogBuilder ad = new CustomAlertDialogBuilder(GroupDetailsActivity.this);
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setIcon(R.drawable.logo_zenrovia_menu_bar_2);
            ad.setPositiveButton(Html.fromHtml("<font color=#0079A9>" + ok + "</font>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendShockwaeve(mShockwaeveDTO);
                }
            });
            ad.setNegativeButton(Html.fromHtml("<font color=#0079A9>" + cancel + "</font>"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling sends nothing and only logs the current ids.
                    Log.d("RAINBOW", "IDs:" + mShockwaeveDTO.getUser_ids());
                }
            });
            ad.create();
            ad.show();
        });
        buttonBack = (ImageButton) custom.findViewById(R.id.button_back);
        buttonBack.setOnClickListener((v) -> {
            onBackPressed();
        });
    }

    private void sendShockwaeve(ShockwaeveDTO shockwaeveDTO) {
        // Sends only when at least one target list is set; a non-null but empty id list still
        // passes this check.
        if(shockwaeveDTO.getUser_ids() != null || shockwaeveDTO.getMails() != null){
            try{
                // myShortLocation may still be null here, and is then left out.
                shockwaeveDTO.setBody(getResources().getString(R.string.shockwaeve_activity_zenrovia_text) + (myShortLocation != null ? " " + myShortLocation : ""));

                FlurryAgent.logEvent("ShockZenrovia to Group Sent");
                // The request runs asynchronously and its success or failure is only logged. The
                // vibration below runs right after the call is queued, whatever its outcome.
                ZenroviaConnection.get(getBaseContext()).pushShockZenrovia(shockwaeveDTO, new Callback<Object>() {
                    @Override public void success(Object o, Response response) {
                        Log.i("INFO", "ShockZenrovia Sent");
                    }

                    @Override public void failure(RetrofitError error) {
                        Log.e("ERROR", "Could not send ShockZenrovia.", error);
                    }
                });
            }catch(Exception e){
                Log.e("ERROR", e.getMessage());
                e.printStackTrace();
            }

            Vibrator v = (Vibrator) getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
            // 100 are milliseconds
            long[] pattern = {100, 100, 100, 100, 100, 100, 500, 500};
            v.vibrate(pattern, -1);
        }
    }
    private Location getMyLocation(){
        // Each location update asks the helper for another, so updates keep coming while the
        // helper is held.
        locationHelper = new LocationHelper(this) {
            @Override
            public void onLocationChanged(Location location) {
                final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                if(locationHelper!=null){
                    locationHelper.requestLocation();
                }
            }
        };
        // Returns at once with the cached fix, which may be null; later updates do not change
        // myLocation.
        return locationHelper.getLastKnownLocation();
    }


    /**
     * Turns a location into a short place name from the first geocoder result. Locality and
     * country give "Lyon, France", only one of them gives that one alone, and no result gives the
     * fixed text "somewhere in the world".
     */
    private String getShortLocation(Location location) {
        try {
            Geocoder geo = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                myShortLocation = "somewhere in the world";
            }
            else {
                if (addresses.size() > 0) {
                    String locality = addresses.get(0).getLocality();
                    String country = addresses.get(0).getCountryName();

                    // When both locality and country are null, no branch assigns, so the earlier
                    // value of myShortLocation is returned.
                    if (locality == null){
                        if(country != null){
                            myShortLocation = addresses.get(0).getCountryName();
                        }
                    }
                    else if(country == null){
                        if(locality != null){
                            myShortLocation = addresses.get(0).getLocality();
                        }
                    }
                    else{
                        myShortLocation = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                    }
                }
            }
        } catch (Exception e) {
            // Failures, such as a geocoder error or a null location, are printed, and the current
            // field value is returned.
            e.printStackTrace();
        }
        return myShortLocation;
    }

    /**
     * Fetches the group from the server on a pool thread and stores it, then reads it back on the
     * main thread and fills the views.
     */
    private void loadGroup(final Context context, final long groupId) {
        new AsyncTask<Void, Void, Void>() {
            @Override protected Void doInBackground(final Void... params) {
                try {
                    final GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);
                    final UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
                    final DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> groupAdapter = DTOAdapter.getGroupAdapter();
                    final DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();

                    final ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);

                    // Make sure the group is actually in the database before loading group members.
                    final GroupDTO groupDTO = zenroviaConnector.getGroup(groupId);
                    DatabaseFactory.retryOnLocked(() -> groupDatabase.insertOrUpdate(groupAdapter.convert(groupDTO)));

                    // The creator is fetched only when it is not stored yet, so the owner line can
                    // show a name.
                    if (!userDatabase.userExists(groupDTO.getCreatorId())) {
                        final UserDTO creator = zenroviaConnector.getUser(groupDTO.getCreatorId());
                        DatabaseFactory.retryOnLocked(() -> userDatabase.insertOrUpdate(userAdapter.convert(creator)));
                    }

                    groupDatabase.notifyChange();
                } catch (final Exception e) {
                    // Any fetch or store failure is logged and onPostExecute still runs, showing
                    // the group only if a copy already exists locally.
                    Log.e("Group Details Activity", "Problem getting group or adding group creator", e);
                }
                return null;
            }

            @Override protected void onPostExecute(final Void aVoid) {
                // group is reassigned from the database; if it is still null, the views are not
                // filled here.
                group = GroupDatabase.getGroup(context, groupId);
                if (group != null) {
                    loadGroupImage();
                    loadGroupMembersAndDetails();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
