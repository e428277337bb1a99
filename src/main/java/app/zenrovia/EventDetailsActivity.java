/*
 * Shows one event in two swipeable pages, the event details and the event's chat, after reading
 * the event from the local event database by the id in the launching intent. onCreate must finish
 * that synchronous read before anything else, because the organiser check, the pages and the title
 * all read the event field. A background task then fetches the event from the server and stores
 * its participants locally. A broadcast receiver turns cancel results into messages and a
 * refreshed menu. The options menu offers cancel and join, and the dialogs report back through the
 * confirm-cancel and calendar-selection callbacks.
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

public class EventDetailsActivity extends BaseInOutAppActivity
        implements ConfirmCancelDialogFragment.OnFragmentInteractionListener, SelectCalendarDialogFragment.CalendarSelectionCallback{

    /**
     * Intent extra that holds the event id; onCreate treats an absent extra, which reads as -1, as
     * an error.
     */
    public static final String EVENT_ID = "eventId";
    /**
     * Optional intent extra with the page index to open first; without it the details page is
     * shown.
     */
    public static final String SHOW_TAB = "show_tab";
    /**
     * True when the event's organiser id equals the current profile's id; it decides whether the
     * cancel item is shown and is passed to the cancel dialog.
     */
    boolean isOrganiser ;
    TabBarView pageIndicator;
    private EventDatabase.EventRecord event;
    private Fragment[] fragments;
    private int[] icons;
    public static final int TAB_DETAILS  = 0;
    public static final int TAB_PEOPLE   = 1;
    public static final int TAB_CHAT = 2;
    /**
     * Handles the two cancel outcome actions registered in onCreate: a success marks the in-memory
     * event as canceled and rebuilds the menu, while a failure only shows an alert.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("app.zenrovia.events.action.CANCELED_EVENT")) {
                Crouton.showText(EventDetailsActivity.this,
                        getResources().getString(R.string.event_details_activity_activity_canceled), Style.CONFIRM);
                // Set before invalidateOptionsMenu so that onPrepareOptionsMenu reads the canceled
                // flag when it reruns, and the cancel item disappears.
                event.setIsCanceled(true);
                EventDetailsActivity.this.invalidateOptionsMenu();
            }
            else if (intent.getAction().equals("app.zenrovia.events.action.CANCEL_FAILED")) {
                Crouton.showText(EventDetailsActivity.this,
                        getResources().getString(R.string.event_details_activity_cancel_failed), Style.ALERT);
            }
        }
    };

    /**
     * Bound by ButterKnife.inject in onCreate and null before that call.
     */
    @InjectView(R.id.viewpager)ViewPager viewPager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_details);
        ButterKnife.inject(this);
        // -1 is the default returned when the extra is absent, so it also marks a missing id.
        long eventId = getIntent().getLongExtra(EVENT_ID, -1);
        if (eventId == -1) {
            throw new IllegalArgumentException("No event id supplied");
        }
        // Synchronous read; it must come before the lines below, which all read event.
        loadEvent(eventId);
        isOrganiser = event.getOrganiser().getId() == MyProfile.get(this).getId();
        // Details is at index 0 and chat at index 1; icons below is indexed in parallel, so both
        // arrays must keep the same length.
        fragments = new Fragment[] {
                EventDetailsFragment.newInstance(eventId),
                EventChatOverviewFragment.newInstance(event)
        };
        icons = new int[]{R.drawable.ic_action_info, R.drawable.ic_action_dialog};
        viewPager.setAdapter(makePagerAdapter());
        FlurryAgent.logEvent("View Event Details");
        initTabIndicator();
        String title =  event.getName();
        // Falls back to a generic title when the event's name is null or empty.
        if (TextUtils.isEmpty(title)) title = getResources().getString(R.string.event_details_activity_title);
        getActionBar().setTitle(title);
        IntentFilter stateFilter = new IntentFilter("app.zenrovia.events.action.CANCELED_EVENT");
        stateFilter.addAction("app.zenrovia.events.action.CANCEL_FAILED");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(stateReceiver, stateFilter);
        // Starts the background participant refresh; this is the two-argument overload, not the
        // cursor read above.
        loadEvent(EventDetailsActivity.this, eventId);
    }

    private void initTabIndicator(){
        pageIndicator = new TabBarView(this);
        pageIndicator.setStripColor(getResources().getColor(R.color.zenrovia_blue));
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(pageIndicator);
        pageIndicator.setViewPager(viewPager);
        // Opens the page given by SHOW_TAB, defaulting to TAB_DETAILS, which is index 0.
        viewPager.setCurrentItem(getIntent().getIntExtra(SHOW_TAB, TAB_DETAILS));
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // Installs the layout that holds the swap and back buttons; the findViewById calls below
        // look them up in this view.
        actionBar.setCustomView(R.layout.event_details_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);

        View v = actionBar.getCustomView();
        final ImageButton swapButton = (ImageButton) v.findViewById(R.id.button_chat_or_info);
        ImageButton backbutton = (ImageButton) v.findViewById(R.id.button_back);

        swapButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // From page 0 a tap goes to the chat page and shows the info icon; from any other
                // page it returns to details and shows the tinted group chat icon, so after a tap
                // the icon names the page the next tap opens.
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

        backbutton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Expects the query to return the event's row, reads it on the calling thread, and closes the
     * cursor once the record is built.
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
     * Serves the prebuilt fragments by position and supplies the tab icons; page titles are empty
     * because the tabs show icons only.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter implements TabBarView.IconTabProvider {

        private PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) { return fragments[position];}
        @Override public CharSequence getPageTitle(int position) {return "";}
        @Override public int getCount() { return fragments.length; }

        @Override
        public int getPageIconResId(int position) {

            return icons[position];
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_details, menu);
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu call. Cancel shows only for the organiser of an
     * event that is not yet canceled, and join shows only while the state is NONE or INVITED; for
     * example, an organiser sees cancel until the CANCELED_EVENT broadcast arrives, and then the
     * item is hidden.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean canCancel = !event.getIsCanceled() && isOrganiser;
        menu.findItem(R.id.action_cancel_event).setVisible(canCancel);
        menu.findItem(R.id.action_join_event)
                .setVisible(event.getState() == EventStateDatabase.EventState.NONE
                || event.getState() == EventStateDatabase.EventState.INVITED);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        // Cancel and join only open dialogs, and the cancel dialog answers through
        // onCancelConfirmed; any other item goes to the base activity.
        if (id == R.id.action_cancel_event) {
            ConfirmCancelDialogFragment.newInstance(isOrganiser).show(getFragmentManager(),null);
        } else if (id == R.id.action_join_event) {
            JoinEventDialogFragment.newInstance(event.getId()).show(getFragmentManager(), null);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Inserts the event into the chosen system calendar, then opens the calendar 15 minutes before
     * the start, for example at 17:45 for an 18:00 start.
     */
    @Override
    public void onCalendarSelected(int calendarId) {
        SystemCalendarAccessor calendarAccessor = new SystemCalendarAccessor(this);
        calendarAccessor.insertEventIntoCalendar(calendarId, event);
        SystemCalendarAccessor.showCalendarAt(this, event.getStart().minusMinutes(15).toDate());
    }

    @Override
    public void onCancelConfirmed() {
        EventService.cancelEvent(this, event.getId());
        Crouton.showText(this, "Canceling event", Style.INFO);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops pending croutons so none appears for this activity after it is destroyed.
        Crouton.cancelAllCroutons();
        // Balances registerReceiver in onCreate; leaving it out would leak the receiver.
        unregisterReceiver(stateReceiver);
    }

    /**
     * Launches the screen with the required event id extra; a caller that wants a different first
     * page must set SHOW_TAB itself.
     */
    public static void start(Context context, long eventId) {
        Intent intent = new Intent(context, EventDetailsActivity.class);
        intent.putExtra(EVENT_ID, eventId);
        context.startActivity(intent);
    }

    /**
     * Refreshes participants from the server on a background thread and returns before that work
     * is done. onPostExecute does nothing, so the local databases and their change notifications
     * carry the only result.
     */
    private void loadEvent(final Context context, final long eventId) {
        AsyncTask task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... input) {
                try {
                    // Fetch the event's participants and store them locally
                    UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
                    EventParticipantsDatabase eventParticipantsDatabase =
                            DatabaseFactory.getEventParticipantsDatabase(context);
                    DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();

                    ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);
                    // Blocking network call, which is allowed here because doInBackground runs off
                    // the main thread.
                    EventDTO eventDTO = zenroviaConnector.getEvent(eventId);

                    List<UserDTO> participants = eventDTO.getParticipatingUsers();
                    // Updating the database is now done for every participant
                    for (UserDTO participant : participants) {
                        Log.d("RAINBOW", "Adding User:" + participant.getFirstName() + " for event:" + eventDTO.getId());
                        // Each write is wrapped in retryOnLocked, and the user row is written
                        // before its participant link.
                        DatabaseFactory.retryOnLocked(() ->{
                                userDatabase.insertOrUpdate(userAdapter.convert(participant));
                        });
                        Log.d("RAINBOW", "Adding User:" + participant.getFirstName() + " to event participant ");
                        // Associate the userId with this event.
                        DatabaseFactory.retryOnLocked(() ->{
                            eventParticipantsDatabase.insertOrUpdate(participant.getId(), eventId);
                        });
                        // Change notifications go out after each participant, so observers can
                        // refresh while participants arrive rather than only at the end.
                        userDatabase.notifyChange();
                        eventParticipantsDatabase.notifyChange();
                    }
                } catch (Exception e) {
                    // Any failure, from the network or a database, ends the loop and is only
                    // logged; participants already written stay stored.
                    Log.e("MyEventsDetailsActivity", "Problem getting event & participants", e);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void something) {
            }
        };
        // Runs on the shared thread pool rather than the serial default executor, so it does not
        // wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
