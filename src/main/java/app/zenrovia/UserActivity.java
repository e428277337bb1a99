/*
 * Shows one user's profile, taking the id from the intent, by joining local cursors with two
 * background server calls. Loaders query the local databases for the user row, groups in common,
 * public groups and, only for another user's profile, past shared events. onLoadFinished routes
 * each result into the UI. loadUser fetches the user from the server, writes the user and its
 * groups into those databases, then notifies changes so the loaders requery. loadAchievements
 * makes a separate fetch that fills status, reliability, last-seen place and achievement lists. A
 * shake, detected only between onResume and onPause, or a tap on the shake icon opens a dialog
 * that pushes a zenrovia carrying the caller's own short location, which is geocoded in the
 * background at creation.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.adapter.AchievementAdapter;
import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.adapter.GroupCursorAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.CategoryStats;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.InviteUsersToGroupDTO;
import app.zenrovia.network.dto.LocationDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.shake.ShakeEventListener;
import app.zenrovia.sync.ZenroviaSyncAdapter;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.CustomAlertDialogBuilder;
import app.zenrovia.util.LocationHelper;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.ViewUtil;
import app.zenrovia.view.SingleTouchImageViewActivity;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Profile screen for one user, picked by the long extra "user_id". It shows the user's name, age,
 * gender, avatar, groups in common, public groups and achievements. A shake or a tap on the shake
 * icon offers to send that user a zenrovia. The report action is shown only when reportable past
 * events exist.
 */
public class UserActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor>, GroupInvitationDialogFragment.OnFragmentInteractionListener {

    /**
     * onCreateLoader and onLoadFinished switch on these ids, so each value must stay distinct.
     */
    private static final int LOADER_ID_USER = 0;
    private static final int LOADER_ID_GROUPS = 1;
    private static final int LOADER_ID_REPORTABLE_EVENTS = 3;
    private static final int LOADER_ID_PUBLIC_GROUPS = 4;

    /**
     * start writes this key and onCreate reads it back.
     */
    private static final String EXTRA_USER_ID = "user_id";

    /**
     * reportableEventsCursor decides whether the report icon shows. It is set in showReportItem
     * and cleared in onLoaderReset. The loader owns the cursor, so these fields only reference it.
     */
    private Cursor invitableGroupsCursor;
    private Cursor reportableEventsCursor;

    /**
     * The listener is created in onCreate but receives accelerometer events only while registered,
     * from onResume until onPause.
     */
    private SensorManager mSensorManager;
    private ShakeEventListener mSensorListener;

    /**
     * Assigned in getMyLocation. The anonymous subclass built there reads this field back to
     * request further updates.
     */
    private LocationHelper locationHelper;

    private String myName;
    private Location myLocation;
    /**
     * Filled asynchronously after onCreate. While it is still null, a sent zenrovia simply omits
     * the location.
     */
    private String myShortLocation;
    /**
     * Always a value other than -1 once onCreate returns, because -1 throws there. Every loader
     * query and server call uses it.
     */
    private long userId;

    /**
     * Butter Knife assigns these fields from UserActivity$$ViewInjector in the same package, which
     * is why they are package-private rather than private.
     */
    @InjectView(R.id.text_username)

    TextView userNameTextView;
    @InjectView(R.id.logo_back)
    ImageView logoBackImageView;
    @InjectView(R.id.image_user_icon)
    ImageView userIconView;
    @InjectView(R.id.action_invite_to_group)
    ImageView inviteToGroupImageView;
    @InjectView(R.id.action_report_for_event)
    ImageView reportForEventImageView;
    @InjectView(R.id.shake_icon)
    ImageView shakeIcon;
    @InjectView(R.id.text_age)
    TextView ageTextView;
    @InjectView(R.id.text_gender)
    TextView genderTextView;
    @InjectView(R.id.last_seen_in)
    TextView lastSeenIn;
    @InjectView(R.id.text_last_seen)
    TextView lastSeenTextView;

    @InjectView(R.id.sports_section)
    TextView sportsSectionTextView;
    @InjectView(R.id.social_section)
    TextView socialSectionTextView;
    @InjectView(R.id.container_groups)
    ViewGroup groupsContainer;
    @InjectView(R.id.container_public_groups)
    ViewGroup publicGroupsContainer;
    @InjectView(R.id.container_achievements)
    ViewGroup achievementsContainer;
    @InjectView(R.id.text_hint_no_groups)
    TextView noGroupsHint;
    @InjectView(R.id.text_hint_no_public_groups)
    TextView noPublicGroupsHint;
    @InjectView(R.id.list_group_memberships)
    ListView groupsListView;
    @InjectView(R.id.list_public_group_memberships)
    ListView publicGroupsListView;
    @InjectView(R.id.groups_in_common)
    TextView groupsInCommonTextView;
    @InjectView(R.id.public_group)
    TextView groupsPublicTextView;
    @InjectView(R.id.list_achievements)
    ListView achievementsListView;
    @InjectView(R.id.list_achievements_social)
    ListView achievementsSocialListView;
    @InjectView(R.id.text_reliability)
    TextView reliabilityText;
    @InjectView(R.id.text_zenrovia_status)
    TextView zenroviaStatusText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below API 16, full screen is requested through the window flag instead.
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        ActionBar actionBar;
        actionBar = getActionBar();
        // This needs a theme that provides an action bar. Without one, getActionBar returns null
        // and hide would throw.
        actionBar.hide();

        setContentView(R.layout.activity_user);

        // This must come after setContentView so the required view lookups find the inflated
        // layout.
        ButterKnife.inject(this);


        FlurryAgent.logEvent("Consult Profile");

        myName = MyProfile.get(this).getName();
        // This can be null when no last fix exists. getShortLocation then throws inside its own
        // try and the short location stays null.
        myLocation = getMyLocation();
        // Geocoding does blocking I/O, so it runs on a background thread. onPostExecute stores the
        // result on the UI thread.
        new AsyncTask<Location, Void, String>() {
            @Override protected String doInBackground(final Location... params) {
                return getShortLocation(params[0]);
            }

            @Override protected void onPostExecute(final String shortLocation) {
                myShortLocation = shortLocation;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myLocation);


        // The default of -1 marks a missing extra, so a real id of -1 would be rejected as well.
        userId = getIntent().getLongExtra(EXTRA_USER_ID, -1);
        if (userId == -1) {
            throw new IllegalStateException("user_id must be specified by intent");
        }

        // Both group containers start tilted 45 degrees, transparent and 200 px lower. showGroups
        // and showPublicGroups animate them back when their data arrives. Achievements stay hidden
        // until showAchievements finds stats.
        groupsContainer.setRotationX(45F);
        groupsContainer.setAlpha(0F);
        groupsContainer.setTranslationY(200F);
        publicGroupsContainer.setRotationX(45F);
        publicGroupsContainer.setAlpha(0F);
        publicGroupsContainer.setTranslationY(200F);
        achievementsContainer.setVisibility(View.GONE);

        // Each initLoader call leads to onCreateLoader for its id. Results arrive in
        // onLoadFinished first from cached rows, and again after loadUser notifies changes.
        getLoaderManager().initLoader(LOADER_ID_USER, null, this);
        getLoaderManager().initLoader(LOADER_ID_GROUPS, null, this);
        getLoaderManager().initLoader(LOADER_ID_PUBLIC_GROUPS, null, this);


        // On one's own profile the reportable-events loader never starts. reportableEventsCursor
        // then stays null and the report icon stays GONE.
        if(userId!=MyProfile.get(this).getId()) {
            getLoaderManager().initLoader(LOADER_ID_REPORTABLE_EVENTS, null, this);
        }

        // This refreshes the local databases from the server. The loaders above show whatever is
        // already stored until that write triggers a requery.
        loadUser(this, userId);




        // A separate server fetch from loadUser. Only its result fills status, reliability,
        // last-seen and achievements.
        this.loadAchievements();


        /** Sensor Activity setup */
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mSensorListener = new ShakeEventListener();

        // Opens the activity's own onShake, a near-duplicate of the sensor listener's handler
        // below.
        shakeIcon.setOnClickListener((v) -> onShake());

        // The back logo behaves like the system back button.
        logoBackImageView.setOnClickListener((v) -> onBackPressed());

        mSensorListener.setOnShakeListener(new ShakeEventListener.OnShakeListener() {

            // Unlike the icon path, this message uses the name text only up to its first comma.
            // For example, a text of "Ann, Lee" yields just "Ann".
            public void onShake() {

                FlurryAgent.logEvent("Shake to Zenrovia Me!");

                final Activity activity = UserActivity.this;
                String title = getResources().getString(R.string.user_activity_send_a_zenrovia);
                String message = getResources().getString(R.string.user_activity_notification) + " " + userNameTextView.getText().toString().split(",")[0];
                String buttonSend = getResources().getString(R.string.user_activity_send);
                String buttonCancel = getResources().getString(R.string.user_activity_cancel);

                CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(UserActivity.this);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setIcon(R.drawable.logo_zenrovia_menu_bar_2);

                final Context context = UserActivity.this;
                alertDialog.setPositiveButton(buttonSend, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // This try catches only exceptions thrown while making the call. Network
                        // failures arrive later in the callback's failure method.
                        try {


                            FlurryAgent.logEvent("Zenrovia Sent");

                            // The text is the fixed string, followed by a space and the short
                            // location when known, for example "<text> City, Country". Both
                            // callbacks only log, so the user gets no feedback on failure.
                            ZenroviaConnection.get(context).pushZenrovia(userId, getResources().getString(R.string.user_activity_zenrovia_text) + (myShortLocation != null ? " " + myShortLocation : ""),
                                    new Callback<Object>() {
                                        @Override
                                        public void success(Object o, Response response) {
                                            Log.i("INFO", "Zenrovia Sent to UserID: " + userId);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            Log.e("ERROR", "Could not send Zenrovia.", error);

                                        }
                                    });



                        } catch (Exception e) {
                            Log.e("ERROR", e.getMessage());
                            e.printStackTrace();
                        }

                        // Vibrates even when pushZenrovia threw, since the vibration sits outside the
                        // try. The pattern alternates wait/on durations in ms, and repeat -1 plays
                        // it once.
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        long[] pattern = {100, 100, 100, 100, 100, 100, 500, 500};
                        v.vibrate(pattern,-1);
                    }
                });

                // Cancel only closes the dialog, so nothing is sent and the device does not
                // vibrate.
                alertDialog.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        });


    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops accelerometer callbacks, and any dialogs they would open, while
        // the activity is not in the foreground.
        mSensorManager.unregisterListener(mSensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This pairs with the unregister in onPause, so the listener is registered again each time
        // the activity returns to the foreground.
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);

    }


    /**
     * getUser runs synchronously on a background thread. A RetrofitError is swallowed and leaves
     * the result null, and onPostExecute turns that into an error message instead of achievements.
     */
    private void loadAchievements() {
        new AsyncTask<Void, Void, UserDTO>() {
            @Override
            protected UserDTO doInBackground(Void... params) {
                UserDTO result = null;
                try {
                    result = ZenroviaConnection.get(UserActivity.this).getUser(userId);
                } catch (RetrofitError e) {
                    // Ignored -> onPostExecute shows an error
                }
                return result;
            }


            @Override
            protected void onPostExecute(UserDTO userDTO) {
                if (userDTO == null) {
                    // Not loaded -> Show error.
                    Crouton.showText(UserActivity.this, getResources().getString(R.string.user_activity_loading_error), Style.ALERT);

                } else {
                    showAchievements(userDTO);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Expects a non-null zenrovia status and non-null category maps. A null there throws on the UI
     * thread, because only the geocoding block is guarded.
     */
    private void showAchievements(final UserDTO userDTO) {

        zenroviaStatusText.setText(userDTO.getZenroviaStatus().getZenroviaStatus());
        zenroviaStatusText.setVisibility(View.VISIBLE);

        // Only visibility depends on the sign. The text below is set even when it stays hidden.
        if (userDTO.getReliability() < 0) {
            reliabilityText.setVisibility(View.GONE);
        } else {
            reliabilityText.setVisibility(View.VISIBLE);
        }

        // %.0f rounds to whole percent and %% prints a literal percent sign. For example, 87.6
        // becomes "88% " followed by the resource string and " - ".
        reliabilityText.setText(String.format("%.0f%% " + getResources().getString(R.string.user_activity_reliable), userDTO.getReliability()) + " - ");
        // A null location throws at getLatitude. The catch below then skips the place and leaves
        // both last-seen views as the layout set them.
        LocationDTO location = userDTO.getLastKnownLocation();
        try {
            Geocoder geo = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            // If no address is found, the screen shows "not indicated". Otherwise the text is
            // "City, Country" when both are known, or just the one that is known. When neither is
            // known, the labels become visible but the text keeps its previous value.
            if (addresses.isEmpty()) {
                lastSeenIn.setVisibility(View.VISIBLE);
                lastSeenTextView.setVisibility(View.VISIBLE);
                lastSeenTextView.setText(getResources().getString(R.string.user_activity_not_indicated));
            } else if (addresses.size() > 0) {
                lastSeenIn.setVisibility(View.VISIBLE);
                lastSeenTextView.setVisibility(View.VISIBLE);
                String cityName = addresses.get(0).getLocality();
                String countryName = addresses.get(0).getCountryName();

                if (cityName == null) {
                    if (countryName != null) {
                        lastSeenTextView.setText(addresses.get(0).getCountryName());
                    }

                } else if (countryName == null) {
                    if (cityName != null) {
                        lastSeenTextView.setText(addresses.get(0).getLocality());
                    }
                } else {
                    lastSeenTextView.setText(addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName());
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Each map fills its own list. An empty map hides only its section header and leaves that
        // list without an adapter.
        Map<Long, CategoryStats> sportCategoryStats = userDTO.getZenroviaStatus().getCategoryStatusSports();

        if (sportCategoryStats.size() > 0) {
            final AchievementAdapter adapter = new AchievementAdapter(this, sportCategoryStats.values());
            achievementsListView.setAdapter(adapter);
            ViewUtil.setListViewHeightBasedOnChildren(achievementsListView);
        } else {
            sportsSectionTextView.setVisibility(View.GONE);
        }

        Map<Long, CategoryStats> socialCategoryStats = userDTO.getZenroviaStatus().getCategoryStatusSocial();

        if (socialCategoryStats.size() > 0) {
            final AchievementAdapter socialAdapter = new AchievementAdapter(this, socialCategoryStats.values());
            achievementsSocialListView.setAdapter(socialAdapter);
            ViewUtil.setListViewHeightBasedOnChildren(achievementsSocialListView);
        } else{
            socialSectionTextView.setVisibility(View.GONE);
        }


        // The achievements container appears if either map has entries. Otherwise it stays GONE,
        // as onCreate left it.
        if(sportCategoryStats.size()>0||socialCategoryStats.size()>0){
            achievementsContainer.setVisibility(View.VISIBLE);
        }






    }

    /**
     * Each loader wraps a lambda that the loader runs to query the database. The lambdas read
     * userId, which onCreate sets before any initLoader call. An unknown id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final GenericCursorLoader loader;
        switch (id) {
            case LOADER_ID_USER:
                loader = new GenericCursorLoader(this, () ->
                        DatabaseFactory.getUserDatabase(this).getUser(userId));
                break;
            case LOADER_ID_GROUPS:
                // Groups that the viewed user shares with the signed-in profile's id.
                loader = new GenericCursorLoader(this, () ->
                        DatabaseFactory.getGroupDatabase(this).getGroupsInCommon(userId, MyProfile.get(this).getId()));
                break;
            case LOADER_ID_PUBLIC_GROUPS:
                loader = new GenericCursorLoader(this, () ->
                        DatabaseFactory.getGroupDatabase(this).getPublicGroups(userId));
                break;
            case LOADER_ID_REPORTABLE_EVENTS:
                loader = new GenericCursorLoader(this, () ->
                        DatabaseFactory.getEventDatabase(this).getPastSharedEvents(userId));
                break;
            default:
                throw new IllegalArgumentException("No such loader id: " + id);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_ID_USER:
                try {
                    // An empty cursor makes moveToFirst return false. Any RuntimeException raised
                    // while reading or showing the row is caught and printed, so the header keeps
                    // its previous text until a later requery succeeds.
                    data.moveToFirst();
                    final UserDatabase.UserRecord user = UserDatabase.UserRecord.fromCursor(data);
                    updateUi(user);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                break;
            case LOADER_ID_GROUPS:
                showGroups(data);
                break;
            case LOADER_ID_REPORTABLE_EVENTS:
                showReportItem(data);
                break;
            case LOADER_ID_PUBLIC_GROUPS:
                showPublicGroups(data);
                break;
        }

        boolean available;
        // The icon shows only when the cursor exists and has at least one row.
        if (reportableEventsCursor != null && reportableEventsCursor.getCount() > 0) {
            available = true;
        } else {
            available = false;
        }

        reportForEventImageView.setVisibility(available ? View.VISIBLE : View.GONE);
        inviteToGroupImageView.setOnClickListener((v) -> {
            FlurryAgent.logEvent("Invite to group or contact");
            InvitationActivity.start(this, userId);
        });

        reportForEventImageView.setOnClickListener(v -> {
            FlurryAgent.logEvent("Report for Event Clicked");
            ReportUserActivity.start(UserActivity.this, userId);
        });

    }

    /**
     * Keeps the loader's cursor without closing it, because the loader manages it. It then asks
     * for the options menu to be rebuilt.
     */
    private void showReportItem(Cursor data) {

        reportableEventsCursor = data;
        invalidateOptionsMenu();
    }

    private void showInviteItem(Cursor data) {

        invitableGroupsCursor = data;
        invalidateOptionsMenu();
    }

    /**
     * Both a null cursor and zero rows count as empty and show the hint instead of the list. The
     * label uses the singular string for exactly 1 and the plural string above 1. For example, 3
     * gives "3 <plural>" and 0 gives "0 <plural>". The adapter receives the cursor even when it is
     * null.
     */
    private void showGroups(Cursor data) {
        groupsContainer.animate()
                .translationY(0F)
                .alpha(1F)
                .rotationX(0F);

        boolean empty = data == null || data.getCount() == 0;


        groupsListView.setVisibility(empty ? View.GONE : View.VISIBLE);


        noGroupsHint.setVisibility(empty ? View.VISIBLE : View.GONE);

        groupsListView.setAdapter(new GroupCursorAdapter(this, R.layout.item_group_list, data));


        if (!empty) {
            groupsInCommonTextView.setText(data.getCount() > 1 ? data.getCount() + " " + getResources().getString(R.string.activity_user_groups_in_common) : data.getCount() + " " + getResources().getString(R.string.activity_user_group_in_common));
        } else {
            groupsInCommonTextView.setText("0" + " " + getResources().getString(R.string.activity_user_groups_in_common));
        }






        ViewUtil.setListViewHeightBasedOnChildren(groupsListView);

    }

    /**
     * Mirrors showGroups for public groups, with the same empty test and the same rule of 1 for
     * singular and more for plural.
     */
    private void showPublicGroups(Cursor data) {
        publicGroupsContainer.animate()
                .translationY(0F)
                .alpha(1F)
                .rotationX(0F);

        boolean empty = data == null || data.getCount() == 0;


        publicGroupsListView.setVisibility(empty ? View.GONE : View.VISIBLE);


        noPublicGroupsHint.setVisibility(empty ? View.VISIBLE : View.GONE);

        publicGroupsListView.setAdapter(new GroupCursorAdapter(this, R.layout.item_group_list, data));


        if (!empty) {
            groupsPublicTextView.setText(data.getCount() > 1 ? data.getCount() + " " + getResources().getString(R.string.activity_user_public_groups) : data.getCount() + " " + getResources().getString(R.string.activity_user_public_group));
        } else {
            groupsPublicTextView.setText("0" + " " + getResources().getString(R.string.activity_user_public_groups));
        }

        ViewUtil.setListViewHeightBasedOnChildren(publicGroupsListView);

    }

    /**
     * Age appears as ", 30" only when it is set and positive, otherwise as an empty string. For
     * gender, null gives "not visible", "female" in any case gives female, and any other value
     * gives male. Without an avatar URL, no click listener is set and the icon keeps its layout
     * image.
     */
    private void updateUi(final UserDatabase.UserRecord user) {
        userNameTextView.setText(user.getName());
        if (user.getAge() != null && user.getAge() > 0) {
            ageTextView.setText(", " + user.getAge());
        } else {
            ageTextView.setText("");
        }

        genderTextView.setText(user.getGender() == null ? getResources().getString(R.string.user_activity_not_visible) : user.getGender().equalsIgnoreCase("female") ? getResources().getString(R.string.gender_female) : getResources().getString(R.string.gender_male));


        if (user.getAvatarUrl() != null) {
            AvatarUtil.loadWhite(this, user.getAvatarUrl(), userIconView);
            userIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The placeholder path has nothing to enlarge, so tapping it does nothing.
                    if (!user.getAvatarUrl().contentEquals("/avatars/thumb/missing.png")) {
                        SingleTouchImageViewActivity.start(UserActivity.this, user.getAvatarUrl());
                    }

                }
            });
        }


    }


    /**
     * 90 and above maps to green, from 60 up to but not including 90 maps to yellow, and below 60
     * maps to red. For example, 75 passes the first test and not the second, so it yields yellow.
     * A null argument throws when it is unboxed.
     */
    private int getColorForReliability(Double reliability) {
        int color = getResources().getColor(R.color.reliability_green);
        if (reliability < 90.00)
            color = getResources().getColor(R.color.reliability_yellow);
        if (reliability < 60.00)
            color = getResources().getColor(R.color.reliability_red);
        return color;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the reportable-events reference is dropped here. The next onLoadFinished then
        // treats reporting as unavailable.
        if (loader.getId() == LOADER_ID_REPORTABLE_EVENTS) {

            reportableEventsCursor = null;
        }
    }


    /**
     * From a context that is not an activity, Android requires the NEW_TASK flag, which this
     * intent does not set.
     */
    public static void start(final Context context, final long userId) {
        final Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    /**
     * Returns the field as it stands, which may be null, for the group invitation dialog fragment
     * to use.
     */
    @Override
    public Cursor getInvitableGroupCursor() {
        return invitableGroupsCursor;
    }

    /**
     * Sends a one-element list with this user's id to the given group. On success it requests a
     * sync so local group data catches up. On failure it shows an alert.
     */
    @Override
    public void inviteToGroup(final long groupId) {
        ZenroviaConnection.get(this).inviteUsersToGroupAsync(
                new InviteUsersToGroupDTO(groupId, Arrays.asList(userId)),
                new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        ZenroviaSyncAdapter.requestSync();

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crouton.showText(UserActivity.this, "Error during invite. Try again later.", Style.ALERT);
                    }
                }
        );
    }


    /**
     * Creates the helper before reading from it. Each location update asks it for the next one,
     * and the method returns the last known fix, which may be null.
     */
    private Location getMyLocation() {

        locationHelper = new LocationHelper(this) {
            @Override
            public void onLocationChanged(Location location) {
                final LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                if (locationHelper != null) {
                    locationHelper.requestLocation();
                }
            }
        };

        return locationHelper.getLastKnownLocation();
    }


    /**
     * Writes into the myShortLocation field as a side effect and returns it. It falls back to a
     * fixed phrase when no address is found. A null location throws inside the try and leaves the
     * field null, and the zenrovia text then leaves the location out.
     */
    private String getShortLocation(Location location) {
        // This runs on the background task's thread. When an address has neither city nor country,
        // the field keeps its prior value, which is null on the first call.
        String cityName;
        String countryName;
        try {
            Geocoder geo = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {

                myShortLocation = "somewhere in the world";

            } else if (addresses.size() > 0) {

                cityName = addresses.get(0).getLocality();
                countryName = addresses.get(0).getCountryName();

                if (cityName == null) {
                    if (countryName != null) {
                        myShortLocation = addresses.get(0).getCountryName();
                    }

                } else if (countryName == null) {
                    if (cityName != null) {
                        myShortLocation = addresses.get(0).getLocality();
                    }
                } else {
                    myShortLocation = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return myShortLocation;

    }

    /**
     * Stores the fetched user first, then each of its groups, and then links the user to each
     * group, with both group writes passed through DatabaseFactory.retryOnLocked. Any exception
     * stops the rest and is only logged. Rows written before the failure stay, but no change is
     * notified.
     */
    private void loadUser(final Context context, final long userId) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    final UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
                    final GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);
                    final DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();
                    final DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> groupAdapter = DTOAdapter.getGroupAdapter();
                    final ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);
                    final UserDTO userDTO = zenroviaConnector.getUserNew(userId);

                    userDatabase.insertOrUpdate(userAdapter.convert(userDTO));
                    final List<GroupDTO> groups = userDTO.getGroups();
                    for (GroupDTO group : groups) {

                        Log.d("RAINBOW", "Adding Public Group " + group.getName() + " for user " + userDTO.getFirstName() + " " + userDTO.getLastName());
                        DatabaseFactory.retryOnLocked(() -> groupDatabase.insertOrUpdate(groupAdapter.convert(group)));

                        Log.d("RAINBOW", "Adding User" + userDTO.getId() + " to group " + group.getId());
                        DatabaseFactory.retryOnLocked(() -> groupDatabase.addUserToGroup(userDTO.getId(), group.getId()));
                    }
                    // A single change notification after all groups lets the group loaders requery
                    // once; the user loader requeries for the fetched profile.
                    groupDatabase.notifyChange();
                    userDatabase.notifyChange();
                } catch (Exception e) {
                    Log.e("User Activity", "Problem getting user", e);
                }
                return null;
            }

            // Left empty because the UI updates through the loaders once the database change
            // notifications fire.
            @Override
            protected void onPostExecute(Void result) {

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Reached from the shake icon. Its message uses the full name text, and the vibration uses the
     * activity as its context.
     */
    public void onShake() {

        FlurryAgent.logEvent("Shake to Zenrovia Me!");

        final Activity activity = this;
        String title = getResources().getString(R.string.user_activity_send_a_zenrovia);
        String message = getResources().getString(R.string.user_activity_notification) + " " + userNameTextView.getText();
        String buttonSend = getResources().getString(R.string.user_activity_send);
        String buttonCancel = getResources().getString(R.string.user_activity_cancel);

        CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.logo_zenrovia_menu_bar_2);

        alertDialog.setPositiveButton(buttonSend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    FlurryAgent.logEvent("Zenrovia Sent");
                    ZenroviaConnection.get(UserActivity.this).pushZenrovia(userId, getResources().getString(R.string.user_activity_zenrovia_text) + (myShortLocation != null ? " " + myShortLocation : ""),
                            new Callback<Object>() {
                                @Override
                                public void success(Object o, Response response) {
                                    Log.i("INFO", "Zenrovia Sent to UserID: " + userId);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e("ERROR", "Could not send Zenrovia.", error);

                                }
                            });
                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage());
                    e.printStackTrace();
                }

                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {100, 100, 100, 100, 100, 100, 500, 500};
                v.vibrate(pattern, -1);
            }
        });

        alertDialog.setNegativeButton(buttonCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


}
