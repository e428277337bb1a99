/*
 * Main screen of the app, shown only when an account exists, otherwise it hands off to the account
 * screen. Each navigation drawer selection builds a set of fragments and tab titles and stores
 * them in the fragments and pageTitles fields, which the inner pager adapter reads. Broadcast
 * receivers registered in onCreate and removed in onDestroy show short Crouton messages for event
 * actions and react to sync start and finish. restoreActionBar rebuilds the action bar, either as
 * a custom bar with a notification badge and a centered avatar button or as a plain title.
 * loadContacts copies the user's groups and contacts from the server into the local databases on a
 * background thread.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.EventDatabase;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.gcm.GcmHelper;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.GroupDTO;
import app.zenrovia.network.dto.MyUserDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.DeviceUtils;
import app.zenrovia.util.MyProfile;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.readystatesoftware.viewbadger.BadgeView;
import com.viewpagerindicator.TabPageIndicator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends BaseInOutAppActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment navigationDrawerFragment;

	/**
	 * Filled by ButterKnife.inject in onCreate and null before it, which is why setTabs and
	 * setViewPages check for null.
	 */
	@InjectView(R.id.title_viewpager) TabPageIndicator tabIndicator;
	@InjectView(R.id.viewpager) ViewPager viewPager;
	FragmentStatePagerAdapter pagerAdapter;

	/**
	 * Both arrays are replaced on each drawer selection and read lazily by MainFragmentAdapter, so
	 * the pager always shows the latest set.
	 */
	private String[] pageTitles;
	private Fragment[] fragments;

	/**
	 * Created only in the custom branch of restoreActionBar, so it stays null until the home
	 * section's action bar has been built.
	 */
	private BadgeView logoBadge;

	/**
	 * Used to store the last screen title. For use in {@link #restoreActionBar()}.
	 */
	private CharSequence title;
	/**
	 * Set by onSectionAttached, true only for section 1 (home), and chooses which branch
	 * restoreActionBar takes.
	 */
	private boolean showCustomActionBar;
	private Style CroutonStyle;

	private ImageButton availabilityButton;

	/**
	 * Kept so the next applyCenterInActionBarHack call can remove the listener it added before.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener centerHackListener;

	private GroupDatabase groupDatabase;

	private UserDatabase userDatabase;

    private ZenroviaConnector zenroviaConnector;
    private MyUserDTO myUser;

	/**
	 * Turns event result broadcasts into a confirm or alert Crouton; the avatar action refreshes
	 * the avatar button instead of showing a message.
	 */
	private BroadcastReceiver croutonReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("app.zenrovia.events.action.CREATE_EVENT_FAILED")) {
				Crouton.showText(MainActivity.this, getResources().getString(R.string.main_activity_activity_creation_failed), Style.ALERT);
			} else if (intent.getAction().equals("app.zenrovia.events.action.CREATE_EVENT_SUCCESSFUL")) {
				Crouton.showText(MainActivity.this, getResources().getString(R.string.main_activity_activity_created), Style.CONFIRM);
			} else if (intent.getAction().equals("app.zenrovia.events.action.JOINED_EVENT")) {
                Crouton.showText(MainActivity.this, getResources().getString(R.string.main_activity_request_sent), Style.CONFIRM);
            } else if (intent.getAction().equals("app.zenrovia.events.action.JOIN_FAILED")) {
                Crouton.showText(MainActivity.this, getResources().getString(R.string.main_activity_could_not_join), Style.ALERT);
            } else if (intent.getAction().equals("app.zenrovia.user.action.AVATAR_CHANGED")) {
                refreshAvatar();
            }
		}
	};

	/**
	 * Shows the progress spinner when a sync starts, and on finish also notifies the notification
	 * database of a change.
	 */
	private BroadcastReceiver syncStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("sync_finished".equals(intent.getAction())) {
				onSyncFinished();

				DatabaseFactory.getNotificationDatabase(getApplicationContext())
						.notifyChange();

			}	else if ("sync_started".equals(intent.getAction())) {
				onSyncStarted();
			}
		};
	};


	/**
	 * Remembered so a badge built later by restoreActionBar can be filled with the current count.
	 */
	private int notificationCount = 0;

	private void onSyncFinished() {
		setProgressBarIndeterminateVisibility(false);

		refreshAvatar();

		// We always want to show the home screen
		onNavigationDrawerItemSelected(0);

		// User is logged in for the first time on this device, set up defaults
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key reads as true, so the block runs once per install; the flag is committed
		// synchronously before the defaults are written.
		if (prefs.getBoolean("firstTime", true)) {

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("firstTime", false);

			editor.commit();

			CategoryDatabase categoryDatabase = DatabaseFactory.getCategoryDatabase(this);
			// Each write goes through retryOnLocked: interests are reset first, then category 27
			// is marked as both an interest and available.
			DatabaseFactory.retryOnLocked(categoryDatabase::resetInterests);
			DatabaseFactory.retryOnLocked(() -> categoryDatabase.setInterest(27L, true));
			DatabaseFactory.retryOnLocked(() -> categoryDatabase.setAvailability(27L, true));

			AvailabiltyActivity.start(this);
		}
	}

	private void onSyncStarted() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The spinner is shown only during the first sync; later syncs run without visible
		// progress.
		if (prefs.getBoolean("firstTime", true)) {
			setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the request is rejected.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_main);

		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.setContinueSessionMillis(1000L);

		// finish() does not return, so the rest of onCreate still runs for this instance after the
		// account screen is started.
		if (!AccountUtils.accountExists(this, "zenrovia.app")) {
			startAccountActivity();
			finish();
		} else {
			GcmHelper.maybeRegisterForGcm(getApplicationContext());
		}

		// Must come before setupViewPager, which uses the injected viewPager and tabIndicator.
		ButterKnife.inject(this);

		setupViewPager();

		navigationDrawerFragment = (NavigationDrawerFragment)
				getFragmentManager().findFragmentById(R.id.navigation_drawer);
		title = getTitle();

		// Set up the drawer.
		navigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout));

		// Opens on the home section, with one page and no tabs.
		onNavigationDrawerItemSelected(0);

		// One receiver serves both sync actions through separate filters; the single
		// unregisterReceiver call in onDestroy removes all of its registrations.
		registerReceiver(syncStateReceiver, new IntentFilter("sync_started"));
		registerReceiver(syncStateReceiver, new IntentFilter("sync_finished"));

		// Set up crouton's for events transactions
		registerReceiver(croutonReceiver, new IntentFilter("app.zenrovia.events.action.CREATE_EVENT_FAILED"));
		registerReceiver(croutonReceiver, new IntentFilter("app.zenrovia.events.action.CREATE_EVENT_SUCCESSFUL"));
		registerReceiver(croutonReceiver, new IntentFilter("app.zenrovia.events.action.JOINED_EVENT"));
		registerReceiver(croutonReceiver, new IntentFilter("app.zenrovia.events.action.JOIN_FAILED"));

		setProgressBarIndeterminateVisibility(false);

		getActionBar().setLogo(R.drawable.menu_small2);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (!navigationDrawerFragment.isDrawerOpen()) {
			// Only show items in the action bar relevant to this screen
			// if the drawer is not showing. Otherwise, let the drawer
			// decide what to show in the action bar.
			restoreActionBar();
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Checked again on each resume, so if the account disappears while the screen is in the
		// background, the user is sent back to the account screen.
		if (!AccountUtils.accountExists(this, "zenrovia.app")) {
			startAccountActivity();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(syncStateReceiver);
		unregisterReceiver(croutonReceiver);
		Crouton.cancelAllCroutons();
	}

	private void setupViewPager() {
		// The adapter is created before any fragments are set, so it reports zero pages until the
		// first drawer selection.
		pagerAdapter = new MainFragmentAdapter(getFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(viewPager);
	}

	private void startAccountActivity() {
		Intent intent = new Intent(this, AccountActivity.class);
		// Extras for the account screen: create an account and return to the main screen
		// afterwards.
		intent.putExtra("create_account", true);
		intent.putExtra("goto_main_after", true);
		startActivity(intent);
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Fragment fragment;
		Fragment fragment2;
		switch (position) {
			case 0: // HOME
				// position + 1 yields 1 to 3, the same numbering onSectionAttached switches on.
				fragment = StreamFragment.newInstance(position + 1, null, true,R.layout.item_event_list_square);

				// No tab names, so the tab strip is hidden and home shows a single page.
				setTabs();
				setViewPages(fragment);
				break;
			case 1: // MY WAEVES

				// Both tabs use the same fragment class and row layout and differ only in the
				// query: upcoming versus past events.
				fragment = MyActivitiesFragment.newInstance(position + 1, EventDatabase.QUERY_MY_UPCOMING_EVENTS, false, R.layout.item_my_waeves_list);
				fragment2 = MyActivitiesFragment.newInstance(position + 1, EventDatabase.QUERY_MY_PAST_EVENTS, false, R.layout.item_my_waeves_list);

				setTabs(getResources().getString(R.string.main_activity_tab_upcoming), getResources().getString(R.string.main_activity_tab_past));
				setViewPages(fragment, fragment2);

				break;

			case 2: // WAEVERS
				setTabs(getResources().getString(R.string.main_activity_tab_groups), getResources().getString(R.string.main_activity_tab_contacts));
				// Starts a background refresh of groups and contacts in the local databases while
				// the list fragments are created.
				loadContacts(this);
				fragment = GroupListFragment.newInstance();
				fragment2 = UserListFragment.newInstance();
				setViewPages(fragment, fragment2);
				break;

			// Any other position leaves the current pages and tabs unchanged.
			default:
				break;
		}

	}

	@Override
	public void onNotificationCountChanged(int count) {
		notificationCount = count;

		// The launcher icon badge is updated even before the in-app logo badge exists.
		ShortcutBadger.with(getApplicationContext()).count(notificationCount);

		if(logoBadge != null) {
			logoBadge.setText(String.valueOf( count ));
			// A count of zero or less hides the badge instead of showing "0".
			if ( count > 0 ) {
				logoBadge.show();
			} else {
				logoBadge.hide(true);
			}

		}
	}

	private void setTabs(String... tabNames) {
		if (tabIndicator != null) {
			// An empty call hides the indicator and leaves pageTitles as it was.
			if (tabNames.length == 0) {
				tabIndicator.setVisibility(View.GONE);
			} else {
				pageTitles = tabNames;
				tabIndicator.setVisibility(View.VISIBLE);
			}
		}


	}

	private void setViewPages(Fragment... fragments) {
		if (viewPager != null) {
			// The array is swapped before notifying, so when the pager rechecks positions,
			// getItemPosition finds the old fragments missing and drops them.
			this.fragments = fragments;
			pagerAdapter.notifyDataSetChanged();
			tabIndicator.notifyDataSetChanged();
		}
	}

	/**
	 * Sets the title and action bar mode for the section numbers 1 to 3; any other number leaves
	 * both as they were.
	 */
	public void onSectionAttached(int number) {

		switch (number) {
			case 1:
				title = getString(R.string.title_section_home);
				showCustomActionBar = true;
				break;
			case 2:
				title = getString(R.string.title_section_my_waeves);
				showCustomActionBar = false;
				break;
			case 3:
				title = getString(R.string.title_section_waevers);
				showCustomActionBar = false;
				break;
		}

	}

	public void restoreActionBar() {
		ActionBar actionBar = getActionBar();
		// The custom bar draws its own home icon, so the standard home icon is shown only in plain
		// mode.
		actionBar.setDisplayShowHomeEnabled(!showCustomActionBar);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		if (showCustomActionBar) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(R.layout.action_bar_title);

			View custom = actionBar.getCustomView();

			availabilityButton = (ImageButton) custom.findViewById(R.id.button_user_icon);

			ImageView image = (ImageView) custom.findViewById(android.R.id.home);
			image.setOnClickListener((view) -> navigationDrawerFragment.toggle());

			// A new badge is attached on each call because setCustomView inflates a fresh layout
			// and the old image view is gone.
			logoBadge = new BadgeView(this, image);

			// Puts the remembered count on the new badge and also refreshes the launcher badge.
			onNotificationCountChanged(notificationCount);

            refreshAvatar();

			availabilityButton.setOnClickListener((view) -> AvailabiltyActivity.start(this));

			// Each restoreActionBar call replaces the previous centering listener.
			applyCenterInActionBarHack(availabilityButton);
		} else {
			// Plain mode drops the custom view and shows the section title stored by
			// onSectionAttached.
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setCustomView(null);
			actionBar.setTitle(title);

		}
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setIcon(R.drawable.menu_small2);
	}

    /**
     * Does nothing when there is no stored profile or the profile has no avatar URL.
     */
    private void refreshAvatar() {
        UserDatabase.UserRecord myProfile = MyProfile.get(this);
        if (myProfile != null) {
            String avatarUrl = myProfile.getAvatarUrl();
            if (avatarUrl != null) {
                AvatarUtil.loadBlue(this, avatarUrl, availabilityButton);
            }
        }
    }

	private class MainFragmentAdapter extends FragmentStatePagerAdapter {

		private MainFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public int getCount() {
			// Before the first drawer selection, fragments is null and the pager shows no pages.
			return fragments != null ? fragments.length : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// A missing title yields an empty string; for example, with two titles, position 2
			// gives "".
			return pageTitles != null && pageTitles.length >= position + 1 ? pageTitles[position] : "";
		}

		@Override
		public int getItemPosition(Object object) {
			// Compares by identity: a fragment from an earlier set is not found and gets
			// POSITION_NONE, so the pager removes it.
			for (int i = 0; i < fragments.length; i++) {
				if (object == fragments[i])
					return i;
			}

			return POSITION_NONE;
		}
	}

	/**
	 * Keeps the view horizontally centered on the screen after each layout pass by shifting its X
	 * by the gap between where it is and where the center would put it.
	 */
	private void applyCenterInActionBarHack(View viewToCenter) {
		ViewTreeObserver observer = ((ViewGroup) viewToCenter.getParent()).getViewTreeObserver();
		if (centerHackListener != null) {
			observer.removeOnGlobalLayoutListener(centerHackListener);
		}
		// Example: a screen width of 1080, a view width of 100 and an on-screen left of 400 give
		// 540 - 50 - 400 = 90, so the view moves 90 px right to start at 490.
		centerHackListener = () -> {
			int[] loc = new int[2];
			viewToCenter.getLocationOnScreen(loc);
			viewToCenter.setX(viewToCenter.getX() + (DeviceUtils.getScreenWidth(this) / 2 - viewToCenter.getMeasuredWidth() / 2 - loc[0]));
		};
		observer.addOnGlobalLayoutListener(centerHackListener);
	}
	/**
	 * Runs on the thread pool, so it can overlap other AsyncTasks, and does nothing on completion;
	 * the list fragments are not notified from here.
	 */
	private void loadContacts(Context context) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {

					// Local variables shadow the unused zenroviaConnector, myUser, groupDatabase and
					// userDatabase fields.
					ZenroviaConnector zenroviaConnector = ZenroviaConnection.get(context);

					MyUserDTO myUser = zenroviaConnector.getMyUserNew();

					List<GroupDTO> myGroups = myUser.getGroups();
					List<UserDTO> myContacts = myUser.getContacts();
					// Gathers the ids of every group member and every contact, possibly with
					// repeats, for the single contact flag update at the end.
					List<String> userIds = new ArrayList<>();

					DTOAdapter<GroupDTO, GroupDatabase.GroupRecord> groupAdapter = DTOAdapter.getGroupAdapter();
					DTOAdapter<UserDTO, UserDatabase.UserRecord> userAdapter = DTOAdapter.getUserAdapter();

					GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(context);
					UserDatabase userDatabase = DatabaseFactory.getUserDatabase(context);

					for (GroupDTO group : myGroups) {
						// Each group is stored first, then each of its members is stored and
						// linked to it by id.
						groupDatabase.insertOrUpdate(groupAdapter.convert(group));

						for (UserDTO member : group.getMembers()) {
							userIds.add(String.valueOf(member.getId()));

							userDatabase.insertOrUpdate(userAdapter.convert(member));
							groupDatabase.addUserToGroup(member.getId(), group.getId());
						}
					}

					for (UserDTO contact : myContacts) {
						userIds.add(String.valueOf(contact.getId()));

						userDatabase.insertOrUpdate(userAdapter.convert(contact));
					}

					// Called once, after all users are inserted, with the ids of group members and
					// contacts.
					userDatabase.updateIsContact(userIds);

				} catch (Exception e) {
					// Any failure, including the network call, is only logged; rows written before
					// the failure stay in the databases.
					Log.e("Group List", "Problem getting contacts", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
}
