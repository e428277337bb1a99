/*
 * Shows the stored chat threads in a list and lets the user leave through a back button in a
 * custom action bar. A loader fetches all chats from the chat database as a Cursor, and each
 * finished load installs a new ChatThreadsCursorAdapter over that cursor. The loader is started in
 * onCreate and restarted on every resume, so the list is read again whenever the activity returns
 * to the foreground. chatList is filled by ButterKnife and is usable only after the inject call.
 */
package app.zenrovia.chat;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.BaseInOutAppActivity;
import app.zenrovia.R;
import app.zenrovia.chat.adapter.ChatThreadsCursorAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;

import butterknife.ButterKnife;
import butterknife.InjectView;

public class ChatOverviewActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    @InjectView(R.id.list_chats)
    ListView chatList;

    private ImageButton buttonBack;
    private TextView titleChat;

    /**
     * ID of the single loader this activity runs; initLoader and restartLoader both use it so they
     * address the same loader.
     */
    private static final int LOADER_ALL_CHATS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_overview);
        getLoaderManager().initLoader(LOADER_ALL_CHATS, null, this);

        ButterKnife.inject(this);

        // Needs chatList, so it must follow ButterKnife.inject; the list shows this text view
        // whenever its adapter has no rows.
        chatList.setEmptyView(makeEmptyView());

        ActionBar ab = getActionBar();
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setCustomView(R.layout.chat_overview_action_bar);

        // getCustomView returns the view inflated from chat_overview_action_bar, inside which the
        // back button and title are looked up.
        View custom = ab.getCustomView();
        buttonBack = (ImageButton) custom.findViewById(R.id.button_back);
        titleChat = (TextView) custom.findViewById(R.id.title_chat);

        buttonBack.setOnClickListener(view -> onBackPressed());
    }

    /**
     * Message displayed if you have no muc chat session opened.
     */
    private View makeEmptyView() {
        final TextView emptyText = new TextView(this);
        emptyText.setText(getResources().getString(R.string.chat_overview_activity_no_open_chat_session));
        return emptyText;
    }

    // region Loader Callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is passed as a lambda so it runs when the loader loads, and it uses the
        // application context rather than the activity.
        return new GenericCursorLoader(this, () -> DatabaseFactory.getChatDatabase(getApplicationContext()).getAllChats());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A fresh adapter is built for every finished load instead of swapping the cursor of the
        // previous one.
        chatList.setAdapter(new ChatThreadsCursorAdapter(this, data));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
    // endregion

    @Override
    public void onResume() {
        super.onResume();
        // Re-queries the chats on each resume so rows written to the chat database while the
        // activity was hidden show up.
        getLoaderManager().restartLoader(LOADER_ALL_CHATS, null, this);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ChatOverviewActivity.class));
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service; matching is by fully qualified class
        // name and the first hit returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
