/*
 * Lists the categories from the local category database in a three-column grid with sticky headers
 * and lets the user mark interests. Loader 0 supplies the cursor. The first result builds the
 * adapter, turns on multiple choice and checks the categories already marked; later results only
 * swap the cursor. Tapping a cell toggles that category's interest flag in the database.
 */
package app.zenrovia;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.GridView;

import app.zenrovia.adapter.CategoryListAdapter;
import app.zenrovia.adapter.InterestListAdapter;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.loader.GenericCursorLoader;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class MyInterestsActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {


    @InjectView(R.id.list_categories)
    StickyGridHeadersGridView gridView;

    /**
     * Stays null until the first load finishes, which is how onLoadFinished tells the first load
     * from later ones.
     */
    private CategoryListAdapter categoryListAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_interests);

        ButterKnife.inject(this);

        loadAvailableCategories();

        gridView.setNumColumns(3);
    }

    private void loadAvailableCategories() {

        // onCreateLoader ignores the id and the arguments.
        getLoaderManager().initLoader(0, null, this);

    }



    public static void start(Context context) {
        Intent i = new Intent(context, MyInterestsActivity.class);
        context.startActivity(i);

        // Logged on the caller's side, right after the start request.
        FlurryAgent.logEvent("My Interests Clicked");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GenericCursorLoader(this, () -> {
           return DatabaseFactory.getCategoryDatabase(MyInterestsActivity.this).getCategories();
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if(categoryListAdapter != null) {
            // Later loads only swap the cursor; checked states are set once, in the branch below.
            categoryListAdapter.swapCursor(data);
        } else {
            categoryListAdapter = new InterestListAdapter(this, R.layout.item_selectable_interest_category, data);
            gridView.setAdapter(categoryListAdapter);

            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

            // Pre-check the categories already marked as interests
            CategoryDatabase.Reader reader = new CategoryDatabase.Reader(data);
            CategoryDatabase.CategoryRecord category;

            for( category = reader.getNext();
                 category != null;
                 category = reader.getNext()) {

                // Checks the grid item at the cursor's current position according to the record's
                // interest flag.
                gridView.setItemChecked(data.getPosition(), category.isInterest());
            }

            gridView.setOnItemClickListener((parent, view, position, id) -> {

                CategoryDatabase db = DatabaseFactory.getCategoryDatabase(MyInterestsActivity.this);

                // The id is the adapter's row id, used as the category id; notifyChanged then
                // tells observers of the category data about the toggle.
                db.toggleInterest(id);
                db.notifyChanged();

                FlurryAgent.logEvent("Interest Selectected: " + Long.toString(id));

            });
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
