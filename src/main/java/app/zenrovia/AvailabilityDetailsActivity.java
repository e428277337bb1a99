/*
 * Shows one event, read from the local event database, in one of three ways chosen in onCreate. If
 * the event has already ended, it opens the organiser's profile instead. A normal event gets a
 * two-page pager of details and chat. An availability gets a distance label, a map marker and a
 * list of the organiser's other open availabilities. A broadcast receiver, registered in onCreate
 * and unregistered in onDestroy, reports the outcome of a cancel request started from the confirm
 * dialog, and onResume refreshes the organiser's user and group data in the background.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.adapter.AvailabilityCursorAdapter;
import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.calendar.SelectCalendarDialogFragment;
import app.zenrovia.calendar.SystemCalendarAccessor;
import app.zenrovia.chat.EventChatOverviewFragment;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.service.EventService;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.LocationHelper;
import app.zenrovia.util.MyProfile;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mirko.tbv.TabBarView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class AvailabilityDetailsActivity extends BaseInOutAppActivity
    implements ConfirmCancelDialogFragment.OnFragmentInteractionListener,
    LoaderManager.LoaderCallbacks<Cursor>, SelectCalendarDialogFragment.CalendarSelectionCallback {

  /**
   * Intent extra holding the event row id; onCreate needs it and start(...) supplies it.
   */
  public static final String EVENT_ID = "eventId";
  /**
   * Intent extra naming the pager page to open first; it falls back to TAB_DETAILS.
   */
  public static final String SHOW_TAB = "show_tab";
  public static final int TAB_DETAILS = 0;
  public static final int TAB_PEOPLE = 1;
  public static final int TAB_CHAT = 2;
  private static final String EXTRA_USER_ID = "user_id";
  private static final int LOADER_ID_EVENTS = 0;
  /**
   * Created in initTabIndicator and only used in the non-availability layout.
   */
  TabBarView pageIndicator;
  @InjectView(R.id.viewpager) ViewPager viewPager;
  private Fragment[] fragments;
  private int[] icons;
  private EventDatabase.EventRecord event;
  private ImageButton buttonBack;
  private TextView textTitle;
  private ImageButton availabilityButton;
  @InjectView(R.id.text_distance)
  TextView textDistance;
  private UserDatabase.UserRecord user;
  /**
   * Gates loadUser; nothing shown here sets it to false, so each onResume triggers a refresh.
   */
  boolean doOnce = true;
  @InjectView(R.id.list_availability_for_user) ListView listViewAvailability;
  /**
   * True when the signed-in profile's id equals the organiser's id.
   */
  boolean isOrganiser;
  boolean isAvailability;
  private GoogleMap map;
  private Marker userMarker;
  /**
   * Updated by the LocationHelper callback; it is the map's fallback centre when the event has no
   * latitude.
   */
  private Location lastCurrentPosition;
  private LocationHelper locationHelper;

  /**
   * Cancel results arrive as broadcasts, so the activity learns the outcome after EventService has
   * handled the request sent in onCancelConfirmed.
   */
  private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("app.zenrovia.events.action.CANCELED_EVENT")) {
        Crouton.showText(AvailabilityDetailsActivity.this,
            R.string.fragment_availability_detail_event_canceled, Style.CONFIRM);
        // Updates the in-memory record and rebuilds the options menu so it reflects the canceled
        // state.
        event.setIsCanceled(true);
        invalidateOptionsMenu();
      } else if (intent.getAction().equals("app.zenrovia.events.action.CANCEL_FAILED")) {
        Crouton.showText(AvailabilityDetailsActivity.this,
            R.string.fragment_availability_detail_canceled_failed, Style.ALERT);
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The default of -1 marks a missing extra, which is rejected on the next line.
    long eventId = getIntent().getLongExtra(EVENT_ID, -1);
    if (eventId == -1) throw new IllegalArgumentException("No event id supplied");

    // Load the event that is shown
    loadEvent(eventId);
    isOrganiser = event.getOrganiser().getId() == MyProfile.get(this).getId();
    isAvailability = event.getIsAvailability();
    // The event counts as over only when both start and end lie in the past.
    if (event.getStart().isBeforeNow() && event.getEnd().isBeforeNow()) {
        // The event is already over: show the organiser's profile instead
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra(EXTRA_USER_ID, event.getOrganiserId());
        startActivity(intent);
        // The branches below are skipped after finish(), but the receiver registration at the end
        // of onCreate still runs.
        finish();
    } else if (! isAvailability) {
        setContentView(R.layout.availability_details);
        ButterKnife.inject(this);

        // Pages and icons are index-aligned: page 0 is details and page 1 is chat.
        fragments = new Fragment[] {
                AvailabilityDetailsFragment.newInstance(eventId),
                EventChatOverviewFragment.newInstance(event)
        };

        icons = new int[] { R.drawable.ic_action_info, R.drawable.ic_action_dialog };

        viewPager.setAdapter(makePagerAdapter());
        initTabIndicator();
    } else {
        setContentView(R.layout.fragment_availability_details);
        ButterKnife.inject(this);



        Bundle bundle = getIntent().getExtras();

        // The intent extras are handed to the loader as args; onCreateLoader builds its query from
        // event instead.
        getLoaderManager().initLoader(LOADER_ID_EVENTS, bundle, this);

        Double distance = distanceTo(event.getLongitude(), event.getLatitude(), getBaseContext());
        String distanceToDisplay;

        // A distance below 100 m gets a fixed phrase; up to 1 km it shows whole meters; up to 10
        // km it shows kilometres with one decimal; beyond that it shows whole kilometres.
        if (distance < 100) {
            distanceToDisplay = getResources().getString(R.string.fragment_availability_detail_a_few_meters_away);
        } else {
            if (distance < 1000 ) {
                // Keeps only the digits before the decimal separator, for example 523.7 becomes
                // "523".
                String dist = String.valueOf(distance);
                if (dist.contains(",")) {
                    dist = dist.split(",")[0];
                } else if (dist.contains(".")) {
                    dist = dist.split("\\.")[0];
                }
                distanceToDisplay = dist + " " +  getResources().getString(R.string.fragment_availability_detail_meters_away);
            } else if (distance < 10000) {
                // For example, 2345.0 becomes 2.345, which is shown as "2.3".
                distance = distance/1000;
                distanceToDisplay = String.format("%.1f", distance)  +  " " + getResources().getString(R.string.fragment_availability_detail_km_away);
            } else {
                // Integer division truncates, so 23456.0 m is shown as 23 km.
                int dist = ((int) ((double) distance))/1000;
                distanceToDisplay = dist + " " + getResources().getString(R.string.fragment_availability_detail_km_away);
            }

        }
        textDistance.setText(distanceToDisplay);

        if (map == null) {
            // Fragment initialized, get the map:
            map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_availability)).getMap();
            if (map != null) {
                setUpMap();
                zoomToMarkerOrPosition();
            }
        }


    }


    FlurryAgent.logEvent("View Event Details");
    IntentFilter stateFilter = new IntentFilter("app.zenrovia.events.action.CANCELED_EVENT");
    stateFilter.addAction("app.zenrovia.events.action.CANCEL_FAILED");
    registerReceiver(stateReceiver, stateFilter);

  }

  /**
   * Wires the two-page pager to the action bar and sets the initial page from SHOW_TAB.
   */
  private void initTabIndicator() {
    pageIndicator = new TabBarView(this);
    pageIndicator.setStripColor(getResources().getColor(R.color.zenrovia_blue));

    getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    getActionBar().setCustomView(pageIndicator);
    pageIndicator.setViewPager(viewPager);
    // Any int passed in SHOW_TAB is used as is, so with two pages only 0 and 1 select a real page.
    viewPager.setCurrentItem(getIntent().getIntExtra(SHOW_TAB, TAB_DETAILS));


    final ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setHomeButtonEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    // This replaces the TabBarView set above as the custom view, so the buttons are looked up in
    // this layout.
    actionBar.setCustomView(R.layout.event_details_action_bar);
    actionBar.setDisplayShowCustomEnabled(true);
    View custom = actionBar.getCustomView();
    final ImageButton swapButton = (ImageButton) custom.findViewById(R.id.button_chat_or_info);
    ImageButton backButton = (ImageButton) custom.findViewById(R.id.button_back);

    swapButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The button flips between the two pages; its icon shows the page it will switch to next.
        int pos = viewPager.getCurrentItem();
        if (pos == 0) {
          viewPager.setCurrentItem(1);
          swapButton.setImageResource(R.drawable.ic_action_info);
        } else {
          viewPager.setCurrentItem(0);
          swapButton.setImageResource(R.drawable.ic_group_chat);
          swapButton.setColorFilter(Color.argb(255, 0, 121, 169));
        }
      }
    });
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  /**
   * Reads the first row of the event query into event and closes the cursor so it is not leaked.
   */
  private void loadEvent(long eventId) {
    Cursor eventCursor = DatabaseFactory.getEventDatabase(this).getEvent(eventId);
    eventCursor.moveToFirst();
    event = EventDatabase.EventRecord.fromCursor(eventCursor);
    eventCursor.close();
  }

  private PagerAdapter makePagerAdapter() {
    return new PagerAdapter(getFragmentManager());
  }

  /**
   * Only availability mode customises the action bar here; returning true in both modes keeps the
   * menu shown.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
      if (isAvailability) {
          final ActionBar actionBar = getActionBar();

          actionBar.setDisplayShowCustomEnabled(true);
          actionBar.setDisplayHomeAsUpEnabled(false);
          actionBar.setHomeButtonEnabled(false);
          actionBar.setDisplayShowTitleEnabled(false);
          actionBar.setDisplayShowHomeEnabled(false);
          actionBar.setCustomView(R.layout.availability_action_bar);
          View custom = actionBar.getCustomView();
          availabilityButton = (ImageButton) custom.findViewById(R.id.button_user_profile);

          // The avatar is loaded only when the organiser has a URL; otherwise the button keeps its
          // layout image.
          if (event.getOrganiser().getAvatarUrl() != null) {
              String avatarUrl = event.getOrganiser().getAvatarUrl();
              AvatarUtil.loadBlue(this, avatarUrl, availabilityButton);
          }
          availabilityButton.setOnClickListener(v -> {
              FlurryAgent.logEvent("User Icon Availability Clicked");
              Intent intent = new Intent(this, UserActivity.class);
              intent.putExtra(EXTRA_USER_ID, event.getOrganiserId());
              startActivity(intent);
          });

          textTitle = (TextView) custom.findViewById(R.id.availability_name);
          if (event.getOrganiser().getName() != null) {
              // Shows only the first space-separated word of the organiser's name.
              textTitle.setText(event.getOrganiser().getName().split(" ")[0]);
          }

          buttonBack = (ImageButton) custom.findViewById(R.id.button_back);
          buttonBack.setOnClickListener(v -> onBackPressed());
      }
    return true;
  }

  /** The calendar picked in the dialog of the details page gets the event. */
  @Override public void onCalendarSelected(int calendarId) {
    new SystemCalendarAccessor(this).insertEventIntoCalendar(calendarId, event);
    // Opens the system calendar at 15 minutes before the event's start.
    SystemCalendarAccessor.showCalendarAt(this, event.getStart().minusMinutes(15).toDate());
  }

  @Override public void onCancelConfirmed() {
    // The result comes back through stateReceiver as a CANCELED_EVENT or CANCEL_FAILED broadcast.
    EventService.cancelEvent(this, event.getId());
    Crouton.showText(this, R.string.fragment_availability_detail_canceling_event, Style.INFO);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    Crouton.cancelAllCroutons();
    // Pairs with the registerReceiver call at the end of onCreate.
    unregisterReceiver(stateReceiver);
  }

  @Override public void onResume() {
    super.onResume();
    loadUser(this, event.getOrganiserId(), doOnce);
  }

  /**
   * Lists the organiser's availabilities that are not canceled and end after the moment the query
   * is built.
   */
  @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new GenericCursorLoader(getBaseContext(),
        () -> DatabaseFactory.getEventDatabase(getBaseContext()).getAvailabilityEvents("WHERE organiserId = " + event.getOrganiserId() + " AND is_availability = 1  AND is_canceled = 0 AND end > " + System.currentTimeMillis() + " " , null));
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    // A new adapter is set on each load, and it wraps the cursor the loader delivered.
    listViewAvailability.setAdapter(new AvailabilityCursorAdapter(this, data,
            R.layout.item_event_list_in_availability));
  }

  @Override public void onLoaderReset(Loader<Cursor> loader) {

  }

  /**
   * Serves the fragments and icons arrays by position, so both arrays must have the same length.
   */
  private class PagerAdapter extends FragmentStatePagerAdapter implements TabBarView.IconTabProvider {
    private PagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public Fragment getItem(int position) {
      return fragments[position];
    }

    @Override public CharSequence getPageTitle(int position) {
      // Titles are empty because the tab bar shows icons from getPageIconResId instead.
      return "";
    }

    @Override public int getCount() {
      return fragments.length;
    }

    @Override public int getPageIconResId(int position) {
      return icons[position];
    }
  }

  /**
   * Entry point for other screens; it supplies the EVENT_ID extra that onCreate requires.
   */
  public static void start(Context context, long eventId) {
    Intent i = new Intent(context, AvailabilityDetailsActivity.class);
    i.putExtra(EVENT_ID, eventId);
    context.startActivity(i);
  }

  /**
   * Great-circle distance in meters by the spherical law of cosines. It reads the stored position
   * from preferences and the event's own coordinates, and it does not use its longitude, latitude
   * or context arguments.
   */
  private double distanceTo(double longitude, double latitude, Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      float lat = preferences.getFloat("last_known_longitude",0f);
      float lon = preferences.getFloat("last_known_latitude",0f);

      double theta = event.getLongitude() - lon;
      double dist = Math.sin(deg2rad(event.getLatitude())) * Math.sin(deg2rad(lat))
              + (Math.cos(deg2rad(event.getLatitude())) * Math.cos(deg2rad(lat))
              * Math.cos(deg2rad(theta)));
      // acos gives the central angle in radians, which is converted to degrees.
      dist = Math.acos(dist);
      dist = rad2deg(dist);
      // One degree of arc is 60 nautical miles, times 1.1515 gives statute miles, and times
      // 1609.34 gives meters.
      dist = (dist * 60 * 1.1515) * 1609.34;
      Log.d("RAINBOW", "DISTANCE:" + dist);
      return (dist);
  }

  /**
   * Turns on the my-location layer and places the single event marker.
   */
  private void setUpMap() {
      map.setMyLocationEnabled(true);
      setMarker();
  }

  private void setMarker() {
      // Removing the previous marker keeps at most one event marker on the map.
      if (userMarker != null)
          userMarker.remove();
      MarkerOptions markerOptions = new MarkerOptions()
              .position(new LatLng(event.getLatitude(),
                                    event.getLongitude()))
              .draggable(false);
      userMarker = map.addMarker(markerOptions);
  }

  /**
   * Centres at zoom 14 on the event's coordinates, or on the last tracked position when the event
   * has no latitude. If neither is known, the camera is not moved.
   */
  private void zoomToMarkerOrPosition() {
      LatLng latLng;
      if (event.getLatitude() != null) {
          latLng = new LatLng(event.getLatitude(), event.getLongitude());
      } else {
          latLng = toLatLng(lastCurrentPosition);
      }
      if (latLng != null) {
          CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14f);
          map.moveCamera(cameraUpdate);
      }
  }

  /**
   * true disables gestures and the my-location button, removes the marker and makes the camera
   * follow location updates; false stops and drops the helper.
   */
  private void enableLocationTracking(boolean toggle) {
      map.getUiSettings().setAllGesturesEnabled(!toggle);
      map.getUiSettings().setMyLocationButtonEnabled(!toggle);
      if (toggle) {
          if (userMarker != null) {
              userMarker.remove();
              userMarker = null;
          }
          locationHelper = new LocationHelper(this) {
              @Override
              public void onLocationChanged(Location location) {
                  lastCurrentPosition = location;
                  LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                  CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
                  map.animateCamera(cameraUpdate);
                  // Each fix asks for the next one, giving continuous tracking until
                  // locationHelper is set to null.
                  if (locationHelper != null) {
                      locationHelper.requestLocation();
                  }
              }
          };
          locationHelper.requestLocation();
      } else {
          if (locationHelper != null) {
              locationHelper.stop();
              locationHelper = null;
          }
      }
    }

    /**
     * Returns null for a null location, which zoomToMarkerOrPosition treats as nothing to zoom to.
     */
    private LatLng toLatLng(Location location) {
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }


  private double deg2rad(double deg) {
      return (deg * Math.PI / 180.0);
  }

  private double rad2deg(double rad) {
      return (rad * 180.0 / Math.PI);
  }

    /**
     * Fetches the user from the server on the thread pool and stores the user, each of their
     * groups and the user's group memberships. Any exception is logged and dropped, and
     * onPostExecute does nothing, so the UI is not updated from here.
     */
    private void loadUser(Context context, long userId, boolean doOnce) {
      if (doOnce) {
          new AsyncTask<Void, Void, Void>()
          {
              @Override
              protected Void doInBackground(Void... params)
              {
                  // Fetch User
                  try
                  {
                      UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
                      GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);
                      DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();
                      DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> groupAdapter = DTOAdapter.getGroupAdapter();
                      ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);

                      UserDTO userDTO = zenroviaConnector.getUserNew(userId);
                      // The user row is written before the group loop, so it exists before
                      // memberships are added.
                      userDatabase.insertOrUpdate(userAdapter.convert(userDTO));
                      List<GroupDTO> groups = userDTO.getGroups();
                      for (GroupDTO group : groups)
                      {
                          Log.d("RAINBOW", "Adding Public Group " + group.getName() + " for user " + userDTO.getFirstName() + " " + userDTO.getLastName());
                          // Each group write is retried through retryOnLocked when the database is
                          // locked.
                          DatabaseFactory.retryOnLocked(
                                  () -> groupDatabase.insertOrUpdate(groupAdapter.convert(group)));
                          Log.d("RAINBOW", "Adding User" + userDTO.getId() + " to group " + group.getId());
                          DatabaseFactory.retryOnLocked(
                                  () -> groupDatabase.addUserToGroup(userDTO.getId(), group.getId()));

                          // Observers are notified once per group, right after that group and its
                          // membership are written.
                          groupDatabase.notifyChange();
                      }

                  }
                  catch (Exception ex)
                  {
                      Log.e("User Activity", "Problem getting user", ex);
                  }
                  return null;
              }

              @Override
              protected void onPostExecute(Void aVoid)
              {

              }
          }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
      }
  }

}
