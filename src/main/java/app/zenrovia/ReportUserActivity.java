/*
 * Lets the user report another user in connection with an event they both shared. The user id
 * arrives as an intent extra set by start. A loader then fetches the past shared events for that
 * id and fills a single-choice list. Picking a row stores its id and enables the report button,
 * which sends the report through UserService and closes the screen.
 */
package app.zenrovia;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.adapter.EventDescriptorAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.service.UserService;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class ReportUserActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String EXTRA_USER_ID = "user_id";
    private static final int LOADER_ID_REPORTABLE_EVENTS = 0;

    @InjectView(R.id.list_shared_events)
    ListView sharedEventList;
    @InjectView(R.id.text_report_user_for_event)
    TextView message;
    @InjectView(R.id.button_report)
    Button reportButton;

    private UserDatabase.UserRecord user;
    private long userId;
    private long selectedEventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_report_user);
        // A missing extra leaves userId at -1, and that value is used as it is for the user
        // lookup, the loader query and the report.
        userId = getIntent().getLongExtra(EXTRA_USER_ID, -1);
        user = UserDatabase.getUser(this, userId);
        // Injection has to come after setContentView, because it finds the views in the inflated
        // layout, and before reportButton is used below.
        ButterKnife.inject(this);
        getLoaderManager().initLoader(LOADER_ID_REPORTABLE_EVENTS, null, this);
        // The button stays disabled until a list row is picked, so no report goes out before
        // selectedEventId has been set.
        reportButton.setEnabled(false);
        reportButton.setOnClickListener(v -> {
            UserService.reportUser(getApplicationContext(), userId, selectedEventId);
            finish();
        });
    }

    public static void start(Context context, long userId) {
        Intent intent = new Intent(context, ReportUserActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query sits inside a lambda, so userId is read when the lambda is called rather than
        // when the loader is built.
        return new GenericCursorLoader(this, () -> DatabaseFactory
                        .getEventDatabase(getApplicationContext())
                        .getPastSharedEvents(userId)
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each finished load builds a fresh adapter over the new cursor and sets the click handler
        // again.
        EventDescriptorAdapter adapter = new EventDescriptorAdapter(this, data);
        sharedEventList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        sharedEventList.setAdapter(adapter);
        sharedEventList.setOnItemClickListener((parent, view, position, id) -> {
            // The id is the adapter's row id, and that is the value the report sends as the event
            // id.
            selectedEventId = id;
            reportButton.setEnabled(true);
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // nothing to do here
    }
}
