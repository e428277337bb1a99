/*
 * Shows one event as two swipeable pages, details and chat, built from the local event record
 * whose id comes from the launching intent. onCreate must load that record synchronously before
 * anything else, because isOrganiser, the chat fragment, the action bar title and the options menu
 * all read it. A broadcast receiver, registered in onCreate and unregistered in onDestroy, reacts
 * to the result of a cancel by updating the record and rebuilding the menu. Menu items open cancel
 * and join dialogs, and their callbacks either cancel through EventService or add the event to a
 * chosen system calendar. A background task then fetches the event from the server and stores its
 * participants in the local databases.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.calendar.SelectCalendarDialogFragment;
import app.zenrovia.calendar.SystemCalendarAccessor;
import app.zenrovia.chat.EventChatOverviewFragment;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventParticipantsDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.service.EventService;
import app.zenrovia.util.MyProfile;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.mirko.tbv.TabBarView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class MyEventDetailsActivity extends BaseInOutAppActivity
        implements ConfirmCancelDialogFragment.OnFragmentInteractionListener,
        SelectCalendarDialogFragment.CalendarSelectionCallback {

    /**
     * Intent key for the event id; a missing extra reads as -1, and onCreate rejects that.
     */
    public static final String EVENT_ID = "eventId";
    /**
     * Intent key for the pager index to open first; initTabIndicator reads it and falls back to
     * TAB_DETAILS.
     */
    public static final String SHOW_TAB = "show_tab";
    public static final int TAB_DETAILS = 0;
    public static final int TAB_PEOPLE = 1;
    public static final int TAB_CHAT = 2;

    /**
     * Created in code by initTabIndicator rather than injected, and bound to viewPager there.
     */
    TabBarView pageIndicator;

    @InjectView(R.id.viewpager)
    ViewPager viewPager;

    /**
     * True when the event's organiser id equals the current profile's id; it gates the cancel menu
     * item and is passed to the cancel dialog.
     */
    boolean isOrganiser;

    /**
     * Pager pages by position, built once in onCreate; icons holds the tab icon for the same
     * position.
     */
    private Fragment[] fragments;
    private int[] icons;

    /**
     * Local copy of the event, read by the menu, the dialogs and the calendar callback; the
     * receiver updates its canceled flag.
     */
    private EventDatabase.EventRecord event;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("app.zenrovia.events.action.CANCELED_EVENT")) {
                Crouton.showText(MyEventDetailsActivity.this,
                        getResources().getString(R.string.my_event_details_activity_activity_canceled),
                        Style.CONFIRM);
                // Updates only the in-memory record, so that onPrepareOptionsMenu hides the cancel
                // item after invalidateOptionsMenu.
                event.setIsCanceled(true);
                invalidateOptionsMenu();
            } else if (intent.getAction().equals("app.zenrovia.events.action.CANCEL_FAILED")) {
                Crouton.showText(MyEventDetailsActivity.this,
                        getResources().getString(R.string.my_event_details_activity_canceled_failed),
                        Style.ALERT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);

        ButterKnife.inject(this);

        // -1 is the sentinel for an absent extra.
        long eventId = getIntent().getLongExtra(EVENT_ID, -1);

        if (eventId == -1) {
            throw new IllegalArgumentException("No event id supplied");
        }

        // Has to run before the next line, which reads event.
        loadEvent(eventId);
        isOrganiser = event.getOrganiser().getId() == MyProfile.get(this).getId();
        fragments = new Fragment[]{
                EventDetailsFragment.newInstance(eventId),
                EventChatOverviewFragment.newInstance(event)
        };
        icons = new int[]{
                R.drawable.ic_action_info,
                R.drawable.ic_action_dialog
        };

        // The adapter reads fragments and icons, so it is set only after both arrays exist.
        viewPager.setAdapter(makePagerAdapter());


        FlurryAgent.logEvent("View Event Details");

        // Runs after the adapter is set, because it binds the tab bar to the pager and selects the
        // starting page.
        initTabIndicator();

        String title = event.getName();
        // A null or empty event name falls back to a generic details title.
        if (TextUtils.isEmpty(title))
            title = getResources().getString(R.string.my_event_details_activity_details);
        getActionBar().setTitle(title);

        IntentFilter stateFilter = new IntentFilter("app.zenrovia.events.action.CANCELED_EVENT");
        stateFilter.addAction("app.zenrovia.events.action.CANCEL_FAILED");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(stateReceiver, stateFilter);

        // This overload fetches from the network in the background; it does not replace the event
        // field loaded above.
        loadEvent(this, eventId);
    }

    private void initTabIndicator() {
        pageIndicator = new TabBarView(this);
        pageIndicator.setStripColor(getResources().getColor(R.color.zenrovia_blue));

        // The tab bar is installed here, but the custom view set further down takes its place in
        // the action bar.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(pageIndicator);

        pageIndicator.setViewPager(viewPager);

        // Example: start() sets no SHOW_TAB, so the pager opens at 0, the details page.
        viewPager.setCurrentItem(getIntent().getIntExtra(SHOW_TAB, TAB_DETAILS));

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // Replaces the tab indicator with the custom details/chat bar
        actionBar.setCustomView(R.layout.event_details_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        View customNav = actionBar.getCustomView();
        final ImageButton swapButton = (ImageButton) customNav.findViewById(R.id.button_chat_or_info);

        ImageButton backButton = (ImageButton) customNav.findViewById(R.id.button_back);

        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = viewPager.getCurrentItem();

                // Toggles between the two pages and swaps the icon. From page 0 it moves to page 1
                // and shows the info icon; from any other page it returns to 0 and shows the chat
                // icon with a color filter.
                if(pos == TAB_DETAILS) {
                    viewPager.setCurrentItem(1);

                    swapButton.setImageResource(R.drawable.ic_action_info);

                } else {
                    viewPager.setCurrentItem(TAB_DETAILS);

                    swapButton.setImageResource(R.drawable.ic_group_chat);
                    swapButton.setColorFilter(Color.argb(255, 0, 121, 169));
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs on the calling thread; it reads the first row of the cursor into event and then closes
     * the cursor.
     */
    private void loadEvent(long eventId) {
        EventDatabase eventDatabase = DatabaseFactory.getEventDatabase(this);
        Cursor eventCursor = eventDatabase.getEvent(eventId);

        eventCursor.moveToFirst();

        event = EventDatabase.EventRecord.fromCursor(eventCursor);

        eventCursor.close();
    }

    private PagerAdapter makePagerAdapter() {
        return new PagerAdapter(getFragmentManager());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_details, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The cancel item is shown only to the organiser of an event that is not yet canceled.
        boolean isVisible = !event.getIsCanceled() && isOrganiser;

        menu.findItem(R.id.action_cancel_event).setVisible(isVisible);

        // Join is offered only while the user's state is NONE or INVITED.
        menu.findItem(R.id.action_join_event).setVisible(
                event.getState() == EventStateDatabase.EventState.NONE
                 || event.getState() == EventStateDatabase.EventState.INVITED);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cancel_event) {
            // Confirmation comes back through onCancelConfirmed.
            ConfirmCancelDialogFragment.newInstance(isOrganiser).show(getFragmentManager(), null);
            return true;
        } else if (id == R.id.action_join_event) {
            //user hit join event!
            JoinEventDialogFragment.newInstance(event.getId()).show(getFragmentManager(), null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback from SelectCalendarDialogFragment. It inserts the event into the chosen calendar,
     * then opens the calendar 15 minutes before the start, so a start of 18:00 opens at 17:45.
     */
    @Override
    public void onCalendarSelected(int calendarId) {
        SystemCalendarAccessor calendarAccessor = new SystemCalendarAccessor(this);

        calendarAccessor.insertEventIntoCalendar(calendarId, event);

        SystemCalendarAccessor.showCalendarAt(this, event.getStart().minusMinutes(15).toDate());
    }

    @Override
    public void onCancelConfirmed() {
        // The info message appears straight away; stateReceiver shows the success or failure
        // message when one of its two broadcasts arrives.
        EventService.cancelEvent(this, event.getId());

        Crouton.showText(this, getResources().getString(R.string.my_event_details_activity_canceling_activity), Style.INFO);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops pending messages so that none is shown for a destroyed activity.
        Crouton.cancelAllCroutons();

        unregisterReceiver(stateReceiver);
    }

    /**
     * Sets only EVENT_ID, so the activity opens on the details page.
     */
    public static void start(Context context, long eventId) {
        Intent i = new Intent(context, MyEventDetailsActivity.class);
        i.putExtra(EVENT_ID, eventId);
        context.startActivity(i);
    }

    /**
     * Serves the pre-built fragments and their icons by position; titles are empty because the
     * tabs show icons only.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter implements TabBarView.IconTabProvider {
        private PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return fragments[i];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public int getPageIconResId(int i) {
            return icons[i];
        }
    }

    /**
     * Runs on the shared thread pool. It fetches the event from the server, and for each
     * participant it upserts the user, the event-participant link and a PARTICIPATING invitation,
     * each wrapped in retryOnLocked. Any exception is logged and ends the loop, so participants
     * stored before the failure stay stored. onPostExecute is empty, so neither the UI nor the
     * event field is touched afterwards.
     */
    private void loadEvent(final Context context, final long eventId) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
                    EventParticipantsDatabase eventParticipantsDatabase = DatabaseFactory.getEventParticipantsDatabase(context);

                    DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter =
                            DTOAdapter.getUserAdapter();

                    ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);

                    EventDTO eventDTO = zenroviaConnector.getEvent(eventId);

                    List<UserDTO> participants = eventDTO.getParticipatingUsers();

                    for (UserDTO participant : participants) {
                        Log.d("RAINBOW", "Adding User:" + participant.getFirstName() + " for event:" + eventDTO.getId());
                        DatabaseFactory.retryOnLocked(() ->
                            userDatabase.insertOrUpdate(userAdapter.convert(participant)));

                        Log.d("RAINBOW", "Adding User:" + participant.getFirstName() + " to event participant ");

                        DatabaseFactory.retryOnLocked(() ->
                            eventParticipantsDatabase.insertOrUpdate(participant.getId(), eventId));
                        // the past shared events a user can be reported for are read from the invitations
                        DatabaseFactory.retryOnLocked(() -> DatabaseFactory.getInvitationDatabase(context)
                            .addInvitation(eventId, participant.getId(), EventStateDatabase.EventState.PARTICIPATING));

                        // Notifies after each participant, so observers can refresh while the loop
                        // is still running.
                        userDatabase.notifyChange();
                        eventParticipantsDatabase.notifyChange();
                    }
                } catch (Exception e) {
                    // Exceptions are swallowed here; the screen keeps showing the locally loaded
                    // data.
                    Log.e("MyEventsDetailsActivity", "Problem getting event & participants", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

    }
}
