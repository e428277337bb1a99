/*
 * Inflates the layout, binds its views and starts a cursor loader whose query depends on the
 * current filter text. Each edit to the search box stores the text and restarts the same loader.
 * onCreateLoader then builds a new GroupCursorLoader with that filter. When a cursor arrives,
 * onLoadFinished cross-fades the list and the empty hint and installs a fresh adapter with two
 * click paths: one opens group details and one opens the invite screen.
 */
package app.zenrovia;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.adapter.GroupCursorAdapter;
import app.zenrovia.loader.GroupCursorLoader;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

/**
 * Lists my groups filtered by the search text; each text change restarts the loader with the new
 * filter.
 */
public class ContactListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * One id is shared by initLoader and restartLoader, so a restart replaces the existing query
     * instead of adding a second one.
     */
    private static final int CONTACTS_LOADER_ID = 30;

    @InjectView(R.id.list_phonebook_contacts)
    ListView contactsListView;

    @InjectView(R.id.text_search)
    EditText searchView;

    @InjectView(R.id.text_no_calendar_contacts_hint)
    TextView hint;

    /**
     * Null until the first edit of the search box, so the first load runs with a null filter.
     */
    private String filter;


    public static ContactListFragment newInstance() {
        ContactListFragment fragment = new ContactListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ContactListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        FlurryAgent.logEvent("Display Phone Contacts");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.z_fragment_phonebook_contacts, container, false);
        ButterKnife.inject(this, root);
        // This call comes after ButterKnife.inject because onLoadFinished uses the injected list
        // and hint views.
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change stores the full text, for example "ab" after typing a then b, and
                // the restart causes onCreateLoader to read it.
                filter = editable.toString();
                getLoaderManager().restartLoader(CONTACTS_LOADER_ID, null, ContactListFragment.this);
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // The filter is read when the loader is created, not when it runs, which is why a text
        // change needs a restart.
        return new GroupCursorLoader(getActivity(), filter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // A count of 0 fades in the hint and fades out the list; any other count does the reverse.
        showEmptyHint(data.getCount() == 0);
        // A new adapter is built for every cursor, so listeners from the previous load go away
        // with the old adapter.
        final GroupCursorAdapter adapter = new GroupCursorAdapter(getActivity(), data);
        adapter.setOnAddUserClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Here id is the id the adapter passes for the add-user control.
                InviteUserActivity.start(getActivity(), id);
            }
        });
        contactsListView.setAdapter(adapter);
        contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), GroupDetailsActivity.class);
                // The group id comes from the adapter at the clicked position and is passed under
                // the key GROUP_ID.
                intent.putExtra("GROUP_ID", adapter.getItemId(position));
                startActivity(intent);
            }
        });
    }

    private void showEmptyHint(boolean show) {
        // Only alpha changes, so the hidden view keeps its layout space while it is invisible.
        contactsListView.animate().alpha(show ? 0 : 1);
        hint.animate().alpha(show ? 1 : 0);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
