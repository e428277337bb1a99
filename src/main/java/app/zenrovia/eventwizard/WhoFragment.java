/*
 * A wizard page that edits an EventCreationDTO in place and records which contacts are invited.
 * The settings are the visibility group, gender, an age range and an attendee limit. newInstance
 * stores the event, the caller's invitee list and the page before the fragment is attached.
 * onCreate then starts a loader for the user's contacts, and onCreateView injects the views and
 * wires each widget to write straight into the event. When the contacts arrive, onLoadFinished
 * builds an adapter that groups users by the groups they belong to. Each selection change refills
 * the shared invitee list and calls page.notifyPageChanged so the wizard can react.
 */
package app.zenrovia.eventwizard;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.zenrovia.R;
import app.zenrovia.adapter.ExpandableContactsAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.GroupDatabase;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.eventwizard.model.WizardPage;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.dto.EventCreationDTO;
import app.zenrovia.util.DTOUtil;
import app.zenrovia.util.MyProfile;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for selecting the invited users of this event
 */
public class WhoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This is the caller's own list, filled in place by the selection listener so the caller sees
     * the current invitees without any callback.
     */
    private List<Long> invitedUserList;
    private WizardPage page;
    @InjectView(R.id.list_users)
    ExpandableListView contactList;
    @InjectView(R.id.container_user_invitation_setting)
    ViewGroup invitationSettingsContainer;
    @InjectView(R.id.text_invitee_count)
    TextView inviteeCountView;
    @InjectView(R.id.text_user_limit)
    TextView inviteeLimitView;
    @InjectView(R.id.container_contacts)
    ViewGroup contactsContainer;
    @InjectView(R.id.container_age_settings)
    ViewGroup ageContainer;
    @InjectView(R.id.container_limit_settings)
    ViewGroup limitContainer;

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
    @InjectView(R.id.checkbox_limit_participants)
    CheckBox limitParticipantsCheckbox;

    /**
     * This object is mutated directly by every listener in setupUi, so it must be non-null before
     * onCreateView runs.
     */
    private EventCreationDTO event;

    /**
     * The event, invitee list and page are kept only in fields. The UI setup and the loader
     * callbacks dereference all three.
     */
    public static WhoFragment newInstance(EventCreationDTO event, List<Long> invitedUsers, WizardPage page) {
        WhoFragment result = new WhoFragment();
        result.setPage(page);
        result.setInvitedUserList(invitedUsers);
        result.event = event;
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_who, container, false);
        FlurryAgent.logEvent("Who Event Creation");
        // Injection must come before setupUi, because setupUi reads every bound field.
        ButterKnife.inject(this, result);
        setupUi();
        return result;
    }

    private void setupUi() {
        // Spinner positions map to ages by adding 18, so position 7 becomes a limit of 25.
        // Unchecking the box clears both limits without notifying the page. Checking it writes
        // both limits from the current selections and then notifies the page.
        restrictAgeCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!isChecked) {
                event.setLowerAgeLimit(null);
                event.setUpperAgeLimit(null);
            }
            ageFromSpinner.setEnabled(isChecked);
            ageToSpinner.setEnabled(isChecked);
            if (isChecked) {
                event.setUpperAgeLimit(ageToSpinner.getSelectedItemPosition() + 18);
                event.setLowerAgeLimit(ageFromSpinner.getSelectedItemPosition() + 18);
                page.notifyPageChanged();
            }
        });
        // The box counts as checked when either bound is present, even if only one of them was
        // set.
        boolean ageLimit = event.getLowerAgeLimit() != null || event.getUpperAgeLimit() != null;
        // A stored lower limit of 25 restores position 7. A missing limit selects position 0,
        // which is age 18.
        ageFromSpinner.setSelection(event.getLowerAgeLimit() == null ? 0 : event.getLowerAgeLimit() - 18);
        // A missing upper limit selects position 81, which maps back to 81 + 18 = 99.
        ageToSpinner.setSelection(event.getUpperAgeLimit() == null ? 81 : event.getUpperAgeLimit() - 18);
        // The checked-change listener is already attached, so restoring a checked state here
        // writes both limits from the spinners, whose selections are restored above.
        restrictAgeCheckbox.setChecked(ageLimit);
        // These explicit calls also cover the unchecked case. setChecked(false) on a box that is
        // already unchecked fires no change, so the listener would not disable the spinners.
        ageFromSpinner.setEnabled(ageLimit);
        ageToSpinner.setEnabled(ageLimit);

        // This toggles the enabled state of the field; unchecking keeps the typed number but clears
        // the attendees limit on the event, and checking again applies the typed number.
        limitParticipantsCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            inviteeLimitView.setEnabled(isChecked);
            if (!isChecked) {
                event.setAttendeesLimit(null);
            } else if (inviteeLimitView.length() > 0) {
                // Setting the same text again fires the TextWatcher added further down, which
                // parses the number back into the event.
                inviteeLimitView.setText(inviteeLimitView.getText().toString());
            }
        });

        limitParticipantsCheckbox.setChecked(event.getAttendeesLimit() != null);
        inviteeLimitView.setEnabled(event.getAttendeesLimit() != null);
        // The TextWatcher is not yet attached at this point, so restoring the text does not write
        // back into the event.
        inviteeLimitView.setText(event.getAttendeesLimit() == null ? null : String.valueOf(event.getAttendeesLimit()));

        ageFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selection callbacks also arrive for the initial selection. The guard keeps them
                // from creating limits while the restriction is off.
                if (restrictAgeCheckbox.isChecked()) {
                    event.setLowerAgeLimit(position + 18);
                    page.notifyPageChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ageToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (restrictAgeCheckbox.isChecked()) {
                    event.setUpperAgeLimit(position + 18);
                    page.notifyPageChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 marks the event public. The raw position is also handed to DTOUtil,
                // which sets the authorization.
                event.setIsPublic(position == 0);
                DTOUtil.setEventAuthorization(event, position);
                page.notifyPageChanged();
                // Position 1 shows the contact list and hides the gender, age and limit controls.
                // Every other position does the reverse.
                if (position == 1) {
                    contactsContainer.animate().alpha(1.0f).translationY(0f);
                    genderSpinner.setVisibility(View.GONE);
                    ageContainer.setVisibility(View.GONE);
                    limitContainer.setVisibility(View.GONE);
                } else {
                    // The contacts container is only faded out and moved down 300 pixels; its
                    // visibility is not changed, so it still occupies the layout.
                    contactsContainer.animate().alpha(0.0f).translationY(300f);
                    genderSpinner.setVisibility(View.VISIBLE);
                    ageContainer.setVisibility(View.VISIBLE);
                    limitContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is passed as is, so the order of its entries must match
                // what DTOUtil.setGenderLimit expects.
                DTOUtil.setGenderLimit(event, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        inviteeLimitView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that does not parse, such as a number past the int range, raises
                // NumberFormatException. That is swallowed, so the previous limit stays. An empty
                // field clears the limit.
                if (s.length() > 0) {
                    try {
                        event.setAttendeesLimit(Integer.valueOf(s.toString()));
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    event.setAttendeesLimit(null);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loader id 0 is the only loader this fragment uses. LoaderManager reuses an existing
        // loader with that id instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    public void setInvitedUserList(List<Long> invitedUserList) {
        this.invitedUserList = invitedUserList;
    }

    public void setPage(WizardPage page) {
        this.page = page;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query runs inside the loader and reads the current profile id each time, returning
        // that user's contacts as a cursor.
        return new GenericCursorLoader(getActivity(), () -> {
            Activity context = getActivity();
            long ownId = MyProfile.get(context).getId();
            return DatabaseFactory.getUserDatabase(context).getContacts(ownId);
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A fresh adapter is built for every delivered cursor, and it replaces the previous one on
        // the list.
        ExpandableContactsAdapter adapter = makeExpandableListAdapter(cursor);
        contactList.setAdapter(adapter);
        adapter.setListener(selected -> {
            // Clearing and refilling, rather than assigning a new list, keeps the reference the
            // caller holds valid.
            invitedUserList.clear();
            invitedUserList.addAll(selected);
            inviteeCountView.setText(String.valueOf(invitedUserList.size()));
            page.notifyPageChanged();
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Creates an Adapter with mapping from groups to Users.
     *
     * @param userCursor Cursor with all available users.
     * @return An adapter with mapping from groups to user.
     */
    private ExpandableContactsAdapter makeExpandableListAdapter(Cursor userCursor) {
        Map<GroupDatabase.GroupRecord, List<UserDatabase.UserRecord>> groupUserMap = new HashMap<>();
        GroupDatabase groupDatabase = DatabaseFactory.getGroupDatabase(getActivity());
        Cursor groupCursor = groupDatabase.getGroups(MyProfile.get(getActivity()).getId());
        GroupDatabase.Reader groupReader = new GroupDatabase.Reader(groupCursor);
        for (GroupDatabase.GroupRecord group : groupReader) {
            // Lookup before insert means that a group record equal to an earlier one adds its
            // users to the same list.
            List<UserDatabase.UserRecord> groupUsers = groupUserMap.get(group);
            if (groupUsers == null) {
                groupUsers = new ArrayList<>();
                groupUserMap.put(group, groupUsers);
            }
            // Rewinding to before the first row lets the user reader start from the first contact
            // for each group, not where the previous group's pass stopped.
            userCursor.moveToPosition(-1);
            UserDatabase.Reader reader = new UserDatabase.Reader(userCursor);
            for (UserDatabase.UserRecord user : reader) {
                // One membership check runs per user per group. For example, 5 groups and 40
                // contacts make 200 calls.
                if (groupDatabase.isInvitedOrMember(user.getId(), group.getId())) {
                    groupUsers.add(user);
                }
            }
        }
        // Only the group cursor opened in this method is closed here. The user cursor came from
        // the loader.
        groupCursor.close();
        // The map is a HashMap, so it carries no group order of its own into the adapter.
        return new ExpandableContactsAdapter(getActivity(), groupUserMap);
    }
}
