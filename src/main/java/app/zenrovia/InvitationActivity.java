/*
 * Shows an invitation screen for one other user, whose id arrives in the launching intent. It
 * offers a button that sends that user a contact request, and a list of the current user's groups
 * that they can be invited into. The groups come from the local group database through a loader
 * and are shown 250 ms after loading. Tapping a group opens a confirmation dialog whose positive
 * button sends the group invite. Network calls run through asynchronous Retrofit callbacks that
 * report the outcome in a Crouton banner.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.zenrovia.adapter.GroupInviteCursorAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.ContactInviteDTO;
import app.zenrovia.network.dto.InviteUsersToGroupDTO;
import app.zenrovia.util.CustomAlertDialogBuilder;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.ViewUtil;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Arrays;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InvitationActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Intent key written by start and read in onCreate; both must use the same key or onCreate
   * throws.
   */
  private static final String EXTRA_USER_ID = "user_id";

  /**
   * The only loader id onCreateLoader accepts.
   */
  private static final int LOADER_ID_GROUPS = 1;
  /**
   * These three fields are package-visible because InvitationActivity$$ViewInjector assigns them
   * directly during ButterKnife.inject.
   */
  @InjectView(R.id.container_connection_request) RelativeLayout connectionRequest;
  @InjectView(R.id.container_groups) LinearLayout containerGroups;
  @InjectView(R.id.list_groups) ListView listViewGroups;
  /**
   * Id of the user being invited; -1 is reserved to mean the extra was absent.
   */
  private long userId;
  private ImageButton addGroupButton;
  private ImageButton buttonBack;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_invitation);
    // Must follow setContentView so the views exist, and precede the click listener below, which
    // dereferences connectionRequest.
    ButterKnife.inject(this);

    // With no extra the default -1 is returned and the check below throws, so a real user id of -1
    // cannot be used here.
    userId = getIntent().getLongExtra(EXTRA_USER_ID, -1);

    if (userId == -1)
      throw new IllegalStateException("user_id must be specified by intent");

    // Leads to onCreateLoader with LOADER_ID_GROUPS, and its cursor arrives in onLoadFinished.
    getLoaderManager().initLoader(LOADER_ID_GROUPS, null, this);

    createMenu();

    connectionRequest.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Each click sends a separate request; the callbacks only show a confirmation or an alert,
        // with no retry.
        ZenroviaConnection.get(InvitationActivity.this).addUserAsContact(
            new ContactInviteDTO(userId), new Callback<Object>() {

              @Override
              public void success(Object o, Response response) {
                Crouton.showText(InvitationActivity.this, "Request Sent!", Style.CONFIRM);
              }

              @Override
              public void failure(RetrofitError error) {
                Crouton.showText(InvitationActivity.this, "Error during invite. Try again later.",
                    Style.ALERT);
              }
            });
      }
    });

    FlurryAgent.logEvent("Invite From Profile");
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Every id other than LOADER_ID_GROUPS falls out of the switch to the exception below.
    switch (id) {
    case LOADER_ID_GROUPS:
      return new GenericCursorLoader(InvitationActivity.this, new Callable<Cursor>() {
        @Override
        public Cursor call() throws Exception {
          // Runs when the loader calls the Callable, filtering groups by the signed-in profile's
          // id and the invited userId.
          return DatabaseFactory.getGroupDatabase(InvitationActivity.this).getGroupsWithInvitePermission(
              MyProfile.get(getApplicationContext()).getId(), userId);
        }
      });
    }
    throw new IllegalArgumentException("No such loader id: " + id);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {

    switch (loader.getId()) {
    case LOADER_ID_GROUPS:
      // The Handler binds to the thread running onLoadFinished, which LoaderManager calls on the
      // main thread, so showGroups touches the views there. The cursor is captured as final for
      // the delayed run.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          showGroups(data);
        }
      }, 250);
      break;

    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
  }

  /**
   * Replaces the standard action bar with the invitation_action_bar layout and hides its title and
   * home parts. The two button lookups below depend on ids in that layout.
   */
  public void createMenu() {
    ActionBar actionBar = getActionBar();
    actionBar.setDisplayShowCustomEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(false);
    actionBar.setHomeButtonEnabled(false);
    actionBar.setDisplayShowTitleEnabled(false);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setCustomView(R.layout.invitation_action_bar);
    actionBar.setDisplayShowCustomEnabled(true);
    View customActionBarView = actionBar.getCustomView();
    addGroupButton = (ImageButton) customActionBarView.findViewById(R.id.button_add_group);
    addGroupButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        FlurryAgent.logEvent("Create Group Clicked");
        Intent intent = new Intent(InvitationActivity.this, GroupCreationActivity.class);
        startActivity(intent);
      }
    });
    buttonBack = (ImageButton) customActionBarView.findViewById(R.id.button_back);
    buttonBack.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Delegates to the default back handling rather than navigating up.
        onBackPressed();
      }
    });
  }

  /**
   * Entry point for opening this screen; otherUserId becomes userId in onCreate and must not be
   * -1.
   */
  public static void start(Context context, long otherUserId) {
    Intent i = new Intent(context, InvitationActivity.class);
    i.putExtra(EXTRA_USER_ID, otherUserId);
    context.startActivity(i);
  }

  private void showGroups(Cursor data) {
    // Returns the container to zero translation and rotation and full opacity, so it appears in
    // its base position.
    containerGroups.animate().translationY(0).alpha(1).rotationX(0);
    // For example, a count of 0 hides the container with GONE, and a count of 3 makes it VISIBLE.
    final boolean isNoResults = data.getCount() == 0;
    containerGroups.setVisibility(isNoResults ? View.GONE : View.VISIBLE);

    // Each load builds a new adapter around the freshly delivered cursor.
    GroupInviteCursorAdapter adapter = new GroupInviteCursorAdapter(InvitationActivity.this,
        R.layout.item_group_list, data);
    listViewGroups.setAdapter(adapter);

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

        String title = getResources().getString(R.string.activity_invitation_invite_to_group_question);
        String message = getResources().getString(R.string.activity_invitation_invite_to_group_message);
        String ok = getResources().getString(R.string.activity_invitation_invite);
        String cancel = getResources().getString(R.string.shockwaeve_activity_cancel);

        CustomAlertDialogBuilder ad = new CustomAlertDialogBuilder(InvitationActivity.this);

        ad.setTitle(title);
        ad.setMessage(message);
        ad.setIcon(R.drawable.logo_zenrovia_menu_bar_2);
        // Html.fromHtml wraps the button label in a font tag so it is drawn in the given colour.
        ad.setPositiveButton(
            Html.fromHtml("<font color=#0079A9>" + ok + "</font>"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The row is read at confirmation time from the clicked position, and the cursor
                // must expose an "_id" column, or getColumnIndexOrThrow throws.
                Cursor itemCursor = (Cursor) parent.getItemAtPosition(position);
                final long groupId = itemCursor.getLong(itemCursor.getColumnIndexOrThrow("_id"));
                // This local copy shadows the field of the same name with the same value.
                final long userId = InvitationActivity.this.userId;
                Context context = InvitationActivity.this;
                inviteToGroup(groupId, userId, context);
              };
            });
        ad.setNegativeButton(
            Html.fromHtml("<font color=#0079A9>" + cancel + "</font>"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Don't do anything
              };
            });
        ad.create();
        ad.show();

      }
    };

    listViewGroups.setOnItemClickListener(listener);

    // Runs after setAdapter, so it works with the adapter for this load.
    ViewUtil.setListViewHeightBasedOnChildren(listViewGroups);
  }

  /**
   * Sends one group invite for a single user, wrapped in a one-element list. Any RetrofitError
   * produces the same no-network message, whatever its cause.
   */
  public void inviteToGroup(long groupId, long userId, Context context) {
    ZenroviaConnection.get(context).inviteUsersToGroupAsync(
        new InviteUsersToGroupDTO(groupId, Arrays.asList(userId)), new Callback<Object>() {

          @Override
          public void success(Object o, Response response) {
            Crouton.showText(InvitationActivity.this, "Invitation sent", Style.CONFIRM);
          }

          @Override
          public void failure(RetrofitError error) {
            Crouton.showText(InvitationActivity.this, "No Network. Please try again later.",
                Style.ALERT);
          }
        });
  }

}
