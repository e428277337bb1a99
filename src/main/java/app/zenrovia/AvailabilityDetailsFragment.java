/*
 * Shows one event from the local event database: its time, place, organiser, category,
 * description, image and participants. It also offers actions to join, open the map, add the event
 * to the calendar and zoom the image. onCreate reads the event record once, and the loaders,
 * onCreateView and every click handler share it, so onCreate must run before any of them. Category
 * and participants arrive through two cursor loaders, and onLoadFinished puts their results into
 * the views. Meanwhile loadEvent fetches the event from the server in the background and writes
 * its participants into the user and participant databases.
 */
package app.zenrovia;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.adapter.UserCursorAdapter;
import app.zenrovia.calendar.SelectCalendarDialogFragment;
import app.zenrovia.calendar.SystemCalendarAccessor;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.EventParticipantsDatabase;
import app.zenrovia.database.EventStateDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.EventDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.CategoryIconResource;
import app.zenrovia.util.MapsUtils;
import app.zenrovia.util.ViewUtil;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class AvailabilityDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
  private static final String ARG_EVENT_ID = "eventId";
  /**
   * These two loader ids only need to differ from each other; onCreateLoader and onLoadFinished
   * switch on them to tell the participants cursor from the category cursor.
   */
  private static final int LOADER_ID_PARTICIPANTS = 69;
  private static final int LOADER_ID_CATEGORY = 70;
  /**
   * Set once in onCreate and never reassigned; loadEvent writes only participant rows and leaves
   * this record as it is.
   */
  private EventDatabase.EventRecord event;
  private UserDatabase.UserRecord organiser;
  private String mImageURL;
  /**
   * Drawable resource of the category icon that stands in for a missing event image, or 0 when the
   * event has its own image; the image click handler uses the 0 to decide whether to copy the
   * thumbnail's drawable.
   */
  private int mImageId;
  @InjectView(R.id.text_when) TextView whenTextView;
  @InjectView(R.id.text_where) TextView whereTextView;
  @InjectView(R.id.text_category) TextView categoryTextView;
  @InjectView(R.id.text_hint)
  TextView noParticipantsHintView;
  @InjectView(R.id.text_event_description) TextView eventDescriptionTextView;
  @InjectView(R.id.image_organiser_icon) ImageView organiserImageView;
  @InjectView(R.id.container_organiser) ViewGroup organiserItemContainer;
  @InjectView( R.id.text_hint_request_pending) TextView hintRequestPending;
  @InjectView( R.id.image_event) ImageView eventImageView;
  @InjectView(R.id.list_participants)
  ListView participantsListView;
  @InjectView(R.id.button_join_event_onDetail) ImageButton joinEvent;
  @InjectView(R.id.shadowbutton) TextView shadowButton;
  @InjectView( R.id.expanded_image) ImageView expandedImageView;
  @InjectView( R.id.relative_container) RelativeLayout container;

  @InjectView(R.id.text_organiser_name)
  TextView organiserTextView;
  /**
   * The running zoom-in or zoom-out animation, or null; every new animation cancels it first so
   * that two never move expandedImageView at once.
   */
  private Animator mCurrentAnimator;
  private int mShortAnimationDuration;

  /**
   * onCreate reads the event id from these arguments, so the fragment must be built here, not with
   * the bare constructor.
   */
  public static AvailabilityDetailsFragment newInstance(long eventId) {
    AvailabilityDetailsFragment fragment = new AvailabilityDetailsFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_EVENT_ID, eventId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Kept public and empty because the framework recreates fragments through it and then restores
   * the arguments bundle.
   */
  public AvailabilityDetailsFragment() {
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    long eventId = getArguments().getLong(ARG_EVENT_ID);
    // The event must be read before the loaders start, because their queries use its id and
    // category id.
    event = EventDatabase.getEvent(getActivity(), eventId);
    loadParticipantsAndCategory();
    // Registered here and unregistered in onDestroy, so the receiver lives as long as the
    // fragment, not just its view.
    getActivity().registerReceiver(stateReceiver, new IntentFilter("app.zenrovia.events.action.CANCELED_EVENT"));
    loadEvent(this.getActivity(), event.getId());
  }
  private void loadEventImage() {
    if(event.getImageUrl()!= null){
      eventImageView.setVisibility(View.VISIBLE);
      Picasso.with(getActivity()).load(event.getImageUrl()).into(eventImageView);
    }
  }

  private void loadParticipantsAndCategory() {
    // initLoader reuses an existing loader with the same id, so a recreated fragment gets the
    // running loader instead of starting a second query.
    getLoaderManager().initLoader(LOADER_ID_PARTICIPANTS, null, this);
    getLoaderManager().initLoader(LOADER_ID_CATEGORY, null, this);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_event_details, container, false);
    // Injection must happen before any view field below is used, including inside loadEventImage.
    ButterKnife.inject(this, root);

    loadEventImage();
    // The anchor tag only gives the formatted range link styling; the click itself is handled by
    // the listener set further down.
    whenTextView.setText(Html.fromHtml("<a href>" + prettyPrint(event.getStart().getMillis(), event.getEnd().getMillis(), event.getAllDay()) + "</a>"));
    organiserTextView.setText(event.getOrganiser().getName());
    organiserItemContainer.setOnClickListener(v -> UserActivity.start(getActivity(), event.getOrganiserId()));
    String avatarUrl = event.getOrganiser().getAvatarUrl();
    if (avatarUrl != null) {
      AvatarUtil.load(getActivity(), avatarUrl, organiserImageView);
    }
    // With no location name, the map hint string is shown instead, and it still opens the map at
    // the event's coordinates; the same line also sets the description text.
    whereTextView.setText(Html.fromHtml("<a href>" + (TextUtils.isEmpty(event.getLocationName()) ? getResources().getString(R.string.availability_details_fragment_show_on_map) : event.getLocationName()) + "</a>"));    eventDescriptionTextView.setText(event.getDescription());
    if (TextUtils.isEmpty(event.getDescription())) {
      eventDescriptionTextView.setVisibility(View.GONE);
    } else {
      eventDescriptionTextView.setVisibility(View.VISIBLE);
    }
    whereTextView.setOnClickListener(v -> MapsUtils.showOnMap(getActivity(), event.getLatitude(), event.getLongitude(), event.getLocationName()));
    whenTextView.setOnClickListener(v-> showInCalendar());

    hintRequestPending.setVisibility(event.getState() == EventStateDatabase.EventState.REQUEST_PENDING ? View.VISIBLE : View.GONE);
    joinEvent.setOnClickListener(makeJoinClickListener(event.getId()));
    // Joining is offered unless the user already participates or has a pending request. For
    // example, a REQUEST_PENDING event shows the pending hint and hides both the join button and
    // its shadow.
    boolean canJoin = event.getState() != EventStateDatabase.EventState.PARTICIPATING && event.getState() != EventStateDatabase.EventState.REQUEST_PENDING;
    joinEvent.setVisibility(canJoin ? View.VISIBLE : View.GONE);
    shadowButton.setVisibility(canJoin ? View.VISIBLE : View.GONE);
    // A canceled event reuses the pending hint view for the canceled message and hides the join
    // button, overriding the state checks above.
    if(event.getIsCanceled()){
      hintRequestPending.setVisibility(View.VISIBLE);
      hintRequestPending.setText(getResources().getString(R.string.availability_details_fragment_this_activity_was_canceled));

      joinEvent.setVisibility(View.GONE);
    }

    // Events without an own image show the icon of their category
    mImageURL = "/icons/high/missing.png";
    // Only an image URL exactly equal to mImageURL switches to the category icon, whose resource
    // id is also kept in mImageId for zooming; both branches leave the image view visible.
    if(mImageURL.equals(event.getImageUrl())){
      CategoryIconResource cir = new CategoryIconResource();
      cir.setContext(getActivity().getBaseContext());
      eventImageView.setImageResource(cir.profileCategoriesMyEvents(event.getCategoryId()));
      mImageId = cir.profileCategoriesMyEvents(event.getCategoryId());
      eventImageView.setVisibility(View.VISIBLE);
    } else {
      eventImageView.setVisibility(View.VISIBLE);
    }
    // zoomImage runs first with mImageId. When mImageId is 0 the event has its own image, so
    // zoomImage sets resource 0 and the thumbnail's loaded drawable then replaces it in the
    // expanded view.
    eventImageView.setOnClickListener(v -> {
      zoomImage(eventImageView, mImageId);
      if (mImageId == 0) {
        expandedImageView.setImageDrawable(eventImageView.getDrawable());
      }
    });
    return root;
  }

  private void showInCalendar() {
    final SystemCalendarAccessor calendarAccessor = new SystemCalendarAccessor(getActivity());
    FlurryAgent.logEvent("Add to Calendar");
    // If the system calendar already holds an event with the same start and end, the calendar
    // opens at the start date; otherwise SelectCalendarDialogFragment is shown.
    if(calendarAccessor.eventExists(event.getStart().getMillis(), event.getEnd().getMillis())){
      SystemCalendarAccessor.showCalendarAt(getActivity(), event.getStart().toDate());
    } else {
      SelectCalendarDialogFragment.newInstance().show(getFragmentManager(), null);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with registerReceiver in onCreate; leaving the receiver registered after the fragment
    // is gone would leak it.
    getActivity().unregisterReceiver(stateReceiver);
  }

  private String prettyPrint(long start, long end, boolean allDay) {
    // Weekday and date always appear, with abbreviated names; times are added only when the event
    // is not all-day, so an all-day event shows dates alone.
    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL;
    if (!allDay) {
      flags |= DateUtils.FORMAT_SHOW_TIME;
    }

    // formatDateRange appends to the Formatter's builder, so a fresh builder for each call keeps
    // earlier results out of the text.
    StringBuilder formatStringBuilder = new StringBuilder(50);
    Formatter periodFormatter = new Formatter(formatStringBuilder, Locale.getDefault());

    return DateUtils.formatDateRange(getActivity(), periodFormatter,
            start, end,
            flags).toString();
  }




  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    GenericCursorLoader loader;
    // Each loader wraps a lambda that queries the matching database with the event's ids. Any
    // unknown id throws, so a new loader needs a case both here and in onLoadFinished.
    switch (id) {
      case (LOADER_ID_PARTICIPANTS):
        loader = new GenericCursorLoader(getActivity(), () -> DatabaseFactory.getUserDatabase(getActivity()).getParticipatingUsersForEvent(event.getId()));
        break;
      case(LOADER_ID_CATEGORY):
        loader = new GenericCursorLoader(getActivity(), ()-> DatabaseFactory.getCategoryDatabase(getActivity()).getCategory((event.getCategoryId())));
        break;
      default:
        throw new IllegalArgumentException("Unknown loader id");
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch(loader.getId()){
          case LOADER_ID_CATEGORY:
            // moveToFirst is needed because a cursor starts before its first row. The category
            // label is then replaced whenever the event has a name, so the label only stays for
            // unnamed events.
            data.moveToFirst();
              categoryTextView.setText(CategoryDatabase.CategoryRecord.fromCursor(data).getLabel());
            if(event.getName()!= null){
              categoryTextView.setText(event.getName());
            }
            break;
          case LOADER_ID_PARTICIPANTS:
            participantsListView.setAdapter(new UserCursorAdapter(getActivity(), data));
            // The cursor adapter supplies each item's row id, and the click passes it to
            // UserActivity.start in the same way as the organiser id.
            participantsListView.setOnItemClickListener((unused, childView, pos, rowId) -> UserActivity.start(getActivity(), rowId));
            showNoParticipantsHint(data.getCount() == 0);
              break;
        }

  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {

  }

  /**
   * show is true for an empty cursor: it hides the list and shows the hint, otherwise the reverse.
   * ViewUtil.setListViewHeightBasedOnChildren runs after the visibility change in both cases.
   */
  private void showNoParticipantsHint(boolean show) {
    participantsListView.setVisibility(show ? View.GONE : View.VISIBLE);
    noParticipantsHintView.setVisibility(show ? View.VISIBLE : View.GONE);
    ViewUtil.setListViewHeightBasedOnChildren(participantsListView);
  }



  /**
   * Captures the event id so the dialog for this event is created at click time, then shown
   * through the activity's fragment manager.
   */
  private View.OnClickListener makeJoinClickListener(long id) {
    return v -> {
      JoinEventDialogFragmentOnDetail dialog = JoinEventDialogFragmentOnDetail.newInstance(id);
      dialog.show(getActivity().getFragmentManager(), null);
    };
  }

  /**
   * Grows expandedImageView from the thumbnail's on-screen rectangle to the whole container, and
   * sets a click listener that reverses the zoom. Both rectangles are taken in global coordinates
   * and shifted by the container's offset, so they share the container's coordinate space.
   */
  private void zoomImage(final View thumbView ,int imageResId) {
    if (mCurrentAnimator != null) {
      mCurrentAnimator.cancel();
    }

    expandedImageView.setImageResource(imageResId);
    final float startScale;

    final Rect startBounds = new Rect();
    final Rect finalBounds = new Rect();
    final Point globalOffset = new Point();
    thumbView.getGlobalVisibleRect(startBounds);
    container
            .getGlobalVisibleRect(finalBounds, globalOffset);

    startBounds.offset(-globalOffset.x, -globalOffset.y);
    finalBounds.offset(-globalOffset.x, -globalOffset.y);

    // Widens the start rectangle along one axis so that it keeps the final aspect ratio. For
    // example, a 100x100 thumbnail in a 400x800 container takes the else branch: startScale =
    // 100/400 = 0.25, startHeight = 200 and deltaHeight = 50, giving a 100x200 start rectangle.
    if ((float) finalBounds.width() / finalBounds.height()
            > (float) startBounds.width() / startBounds.height()) {
      startScale = (float) startBounds.height() / finalBounds.height();
      float startWidth = startScale * finalBounds.width();
      float deltaWidth = (startWidth - startBounds.width()) / 2;
      startBounds.left -= deltaWidth;
      startBounds.right += deltaWidth;
    } else {
      startScale = (float) startBounds.width() / finalBounds.width();
      float startHeight = startScale * finalBounds.height();
      float deltaHeight = (startHeight - startBounds.height()) / 2;
      startBounds.top -= deltaHeight;
      startBounds.bottom += deltaHeight;
    }

    // Hiding the thumbnail makes it look as if it grows into the expanded view; the reverse
    // animation sets its alpha back to 1.
    thumbView.setAlpha(0f);
    expandedImageView.setVisibility(View.VISIBLE);

    // The pivot sits at the top-left corner so that scaling grows from the animated X/Y position
    // rather than from the centre.
    expandedImageView.setPivotX(0f);
    expandedImageView.setPivotY(0f);

    AnimatorSet set = new AnimatorSet();
    set
            .play(ObjectAnimator
                    .ofFloat(expandedImageView, View.X,
                             startBounds.left, finalBounds.left))
            .with(ObjectAnimator
                    .ofFloat(expandedImageView, View.Y,
                            startBounds.top, finalBounds.top))
            .with(ObjectAnimator
                    .ofFloat(expandedImageView, View.SCALE_X,
                            startScale, 1f))
            .with(ObjectAnimator
                    .ofFloat(expandedImageView, View.SCALE_Y,
                            startScale, 1f));
    set.setDuration(mShortAnimationDuration);
    set.setInterpolator(new DecelerateInterpolator());
    set.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        mCurrentAnimator = null;
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        mCurrentAnimator = null;
      }
    });
    set.start();
    mCurrentAnimator = set;

    // The reverse animation reuses the startBounds and startScale captured by this call, so it
    // shrinks back to where this zoom began.
    expandedImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        if (mCurrentAnimator != null) {
          mCurrentAnimator.cancel();
        }

        // Only end values are given, so each animator starts from the property's current value; a
        // zoom-out that interrupts a zoom-in therefore reverses from mid-way.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator
                .ofFloat(expandedImageView, View.X, startBounds.left))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.Y, startBounds.top))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.SCALE_X, startScale))
                .with(ObjectAnimator
                        .ofFloat(expandedImageView,
                                View.SCALE_Y, startScale));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        // On end or cancel, the thumbnail is shown again and the expanded view hidden, so an
        // interrupted zoom-out still restores the normal view.
        set.addListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            thumbView.setAlpha(1f);
            expandedImageView.setVisibility(View.GONE);
            mCurrentAnimator = null;
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            thumbView.setAlpha(1f);
            expandedImageView.setVisibility(View.GONE);
            mCurrentAnimator = null;
          }
        });
        set.start();
        mCurrentAnimator = set;
      }
    });
  }

  /** Shows the cancel message when the event gets canceled **/
  private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent.getAction().equals("app.zenrovia.events.action.CANCELED_EVENT")) {
        // Shows the canceled message in the same view that onCreateView uses for an event already
        // canceled when the fragment opens.
        hintRequestPending.setVisibility(View.VISIBLE);
        hintRequestPending.setText(getResources().getString(R.string.availability_details_fragment_this_activity_was_canceled));
      }
    }
  };

  private void loadEvent(final Context context, final long eventId) {
    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        try {
          final UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);
          final EventParticipantsDatabase eventParticipantsDatabase = DatabaseFactory.getEventParticipantsDatabase(context);
          DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();
          ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);
          // Runs on the background thread. The catch below only logs failures, whether from this
          // call or from the writes, so nothing reaches the user.
          EventDTO eventDTO = zenroviaConnector.getEvent(eventId);
          List<UserDTO> participants = eventDTO.getParticipatingUsers();
          // Each participant is written as a user record and then as a link between their user id
          // and this event. Both databases are notified after every participant, so three
          // participants give six writes and six notifications.
          for (UserDTO participant : participants) {
            Log.d("RAINBOW", "Adding User:" + participant.getFirstName() + " for event:" + eventDTO.getId());
            DatabaseFactory.retryOnLocked(() -> userDatabase.insertOrUpdate(userAdapter.convert(participant)));
            Log.d("RAINBOW", "Adding User:" + participant.getFirstName() + " to event participant ");
            DatabaseFactory.retryOnLocked(() -> eventParticipantsDatabase.insertOrUpdate(participant.getId(), eventId));
            userDatabase.notifyChange();
            eventParticipantsDatabase.notifyChange();
          }

        } catch (Exception e) {
          Log.e("MyEventsDetailsActivity", "Problem getting event & participants", e);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
      }
    };
    // THREAD_POOL_EXECUTOR runs this task in parallel instead of queuing it behind other
    // AsyncTasks on the default serial executor.
    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
  }



}
