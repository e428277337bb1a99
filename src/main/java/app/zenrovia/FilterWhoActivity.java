/*
 * Edits the "who" filter settings and saves them when the user taps done. onCreate loads the
 * settings into one mutable filter object. setupUi pushes its values into the switch, checkbox and
 * spinners, and their listeners write every change back into that same object. A loader fetches
 * the user's contacts. When it finishes, the activity builds a map from each group to the contacts
 * invited to it or in it, and hands that map to an adapter. The adapter reports selection changes
 * back into filter.userIds. Nothing is persisted until the done button runs.
 */
package app.zenrovia;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.zenrovia.adapter.ExpandableContactsAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.util.ActionBarUtil;
import app.zenrovia.util.FilterPreferenceManager;
import app.zenrovia.util.MyProfile;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class FilterWhoActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        ExpandableContactsAdapter.OnSelectionChangedListener{

    /**
     * Id under which this activity's loader is registered. onCreateLoader ignores it, and the
     * cursor it builds holds the user's contacts rather than groups.
     */
    private static final int GROUPS_LOADER_ID = 50;

    private static final String STATE_VIEW_MODE = "state_view_mode";

    @InjectView(R.id.switch_filter_groups)
    Switch filterByGroupSwitch;

    @InjectView(R.id.text_hint)
    TextView hintText;

    @InjectView(R.id.text_hint_no_groups)
    TextView noGroupsText;

    @InjectView(R.id.list_contacts)
    ExpandableListView contactsListView;

    @InjectView(R.id.container_settings)
    ViewGroup settingsContainer;

    @InjectView(R.id.container_contacts)
    ViewGroup contactsContainer;

    @InjectView(R.id.spinner_age_from)
    Spinner ageFromSpinner;

    @InjectView(R.id.spinner_age_to)
    Spinner ageToSpinner;

    @InjectView(R.id.spinner_gender_restriction)
    Spinner genderSpinner;

    @InjectView(R.id.spinner_group_restriction)
    Spinner groupSpinner;

    @InjectView(R.id.checkbox_restrict_age)
    CheckBox restrictAgeCheckbox;

    private FilterPreferenceManager filterManager;
    private String viewMode;

    /**
     * The shared working copy that every listener mutates and that the done button saves.
     */
    private FilterPreferenceManager.WhoFilterSettings filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter_who);
        filterManager = FilterPreferenceManager.getInstance(getApplicationContext());

        // Has to follow setContentView, because the views are looked up in the content layout. Has
        // to precede setupUi, which uses them.
        ButterKnife.inject(this);

        // setupUi reads filter, so the settings must be loaded first.
        loadWhoFilter();

        setupUi();

        getLoaderManager().initLoader(GROUPS_LOADER_ID, null, this);

        FlurryAgent.logEvent("Who Clicked");

        ActionBarUtil.makeDoneButtonBar(this, () -> {
            filterManager.saveWhoFilter(filter);
            return true;
        });

    }

    private void setupUi() {

        // initialize the visibility state before we install listeners for animation
        filterByGroupSwitch.setChecked(filter.filterWho);
        settingsContainer.setVisibility(filter.filterWho ? View.VISIBLE : View.GONE);
        settingsContainer.setTranslationY(filter.filterWho ? 0.0f : 300.0f);
        hintText.setVisibility(!filter.filterWho ? View.VISIBLE : View.GONE);
        hintText.setTranslationY(filter.filterWho ? -300.0f : 0.0f);

        filterByGroupSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            filter.filterWho = isChecked;
            if( filter.filterWho ) {
                animateSettingsIn();
            } else {
                animateSettingsOut();
            }
            // keep an empty selection rather than none
            if( filter.userIds == null ) {
                filter.userIds = new long[0];
            }
        });

        // Spinner positions are ages offset by 18. For example, ageFrom 25 selects position 7.
        // Stored ages below 18 would give a negative position.
        ageFromSpinner.setSelection(filter.ageFrom - 18);
        ageToSpinner.setSelection(filter.ageTo - 18);
        ageFromSpinner.setEnabled(filter.restrictAge);
        ageToSpinner.setEnabled(filter.restrictAge);
        // Writes position + 18 back, the inverse of the mapping used for the initial selection.
        ageFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filter.ageFrom = position + 18;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });

        ageToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filter.ageTo = position + 18;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });

        restrictAgeCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ageFromSpinner.setEnabled(isChecked);
            ageToSpinner.setEnabled(isChecked);
            filter.restrictAge = isChecked;
        });

        // Set after the listener is installed. If this call changes the box's state, the listener
        // runs and keeps the spinners' enabled state in step. It writes the same value back into
        // the filter.
        restrictAgeCheckbox.setChecked(filter.restrictAge);

        // The gender restriction is stored as the raw spinner position.
        genderSpinner.setSelection(filter.genderRestriction);
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filter.genderRestriction = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });

        groupSpinner.setSelection(filter.groupRestriction);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                filter.groupRestriction = position;
                // Position 0 means all groups, and the contact picker is shown only in that case.
                boolean isAllGroups = position == 0;
                showContactsSelection(isAllGroups);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no op
            }
        });
        showContactsSelection(filter.groupRestriction == 0 ? true : false);


    }

    private void showContactsSelection(boolean show) {
        contactsContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The hint starts fully transparent so that it fades in while sliding back to 0. The settings
     * container fades to alpha 0 while moving down 300, and keeps its visibility.
     */
    private void animateSettingsOut() {
        hintText.setVisibility(View.VISIBLE);
        hintText.setAlpha(0.0f);

        settingsContainer.animate().translationY(300.0f).alpha(0.0f);
        hintText.animate().translationY(0.0f).alpha(1.0f);
    }

    /**
     * The container is made visible at alpha 0 so it can fade in while rising from 300 to 0.
     * Meanwhile the hint slides up to -300 and fades out. These are the same end positions setupUi
     * uses.
     */
    private void animateSettingsIn() {
        settingsContainer.setVisibility(View.VISIBLE);
        settingsContainer.setAlpha(0.0f);

        settingsContainer.animate().translationY(0.0f).alpha(1.0f);
        hintText.animate().translationY(-300.0f).alpha(0.0f);
    }

    private void loadWhoFilter() {
        filter = filterManager.loadWhoFilterSettings();
    }


    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The lambda reads the profile id when the query runs, and asks for the contacts of that
        // user.
        return new GenericCursorLoader(this, () -> {
            Context appContext = getApplicationContext();
            long myId = MyProfile.get(appContext).getId();
            return DatabaseFactory.getUserDatabase(appContext).getMyContacts(myId);
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor or a cursor with zero rows shows the no-groups hint and hides the list.
        if( data != null ) {
            showEmptyHint(data.getCount() == 0);
        } else {
            showEmptyHint(true);
        }

        // toObject returns null for a null array, so the check below substitutes an empty
        // selection.
        Long[] selected = ArrayUtils.toObject(filter.userIds);
        if( filter.userIds == null ) {
            selected = new Long[0];
        }

        // This is called even when data is null. makeExpandableListAdapter reads from data, so with
        // a null cursor every group is listed without contacts.
        ExpandableContactsAdapter adapter = makeExpandableListAdapter(data);
        adapter.setListener(this);
        adapter.setSelectedContactIds(Arrays.asList(selected));
        contactsListView.setAdapter(adapter);
    }


    private void showEmptyHint(boolean show) {
        noGroupsText.setVisibility(show ? View.VISIBLE : View.GONE);
        contactsListView.setVisibility(!show ? View.VISIBLE : View.GONE);

    }

    private ExpandableContactsAdapter makeExpandableListAdapter(Cursor data) {
        Map<GroupDatabase.GroupRecord, List<UserDatabase.UserRecord>> lookup = new HashMap<>();
        GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(this);

        // Groups are queried directly here, on the thread that delivers onLoadFinished, each time
        // a load finishes.
        Cursor groupData = groupDatabase.getGroups(MyProfile.get(this).getId());
        // Every group gets an entry, even one with no matching contacts, so it still shows as an
        // empty group.
        for(GroupDatabase.GroupRecord group : new GroupDatabase.Reader(groupData)) {
            List<UserDatabase.UserRecord> users = lookup.get(group);
            if( users == null ) {
                users = new ArrayList<>();
                lookup.put(group, users);
            }

            if( data == null ) {
                continue;
            }
            // Rewinds the shared contacts cursor, because the previous group's pass left it past
            // the last row.
            data.moveToPosition(-1);

            // one group database lookup per user to figure who should be in the group
            for(UserDatabase.UserRecord user : new UserDatabase.Reader(data)) {
                // The cost is groups × contacts queries. For example, 5 groups and 40 contacts
                // make 200 membership lookups.
                if( groupDatabase.isInvitedOrMember(user.getId(), group.getId()) ) {
                    users.add(user);
                }
            }
        }
        // Only the groups cursor is closed here. The contacts cursor comes from the loader and is
        // not closed by this method.
        groupData.close();

        return new ExpandableContactsAdapter(this, lookup);
    }

    // keeps the selection in the filter that is saved on done
    @Override
    public void onSelectionChanged(List<Long> selectedContactIds) {
        // Replaces the whole selection with the adapter's current list, in the adapter's order.
        filter.userIds = ArrayUtils.toPrimitive(selectedContactIds.toArray(new Long[selectedContactIds.size()]));
    }
}
