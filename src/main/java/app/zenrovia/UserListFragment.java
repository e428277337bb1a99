package app.zenrovia;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.zenrovia.adapter.UserCursorAdapter;
import app.zenrovia.loader.ContactsCursorLoader;

import butterknife.ButterKnife;
import butterknife.InjectView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Contacts tab of the contacts section: my contacts filtered by the search text, grouped under
 * their first letter; a tap opens the contact's profile.
 */
public class UserListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * initLoader and restartLoader must use the same id, or a restart would start a second loader.
     */
    private static final int LOADER_ID_CONTACTS = 0;

    /**
     * 1-based section number of the contacts section, as MainActivity.onSectionAttached expects.
     */
    private static final int SECTION_CONTACTS = 3;

    @InjectView(R.id.text_search_contacts) EditText searchView;
    @InjectView(R.id.list_my_contacts) StickyListHeadersListView contactsListView;
    @InjectView(R.id.text_hint_no_contacts) TextView hint;

    private UserCursorAdapter adapter;

    /**
     * Null until the user first types, so the first load lists every contact.
     */
    private String filter;

    public static UserListFragment newInstance() {
        UserListFragment fragment = new UserListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public UserListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Other hosts get no section update.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onSectionAttached(SECTION_CONTACTS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_list, container, false);
        // Must run before the bound views are used below.
        ButterKnife.inject(this, root);

        // One adapter for the fragment's lifetime; each load swaps its cursor in.
        adapter = new UserCursorAdapter(getActivity(), null);
        contactsListView.setAdapter(adapter);
        // The row id is the user's id, since the contacts cursor is keyed by the user table's _id.
        contactsListView.setOnItemClickListener((parent, view, position, userId) ->
                UserActivity.start(getActivity(), userId));

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                filter = editable.toString();
                // restartLoader drops the running load and calls onCreateLoader again, which reads
                // the current filter. initLoader would keep the old loader and its old filter.
                getLoaderManager().restartLoader(LOADER_ID_CONTACTS, null, UserListFragment.this);
            }
        });

        // If a loader with this id already exists, it is reused and its last result is delivered
        // again.
        getLoaderManager().initLoader(LOADER_ID_CONTACTS, null, this);
        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactsCursorLoader(getActivity(), filter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // A null cursor and an empty cursor both show the hint in place of the list.
        showEmptyHint(data == null || data.getCount() == 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter must let go of the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    private void showEmptyHint(boolean empty) {
        contactsListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        hint.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Null and "" both count as no filter, so clearing the search shows the no-contacts text.
        hint.setText(TextUtils.isEmpty(filter)
                ? R.string.user_list_fragment_no_contacts
                : R.string.user_list_fragment_no_matching_contacts);
    }
}
