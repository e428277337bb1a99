package app.zenrovia.eventwizard;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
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
import android.widget.ListView;

import app.zenrovia.R;
import app.zenrovia.adapter.CategoryListAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.eventwizard.model.WizardPage;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.network.dto.EventCreationDTO;

import com.flurry.android.FlurryAgent;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Wizard page for the event's category, name and description. Exactly one category is picked from
 * the category table; name and description are optional and an empty field is stored as null.
 */
public class GeneralEventInformationFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private EditText nameText;
    private EditText descriptionText;
    private StickyListHeadersListView categoryList;

    private CategoryListAdapter adapter;

    /**
     * Used to report edits, so the activity can re-check whether Next is enabled.
     */
    private WizardPage page;

    private EventCreationDTO event;

    /**
     * Event and page are set on fields, not in arguments, so they are present only on instances
     * made here.
     */
    public static GeneralEventInformationFragment newInstance(final EventCreationDTO event, final WizardPage page) {
        final GeneralEventInformationFragment fragment = new GeneralEventInformationFragment();
        fragment.event = event;
        fragment.page = page;
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader delivers only once the fragment has started, which is after onCreateView.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Not attached here, because the fragment manager adds the view to the container.
        final View view = inflater.inflate(R.layout.fragment_general_event_information, container, false);
        // Logged each time the view is created.
        FlurryAgent.logEvent("General Event Creation");

        nameText = (EditText) view.findViewById(R.id.edit_event_name);
        descriptionText = (EditText) view.findViewById(R.id.edit_event_description);
        categoryList = (StickyListHeadersListView) view.findViewById(R.id.list_event_categories);

        // The stored values are shown before the watchers are attached, so showing them does not
        // write them back.
        nameText.setText(event.getName());
        descriptionText.setText(event.getDescription());

        nameText.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                event.setName(TextUtils.isEmpty(s) ? null : s.toString());
                // Sent on every keystroke, so Next follows the field as it is typed.
                page.notifyPageChanged();
            }
        });

        descriptionText.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                event.setDescription(TextUtils.isEmpty(s) ? null : s.toString());
                page.notifyPageChanged();
            }
        });

        // Single choice, so checking one row unchecks the others.
        categoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        categoryList.setOnItemClickListener((parent, itemView, position, id) -> {
            // The row's id is the category's _id, which is what the event stores.
            event.setCategoryId(adapter.getItemId(position));
            page.notifyPageChanged();
        });

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // The query runs on the loader's thread, so it uses the application context rather than an
        // activity the fragment may have left by then.
        final Context context = getActivity().getApplicationContext();
        // The lambda runs the query each time the loader loads.
        return new GenericCursorLoader(context, () -> DatabaseFactory.getCategoryDatabase(context).getCategories());
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // A new adapter is built on every load, so the checked row is applied again from the
        // event rather than kept from the old adapter.
        adapter = new CategoryListAdapter(getActivity(), R.layout.item_selectable_category, cursor);
        categoryList.setAdapter(adapter);
        checkCategoryOfEvent();
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // The loader closes the cursor, so the adapter must let go of it.
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Must run after setAdapter, because setItemChecked works on positions of the attached adapter.
     * A category missing from the cursor leaves every row unchecked.
     */
    private void checkCategoryOfEvent() {
        // Null until a category is picked, and then nothing is checked.
        final Long categoryId = event.getCategoryId();
        if (categoryId == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // The long on the left unboxes categoryId, so the ids are compared by value, not by
            // reference.
            if (adapter.getItemId(i) == categoryId) {
                categoryList.setItemChecked(i, true);
                break;
            }
        }
    }

    /**
     * Text watcher that only needs the final text.
     */
    private abstract static class AfterTextChangedWatcher implements TextWatcher {
        /**
         * Not needed; left empty.
         */
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        /**
         * Not needed; left empty.
         */
        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    }
}
