package app.zenrovia;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.adapter.UserCursorAdapter;
import app.zenrovia.calendar.SelectCalendarDialogFragment;
import app.zenrovia.calendar.SystemCalendarAccessor;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.CategoryIconResource;
import app.zenrovia.util.MapsUtils;
import app.zenrovia.util.ViewUtil;
import app.zenrovia.view.SingleTouchImageViewActivity;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.Formatter;
import java.util.Locale;

/**
 * Details page of an event: when, where, organiser, description and participants, read from the
 * local database. The host activity refreshes the participants from the server and must implement
 * SelectCalendarDialogFragment.CalendarSelectionCallback for the calendar link.
 */
public class EventDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String ARG_EVENT_ID = "eventId";
    private static final int LOADER_ID_PARTICIPANTS = 71;
    private static final int LOADER_ID_CATEGORY = 72;

    /**
     * Image path the server reports for events without an own picture.
     */
    private static final String MISSING_IMAGE_URL = "/icons/high/missing.png";

    private EventDatabase.EventRecord event;

    @InjectView(R.id.text_when) TextView whenTextView;
    @InjectView(R.id.text_where) TextView whereTextView;
    @InjectView(R.id.text_category) TextView categoryTextView;
    @InjectView(R.id.text_hint) TextView noParticipantsHintView;
    @InjectView(R.id.text_event_description) TextView eventDescriptionTextView;
    @InjectView(R.id.image_organiser_icon) ImageView organiserImageView;
    @InjectView(R.id.container_organiser) ViewGroup organiserItemContainer;
    @InjectView(R.id.text_organiser_name) TextView organiserTextView;
    @InjectView(R.id.text_hint_request_pending) TextView hintRequestPending;
    @InjectView(R.id.image_event) ImageView eventImageView;
    @InjectView(R.id.list_participants) ListView participantsListView;
    @InjectView(R.id.button_join_event_onDetail) ImageButton joinEvent;
    @InjectView(R.id.shadowbutton) TextView shadowButton;

    public static EventDetailsFragment newInstance(long eventId) {
        EventDetailsFragment fragment = new EventDetailsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    public EventDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activities read the same event before creating this page, so it exists locally.
        event = EventDatabase.getEvent(getActivity(), getArguments().getLong(ARG_EVENT_ID));
        getLoaderManager().initLoader(LOADER_ID_PARTICIPANTS, null, this);
        getLoaderManager().initLoader(LOADER_ID_CATEGORY, null, this);
        // Registered here and unregistered in onDestroy.
        getActivity().registerReceiver(stateReceiver, new IntentFilter("app.zenrovia.events.action.CANCELED_EVENT"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_event_details, container, false);
        ButterKnife.inject(this, root);

        // The empty anchors only style the texts like links; the click listeners do the work.
        whenTextView.setText(Html.fromHtml("<a href>" + prettyPrint(event.getStart().getMillis(), event.getEnd().getMillis(), event.getAllDay()) + "</a>"));
        whenTextView.setOnClickListener(v -> showInCalendar());

        whereTextView.setText(Html.fromHtml("<a href>" + (TextUtils.isEmpty(event.getLocationName())
                ? getResources().getString(R.string.availability_details_fragment_show_on_map)
                : event.getLocationName()) + "</a>"));
        whereTextView.setOnClickListener(v -> MapsUtils.showOnMap(getActivity(), event.getLatitude(), event.getLongitude(), event.getLocationName()));

        organiserTextView.setText(event.getOrganiser().getName());
        organiserItemContainer.setOnClickListener(v -> UserActivity.start(getActivity(), event.getOrganiserId()));
        String avatarUrl = event.getOrganiser().getAvatarUrl();
        if (avatarUrl != null) {
            AvatarUtil.load(getActivity(), avatarUrl, organiserImageView);
        }

        eventDescriptionTextView.setText(event.getDescription());
        eventDescriptionTextView.setVisibility(TextUtils.isEmpty(event.getDescription()) ? View.GONE : View.VISIBLE);

        showEventImage();
        showJoinState();
        return root;
    }

    /**
     * Events with an own picture show it and open it full screen on tap; the others show the icon
     * of their category.
     */
    private void showEventImage() {
        final String imageUrl = event.getImageUrl();
        eventImageView.setVisibility(View.VISIBLE);
        if (imageUrl == null || MISSING_IMAGE_URL.equals(imageUrl)) {
            CategoryIconResource cir = new CategoryIconResource();
            cir.setContext(getActivity().getBaseContext());
            eventImageView.setImageResource(cir.profileCategoriesMyEvents(event.getCategoryId()));
            eventImageView.setOnClickListener(null);
        } else {
            Picasso.with(getActivity()).load(imageUrl).into(eventImageView);
            eventImageView.setOnClickListener(v -> SingleTouchImageViewActivity.start(getActivity(), imageUrl));
        }
    }

    /**
     * Join is offered only while the user neither participates nor waits for an answer to a
     * request, and never for a canceled event, which shows the cancel message instead.
     */
    private void showJoinState() {
        EventStateDatabase.EventState state = event.getState();
        hintRequestPending.setVisibility(state == EventStateDatabase.EventState.REQUEST_PENDING ? View.VISIBLE : View.GONE);

        boolean canJoin = state != EventStateDatabase.EventState.PARTICIPATING
                && state != EventStateDatabase.EventState.REQUEST_PENDING
                && !event.getIsCanceled();
        joinEvent.setOnClickListener(makeJoinClickListener(event.getId()));
        joinEvent.setVisibility(canJoin ? View.VISIBLE : View.GONE);
        shadowButton.setVisibility(canJoin ? View.VISIBLE : View.GONE);

        if (event.getIsCanceled()) {
            showCanceledHint();
        }
    }

    private void showCanceledHint() {
        hintRequestPending.setVisibility(View.VISIBLE);
        hintRequestPending.setText(getResources().getString(R.string.availability_details_fragment_this_activity_was_canceled));
    }

    private void showInCalendar() {
        final SystemCalendarAccessor calendarAccessor = new SystemCalendarAccessor(getActivity());
        FlurryAgent.logEvent("Add to Calendar");
        // An entry with the same start and end opens the calendar there; otherwise the user picks
        // the calendar to add the event to, and the host activity inserts it.
        if (calendarAccessor.eventExists(event.getStart().getMillis(), event.getEnd().getMillis())) {
            SystemCalendarAccessor.showCalendarAt(getActivity(), event.getStart().toDate());
        } else {
            SelectCalendarDialogFragment.newInstance().show(getFragmentManager(), null);
        }
    }

    /**
     * Localized date range with abbreviated names, with times only for events that are not
     * all-day, for example "Mon, Mar 3, 10:00 – 12:00".
     */
    private String prettyPrint(long start, long end, boolean allDay) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
        if (!allDay) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        StringBuilder formatStringBuilder = new StringBuilder(50);
        Formatter periodFormatter = new Formatter(formatStringBuilder, Locale.getDefault());
        return DateUtils.formatDateRange(getActivity(), periodFormatter, start, end, flags).toString();
    }

    private View.OnClickListener makeJoinClickListener(long id) {
        return v -> JoinEventDialogFragmentOnDetail.newInstance(id).show(getActivity().getFragmentManager(), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(stateReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        GenericCursorLoader loader;
        switch (id) {
            case LOADER_ID_PARTICIPANTS:
                loader = new GenericCursorLoader(getActivity(), () -> DatabaseFactory.getUserDatabase(getActivity()).getParticipatingUsersForEvent(event.getId()));
                break;
            case LOADER_ID_CATEGORY:
                loader = new GenericCursorLoader(getActivity(), () -> DatabaseFactory.getCategoryDatabase(getActivity()).getCategory(event.getCategoryId()));
                break;
            default:
                throw new IllegalArgumentException("Unknown loader id");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null) {
            return;
        }
        switch (loader.getId()) {
            case LOADER_ID_CATEGORY:
                // The event's own name wins over the category label.
                if (event.getName() != null) {
                    categoryTextView.setText(event.getName());
                } else if (data.moveToFirst()) {
                    categoryTextView.setText(CategoryDatabase.CategoryRecord.fromCursor(data).getLabel());
                }
                break;
            case LOADER_ID_PARTICIPANTS:
                participantsListView.setAdapter(new UserCursorAdapter(getActivity(), data));
                // The row id of each participant is the user id to open.
                participantsListView.setOnItemClickListener((unused, childView, pos, rowId) -> UserActivity.start(getActivity(), rowId));
                showNoParticipantsHint(data.getCount() == 0);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_ID_PARTICIPANTS && participantsListView != null) {
            participantsListView.setAdapter(null);
        }
    }

    /**
     * The list sits in a scrolling layout, so its height is set to show all rows at once.
     */
    private void showNoParticipantsHint(boolean show) {
        participantsListView.setVisibility(show ? View.GONE : View.VISIBLE);
        noParticipantsHintView.setVisibility(show ? View.VISIBLE : View.GONE);
        ViewUtil.setListViewHeightBasedOnChildren(participantsListView);
    }

    /**
     * Shows the cancel message and hides the join button when the event gets canceled.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("app.zenrovia.events.action.CANCELED_EVENT".equals(intent.getAction()) && hintRequestPending != null) {
                showCanceledHint();
                joinEvent.setVisibility(View.GONE);
                shadowButton.setVisibility(View.GONE);
            }
        }
    };
}
