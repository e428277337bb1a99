/*
 * Lets the user pick a group to invite a contact into. onCreate binds the views, starts a loader
 * for the groups the current user may invite into, and wires a button that opens group creation.
 * Picking a listed group, or creating one that returns its id, starts InviteUserActivity for that
 * group and finishes this screen. The create button is made visible only when the loaded list is
 * empty.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import app.zenrovia.adapter.GroupCursorAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.util.MyProfile;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

public class AddContactActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Request code that ties onActivityResult back to the group creation launch.
     */
    private static final int REQ_GROUP = 1;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AddContactActivity.class);
        activity.startActivity(intent);
    }

    @InjectView(R.id.list_available_groups) ListView availableGroupsView;
    @InjectView(R.id.button_create_group)   Button createGroupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_contact);
        ButterKnife.inject(this);

        getLoaderManager().initLoader(0, null, this);
        myUserId = MyProfile.get(this).getId();

        createGroupButton.setOnClickListener((v) -> createGroup());
    }

    private void createGroup() {
        FlurryAgent.logEvent("Create Group Clicked");
        startActivityForResult(new Intent(this, GroupCreationActivity.class), REQ_GROUP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results without data or without group_id_result are ignored, leaving this screen open.
        if (requestCode == REQ_GROUP && data != null && data.hasExtra("group_id_result")) {
            long groupId = data.getLongExtra("group_id_result", -1L);
            InviteUserActivity.start(this, groupId);
            finish();
        }
    }

    /**
     * Current user's id from MyProfile, set in onCreate and used as the filter in the group query.
     */
    private long myUserId;

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The lambda reads the myUserId field each time it is called, not when it is created.
        return new GenericCursorLoader(this, () -> DatabaseFactory
                .getGroupDatabase(getApplicationContext())
                .getGroupsWithInvitePermission(myUserId));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        availableGroupsView.setAdapter(new GroupCursorAdapter(this, R.layout.item_group_list, data));
        // The listener's id is the adapter's item id for the clicked row, passed on as the group
        // id.
        availableGroupsView.setOnItemClickListener((parent, view, position, id) -> {
            InviteUserActivity.start(this, id);
            finish();
        });

        if (data.getCount() == 0) { // Only ask to create a group if there's no group available
            createGroupButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }
}
