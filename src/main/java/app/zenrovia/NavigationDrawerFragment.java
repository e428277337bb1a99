package app.zenrovia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.zenrovia.controller.Session;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.tools.AccountUtils;

import butterknife.ButterKnife;
import butterknife.InjectView;

/**
 * Navigation drawer of the main screen: switches between the home, my activities and contacts
 * sections, follows the unread notification count and opens the screens reached only from here.
 */
public class NavigationDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids are kept per LoaderManager, so this id only has to be unique within this
     * fragment.
     */
    private static final int LOADER_ID_UNREAD_NOTIFICATIONS = 0;

    /**
     * Positions passed to onNavigationDrawerItemSelected; MainActivity switches on the same values.
     */
    private static final int SECTION_HOME = 0;
    private static final int SECTION_MY_ACTIVITIES = 1;
    private static final int SECTION_CONTACTS = 2;

    /**
     * Package-private so the generated injector in the same package can assign them.
     */
    @InjectView(R.id.drawer_section_home) TextView homeItem;
    @InjectView(R.id.drawer_section_my_activities) TextView myActivitiesItem;
    @InjectView(R.id.drawer_section_contacts) TextView contactsItem;
    @InjectView(R.id.drawer_item_notifications) ViewGroup notificationsItem;
    @InjectView(R.id.text_drawer_notification_count) TextView notificationCountView;
    @InjectView(R.id.drawer_item_find_people) TextView findPeopleItem;
    @InjectView(R.id.drawer_item_add_contact) TextView addContactItem;
    @InjectView(R.id.drawer_item_profile_settings) TextView profileSettingsItem;
    @InjectView(R.id.drawer_item_about) TextView aboutItem;
    @InjectView(R.id.drawer_item_logout) TextView logoutItem;

    /**
     * The host activity, set in onAttach and cleared in onDetach. Every call through it is
     * null-checked for the time in between.
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Both are null until setUp runs; isDrawerOpen and toggle do nothing before that.
     */
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;

    /**
     * The framework recreates fragments through this empty constructor.
     */
    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the drawer set the action bar while it is open and handle taps on the home icon.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Must run before the listeners below, which dereference the injected fields.
        ButterKnife.inject(this, root);

        homeItem.setOnClickListener(v -> selectSection(SECTION_HOME));
        myActivitiesItem.setOnClickListener(v -> selectSection(SECTION_MY_ACTIVITIES));
        contactsItem.setOnClickListener(v -> selectSection(SECTION_CONTACTS));

        // Each screen entry closes the drawer first, so it is not left open behind the screen it
        // starts.
        notificationsItem.setOnClickListener(v -> {
            closeDrawer();
            NotificationActivity.start(getActivity());
        });
        findPeopleItem.setOnClickListener(v -> {
            closeDrawer();
            SearchUserActivity.start(getActivity(), AccountUtils.getZenroviaAccountId(getActivity()));
        });
        addContactItem.setOnClickListener(v -> {
            closeDrawer();
            AddContactActivity.start(getActivity());
        });
        profileSettingsItem.setOnClickListener(v -> {
            closeDrawer();
            ProfileSettingsActivity.start(getActivity());
        });
        aboutItem.setOnClickListener(v -> {
            closeDrawer();
            AboutActivity.start(getActivity());
        });
        logoutItem.setOnClickListener(v -> logout());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The unread notifications cursor carries the notification table's URI, so every
        // notifyChange on that table reloads it and the count follows.
        getLoaderManager().initLoader(LOADER_ID_UNREAD_NOTIFICATIONS, null, this);
    }

    /**
     * Wires the drawer to the activity's DrawerLayout. fragmentId is the id of this fragment's
     * container view inside that layout.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The activity's content view must already be set. Otherwise this is null and
        // isDrawerOpen, toggle and closeDrawer stay no-ops.
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            // Taps on the home icon arrive in onOptionsItemSelected and toggle the drawer.
            actionBar.setHomeButtonEnabled(true);
        }

        // Opening or closing the drawer rebuilds the options menu, so the activity can restore
        // its own action bar once the drawer is gone.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // The drawer can report a change after the fragment is detached, when getActivity
                // would return null.
                if (isAdded()) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (isAdded()) {
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && fragmentContainerView != null
                && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    /**
     * Does nothing until setUp has run.
     */
    public void toggle() {
        if (drawerLayout == null || fragmentContainerView == null) {
            return;
        }
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(fragmentContainerView);
        } else {
            drawerLayout.openDrawer(fragmentContainerView);
        }
    }

    private void closeDrawer() {
        if (drawerLayout != null && fragmentContainerView != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    private void selectSection(int position) {
        closeDrawer();
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Clears the local session and sends the user to sign-in; the main screen is finished so back
     * does not return to it.
     */
    private void logout() {
        Activity activity = getActivity();
        // The drawer is closed before the session is cleared and the activity is finished below.
        closeDrawer();
        // The application context is used because the activity is finished a few lines on.
        Session.logout(activity.getApplicationContext());

        Intent intent = new Intent(activity, AccountActivity.class);
        intent.putExtra(AccountActivity.ARG_CREATE_NEW_ACCOUNT, true);
        intent.putExtra(AccountActivity.ARG_OPEN_MAIN_ACTIVITY, true);
        startActivity(intent);
        activity.finish();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open the action bar shows the app name instead of the section's bar.
        if (isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon was enabled in setUp.
        if (item.getItemId() == android.R.id.home) {
            toggle();
            // Consumed, so the activity does not also handle the home tap.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar == null) {
            return;
        }
        // Clears any custom view or tab navigation a section set, so only the app name shows while
        // the drawer is open.
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationDrawerCallbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The application context keeps the loader, which outlives configuration changes, from
        // holding the activity.
        final Context context = getActivity().getApplicationContext();
        return new GenericCursorLoader(context,
                () -> DatabaseFactory.getNotificationDatabase(context).getUnreadNotifications());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // GenericCursorLoader delivers null when the query failed; that counts as no unread
        // notifications.
        int count = data == null ? 0 : data.getCount();
        // The badge is updated here, and the host gets the same count through the callback.
        showNotificationCount(count);
        if (callbacks != null) {
            callbacks.onNotificationCountChanged(count);
        }
    }

    /**
     * Only the count is kept, never the cursor, so nothing refers to the cursor being released.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void showNotificationCount(int count) {
        // With no injected view, only the host is told the count.
        if (notificationCountView == null) {
            return;
        }
        notificationCountView.setText(String.valueOf(count));
        // A count of zero hides the badge rather than showing 0.
        notificationCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when a section is picked; position is 0 for home, 1 for my activities and 2 for
         * contacts.
         */
        void onNavigationDrawerItemSelected(int position);

        /**
         * Called with the number of unread notifications whenever it is (re)counted.
         */
        void onNotificationCountChanged(int count);
    }
}
