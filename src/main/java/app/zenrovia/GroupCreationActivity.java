/*
 * Lets the user create a group by naming it, choosing public or private, optionally picking an
 * icon and checking contacts to invite. A loader queries the user database for the contacts of the
 * own profile, and when they arrive the member panel slides into view. Submitting validates the
 * name, locks the form and hands a CreateGroupDTO to GroupService. The outcome returns as a
 * broadcast: success finishes the activity with the new group id, and failure unlocks the form
 * with an error toast. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import app.zenrovia.adapter.UserCursorAdapter;
import app.zenrovia.controller.ImageLoaderHelper;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.dto.CreateGroupDTO;
import app.zenrovia.service.GroupService;
import app.zenrovia.util.MyProfile;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GroupCreationActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Extra key under which the created group's id is handed back through setResult.
     */
    public static final String GROUP_ID = "group_id_result";
    @InjectView(R.id.list_contacts)
    StickyListHeadersListView contactList;

    @InjectView(R.id.spinner_public)
    Spinner publicPrivateSpinner;

    @InjectView(R.id.text_group_name)
    EditText groupNameEditText;

    @InjectView(R.id.container_members)
    ViewGroup memberContainer;
    @InjectView(R.id.button_create_group)
    Button createGroupButton;

    @InjectView(R.id.button_back)
    ImageButton buttonBack;

    @InjectView(R.id.image_group_icon)
    ImageView groupIconView;

    @InjectView(R.id.progress)
    ProgressBar progressBar;

    private ImageLoaderHelper groupIconLoader;

    /**
     * The form stays locked after submitting until one of these two actions arrives.
     */
    private BroadcastReceiver groupBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("app.zenrovia.extra.CREATE_GROUP_SUCCESSFUL".equals(intent.getAction())) {
                Toast.makeText(GroupCreationActivity.this, getResources().getString(R.string.group_creation_activity_group_created), Toast.LENGTH_LONG).show();
                Intent result = new Intent();
                // If the broadcast carries no "group_id", the caller receives -1.
                result.putExtra(GROUP_ID, intent.getLongExtra("group_id", -1L));
                GroupCreationActivity.this.setResult(RESULT_OK, result);
                finish();
            }
            if ("app.zenrovia.extra.CREATE_GROUP_FAILED".equals(intent.getAction())) {
                // On failure the activity stays open and the form is re-enabled so the user can
                // edit and resubmit.
                unlockUi();
                Toast.makeText(GroupCreationActivity.this, getResources().getString(R.string.group_creation_activity_server_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_creation);
        // createMenu runs before inject and assigns buttonBack from the action bar's custom view
        // along with its click listener. inject then reassigns buttonBack from its own
        // R.id.button_back lookup.
        createMenu();

        ButterKnife.inject(this);

        // Multiple choice mode is what lets createGroup read every checked row through
        // getCheckedItemIds.
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Loader id 0 with no arguments. The cursor arrives in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);

        // position member container outside of the screen
        memberContainer.setTranslationY(600);

        FlurryAgent.logEvent("New Group Clicked");

        groupIconLoader = new ImageLoaderHelper(this, groupIconView);

        // Nothing is sent if validation fails. lockUi runs before createGroup, so the button is
        // disabled and a second tap cannot resubmit while the request is pending.
        createGroupButton.setOnClickListener(v -> {
            if (validateInputs()) {
                lockUi();
                createGroup();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("app.zenrovia.extra.CREATE_GROUP_SUCCESSFUL");
        filter.addAction("app.zenrovia.extra.CREATE_GROUP_FAILED");
        // The receiver is unregistered in onDestroy, so outcomes are handled only while this
        // activity exists.
        registerReceiver(groupBroadcastReceiver, filter);
    }

    private void createGroup() {
        CreateGroupDTO createBody = new CreateGroupDTO();
        createBody.setName(groupNameEditText.getText().toString());

        // These are the adapter's item ids for the checked rows. With nothing checked the array is
        // empty, which gives an empty invited list.
        long[] memberIds = contactList.getCheckedItemIds();

        // Boxes each long for Arrays.asList, so {4, 9} becomes [4L, 9L].
        Long[] invitedUserIds = ArrayUtils.toObject(memberIds);

        createBody.setInvitedUsersIds(Arrays.asList(invitedUserIds));

        // Spinner position 0 means public, and any other position makes the group private.
        boolean isPublicGroup = publicPrivateSpinner.getSelectedItemPosition() == 0;
        createBody.setPublic(isPublicGroup);

        Uri iconUri = groupIconLoader.getSelectedUri();

        // Without a chosen icon the two-argument overload is used. Otherwise the icon Uri is
        // passed along as well.
        if (iconUri == null) {
            GroupService.createGroup(this, createBody);
        } else {
            GroupService.createGroup(this, createBody, iconUri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded to the icon helper, whose getSelectedUri createGroup reads later.
        groupIconLoader.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only checks that the name is non-empty, so a name made only of spaces passes. Any earlier
     * error is cleared first, so a corrected name shows no stale message.
     */
    private boolean validateInputs() {
        boolean isValid = true;
        groupNameEditText.setError(null);

        String groupName = groupNameEditText.getText().toString();
        if (groupName.isEmpty()) {
            groupNameEditText.setError(getResources().getString(R.string.group_creation_activity_name_missing));
            isValid = false;
        }

        return isValid;
    }

    private void lockUi() {
        // Slides the member panel down by its own height. For example, a 400 px panel moves to
        // translationY 400, and unlockUi animates it back to 0.
        memberContainer.animate().translationY(memberContainer.getHeight());
        publicPrivateSpinner.setEnabled(false);
        groupNameEditText.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        contactList.setEnabled(false);
        createGroupButton.setEnabled(false);
    }

    private void unlockUi() {
        progressBar.setVisibility(View.GONE);
        memberContainer.animate().translationY(0);
        publicPrivateSpinner.setEnabled(true);
        groupNameEditText.setEnabled(true);
        contactList.setEnabled(true);
        createGroupButton.setEnabled(true);
    }

    /**
     * Uses startActivity, so the GROUP_ID result set on success is not delivered to the activity
     * passed in here.
     */
    public static void start(final Activity activity) {
        Intent i = new Intent(activity, GroupCreationActivity.class);
        activity.startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(groupBroadcastReceiver);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query is supplied to GenericCursorLoader. It reads the own profile id and fetches
        // that user's contacts.
        return new GenericCursorLoader(this, () -> {
                Context applicationContext = getApplicationContext();
                long ownId = MyProfile.get(applicationContext).getId();
                return DatabaseFactory.getUserDatabase(applicationContext).getContacts(ownId);
            });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A new adapter is created for each delivered cursor. The panel then animates from its
        // starting offset of 600 back to 0.
        contactList.setAdapter(new UserCursorAdapter(this, data, R.layout.item_user_multi_choice));
        memberContainer.animate().translationY(0);
    }

    /**
     * Empty: the adapter set in onLoadFinished is left unchanged.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Replaces the action bar's title and home elements with a custom layout and wires its back
     * button to onBackPressed.
     */
    public void createMenu() {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setHomeButtonEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setCustomView(R.layout.group_creation_action_bar);
        actionbar.setDisplayShowCustomEnabled(true);

        buttonBack = (ImageButton) actionbar.getCustomView().findViewById(R.id.button_back);
        buttonBack.setOnClickListener(v -> onBackPressed());
    }

}
