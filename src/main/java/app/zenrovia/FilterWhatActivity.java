/*
 * Lets the user choose which categories the stored what filter covers. onCreate loads the filter,
 * binds the views, starts loader 0, whose callable queries the category cursor, and wires the
 * select-all and deselect-all buttons; onLoadFinished then builds the adapter and checks rows from
 * the filter. Each row click and each button press rebuilds filter.categories from the checked
 * positions and sets filterWhat to true. Nothing reaches preferences until the done button calls
 * saveWhatFilter, and the adapter stays null until the first cursor arrives.
 */
package app.zenrovia;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.zenrovia.adapter.CategoryListAdapter;
import app.zenrovia.database.CategoryDatabase.CategoryRecord;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.util.ActionBarUtil;
import app.zenrovia.util.FilterPreferenceManager;
import app.zenrovia.util.FilterPreferenceManager.WhatFilterSettings;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import org.apache.commons.lang3.ArrayUtils;

import java.util.concurrent.Callable;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FilterWhatActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private FilterPreferenceManager filterManager;
    private WhatFilterSettings filter;
    private CategoryListAdapter adapter;

    @InjectView(R.id.list_categories) StickyListHeadersListView categoriesListView;
    @InjectView(R.id.button_select_all) Button selectAllButton;
    @InjectView(R.id.button_deselect_all) Button deselectAllButton;
    @InjectView(R.id.container_settings) ViewGroup settingsContainer;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_what);

        filterManager = FilterPreferenceManager.getInstance(getApplicationContext());

        // Must follow setContentView, because the views are looked up in the inflated layout, and
        // precede setupUi, which uses the buttons.
        ButterKnife.inject(this);

        // initLoader can call onLoadFinished at once when a finished loader is reused, and that
        // path reads filter, so filter is loaded first.
        loadWhatFilter();

        getLoaderManager().initLoader(0, null, this);
        setupUi();

        FlurryAgent.logEvent("What Clicked");

        ActionBarUtil.makeDoneButtonBar(this, new ActionBarUtil.OnDoneClickedListener() {
            @Override public boolean onDoneClicked() {
                filterManager.saveWhatFilter(filter);
                return true;
            }
        });
    }

    private void setListContent(final Cursor cursor) {
        adapter = new CategoryListAdapter(this, R.layout.item_selectable_category, cursor);
        categoriesListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(final android.widget.AdapterView<?> parent, final View view, final int position, final long id) {
                // The list updates the clicked row's check state before calling this listener, so
                // the saved set already includes the change.
                saveSelectedCategories();
            }
        });
        categoriesListView.setAdapter(adapter);
        applySelectionFromFilter();
    }

    /**
     * A disabled filter is shown as every category checked; otherwise a row is checked when its
     * item id equals a stored category's id. Rows are only ever set here, never cleared. Example:
     * stored ids 3 and 7 with row ids 1, 3, 5, 7 check rows 1 and 3.
     */
    private void applySelectionFromFilter() {
        if (!filter.filterWhat) {
            checkAllItems();
        }
        else {
            // A null array counts as empty, so an enabled filter without categories leaves every
            // row unchecked.
            final CategoryRecord[] categoriesOfFilter = filter.categories == null ? new CategoryRecord[0] : filter.categories;
            for (int i = 0; i < adapter.getCount(); i++) {
                for (final CategoryRecord c : categoriesOfFilter) {
                    if (c.getId() == adapter.getItemId(i)) {
                        categoriesListView.setItemChecked(i, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * getCheckedItemPositions keeps entries for rows that were set false too, so valueAt picks out
     * the checked ones. Example: entries {0: true, 2: false, 4: true} yield the items at positions
     * 0 and 4, in ascending order. The array replaces filter.categories, and filterWhat becomes
     * true even when all or none are checked.
     */
    private void saveSelectedCategories() {
        final SparseBooleanArray selected = categoriesListView.getCheckedItemPositions();
        CategoryRecord[] checkedCategories = new CategoryRecord[0];
        for (int i = 0; i < selected.size(); i++) {
            if (selected.valueAt(i)) {
                checkedCategories = ArrayUtils.add(checkedCategories, adapter.getItem(selected.keyAt(i)));
            }
        }
        filter.filterWhat = true;
        filter.categories = checkedCategories;
    }

    private void setupUi() {
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                if (adapter == null) {
                    return;
                }
                checkAllItems();
                onAllCategoriesSelected();
            }
        });

        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                uncheckAllItemsAndSave();
            }
        });
    }

    /**
     * Leaves filterWhat true with an empty category array.
     */
    private void uncheckAllItemsAndSave() {
        // A click that arrives before the loader finishes is ignored, because getAdapter returns
        // null until then.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < categoriesListView.getAdapter().getCount(); i++) {
            categoriesListView.setItemChecked(i, false);
        }
        saveSelectedCategories();
    }

    /**
     * Changes only the check marks; saving is up to the caller. Both callers reach it with the
     * adapter set: applySelectionFromFilter after setAdapter, and the select-all handler after its
     * null check.
     */
    private void checkAllItems() {
        for (int i = 0; i < categoriesListView.getAdapter().getCount(); i++) {
            categoriesListView.setItemChecked(i, true);
        }
    }

    private void onAllCategoriesSelected() {
        checkAllItems();
        saveSelectedCategories();
    }

    private void loadWhatFilter() {
        filter = filterManager.loadWhatFilterSettings();
    }

    @Override public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        return new GenericCursorLoader(this, new Callable<Cursor>() {
            @Override public Cursor call() throws Exception {
                return DatabaseFactory.getCategoryDatabase(getApplicationContext()).getCategories();
            }
        });
    }

    @Override public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // Every delivered cursor replaces the adapter and reapplies the selection from filter,
        // which by then holds any choices made on this screen.
        setListContent(data);
    }

    @Override public void onLoaderReset(final Loader<Cursor> loader) {

    }
}
