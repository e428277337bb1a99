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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.zenrovia.adapter.GroupCursorAdapter;
import app.zenrovia.loader.GroupCursorLoader;

import butterknife.ButterKnife;
import butterknife.InjectView;

/**
 * Groups tab of the contacts section: a grid of my groups filtered by the search text, where a tap
 * opens the group and the add button invites people into it. New groups are created from here.
 */
public class GroupListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int LOADER_ID_GROUPS = 0;

    /**
     * 1-based section number of the contacts section, as MainActivity.onSectionAttached expects.
     */
    private static final int SECTION_CONTACTS = 3;

    @InjectView(R.id.text_search_groups) EditText searchView;
    @InjectView(R.id.grid_groups) GridView groupsGridView;
    @InjectView(R.id.text_hint_no_groups_in_list) TextView hint;
    @InjectView(R.id.button_new_group) Button createGroupButton;

    private GroupCursorAdapter adapter;

    /**
     * Null until the user first types, so the first load lists every group.
     */
    private String filter;

    public static GroupListFragment newInstance() {
        GroupListFragment fragment = new GroupListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public GroupListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onSectionAttached(SECTION_CONTACTS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_group_list, container, false);
        ButterKnife.inject(this, root);

        // One adapter for the fragment's lifetime; each load swaps its cursor in.
        adapter = new GroupCursorAdapter(getActivity(), null);
        adapter.setOnAddUserClickListener((parent, view, position, groupId) ->
                InviteUserActivity.start(getActivity(), groupId));
        groupsGridView.setAdapter(adapter);
        groupsGridView.setOnItemClickListener((parent, view, position, groupId) ->
                GroupDetailsActivity.start(getActivity(), groupId));

        createGroupButton.setOnClickListener(v -> GroupCreationActivity.start(getActivity()));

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
                // restartLoader makes onCreateLoader run again with the new filter.
                getLoaderManager().restartLoader(LOADER_ID_GROUPS, null, GroupListFragment.this);
            }
        });

        getLoaderManager().initLoader(LOADER_ID_GROUPS, null, this);
        return root;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GroupCursorLoader(getActivity(), filter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        showEmptyHint(data == null || data.getCount() == 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes its cursor after this, so the adapter must let go of it first.
        adapter.swapCursor(null);
    }

    /**
     * With a filter typed the hint says nothing matched; without one it invites to create a group.
     */
    private void showEmptyHint(boolean empty) {
        groupsGridView.setVisibility(empty ? View.GONE : View.VISIBLE);
        hint.setVisibility(empty ? View.VISIBLE : View.GONE);
        hint.setText(TextUtils.isEmpty(filter)
                ? R.string.group_list_fragment_no_groups
                : R.string.group_list_fragment_no_matching_groups);
    }
}
