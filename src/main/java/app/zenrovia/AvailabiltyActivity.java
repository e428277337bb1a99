/*
 * Shows the user's avatar and name with their interest categories as a multi-select list, and lets
 * them mark which categories they are available for. onCreate binds the views, fetches the avatar
 * on a background task and loads the categories through the LoaderManager. onLoadFinished builds
 * the list adapter, checks rows from each record's stored availability and sets the master switch
 * to match. The switch and the list drive each other, and pressing done sends the checked item ids
 * to AvailabilityService.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import app.zenrovia.adapter.CategoryListAdapter;
import app.zenrovia.database.CategoryDatabase;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.loader.GenericCursorLoader;
import app.zenrovia.service.AvailabilityService;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.ActionBarUtil;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.PicassoCircleTransform;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class AvailabiltyActivity extends BaseInOutAppActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    @InjectView(R.id.switch_availability)
    Switch         availabilitySwitch;
    @InjectView(R.id.button_my_interests)
    Button         myInterestsButton;
    @InjectView(R.id.list_interest_categories)
    StickyListHeadersListView interestList;
    @InjectView(R.id.text_username2)
    TextView       usernameText;
    @InjectView(R.id.container_interests)
    ViewGroup      interestsContainer;
    @InjectView(R.id.progress)
    ProgressBar    progressBar;
    @InjectView(R.id.image_profile)
    ImageView profileView;

    private UserDatabase.UserRecord mProfile;

    /**
     * Checks or unchecks every row to match the master switch; the switch setters below detach
     * this listener first, so their programmatic changes do not sweep over the rows.
     */
    private CompoundButton.OnCheckedChangeListener availabilityCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            for (int i = 0; i < interestList.getCount(); i++) {
                interestList.setItemChecked(i, isChecked);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_availabilty);
        FlurryAgent.logEvent("Availability Clicked");
        // Injection must come before the click listener and translation calls below, because the
        // bound fields are null until it runs.
        ButterKnife.inject(this);
        myInterestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyInterestsActivity.start(AvailabiltyActivity.this);
            }
        });
        // Starts the interests panel 300 px below its place; onLoadFinished animates it back to 0
        // after the first load.
        interestsContainer.setTranslationY(300);
        mProfile = MyProfile.get(getApplicationContext());
        loadAvatar();
        loadMyInterests();


        // The done action is the only place the row selection is committed; toggling rows or the
        // switch changes nothing stored.
        ActionBarUtil.makeDoneButtonBar(this, "", new ActionBarUtil.OnDoneClickedListener() {
            @Override
            public boolean onDoneClicked() {
                updateAvailability();
                FlurryAgent.logEvent("Availability Updated");
                return true;
            }
        });
    }

    private void loadAvatar() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Looks up the signed-in account's user record off the main thread and hands back
                // only its avatar URL.
                return UserDatabase.getUser(getApplicationContext(), AccountUtils.getZenroviaAccountId(getApplicationContext()))
                                   .getAvatarUrl();
            }

            @Override
            protected void onPostExecute(String avatarUrl) {
                if (avatarUrl != null) {
                    // The image is resized to the view's size but never below 100 px per side, so
                    // a view not yet laid out (width 0) still gets a 100 x 100 request; the
                    // placeholder and the error image are both the anonymous avatar.
                    Picasso.with(AvailabiltyActivity.this)
                           .load(avatarUrl)
                           .error(R.drawable.anon_user)
                           .placeholder(R.drawable.anon_user)
                           .resize(Math.max(100, profileView.getWidth()), Math.max(100, profileView.getHeight()))
                           .centerCrop()
                           .transform(new PicassoCircleTransform())
                           .into(profileView);
                    // The name comes from the profile read in onCreate, and is set only when an
                    // avatar URL was found.
                    usernameText.setText(mProfile.getName());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }


    private void loadMyInterests() {
        // Loader id 0 with no arguments; initLoader reuses an existing loader across configuration
        // changes and delivers its last cursor to onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new GenericCursorLoader(this, new Callable() {
            @Override
            public Object call() throws Exception {
                return DatabaseFactory.getCategoryDatabase(AvailabiltyActivity.this).getUserInterestsCategories();
            }
        });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Read before the adapter takes the cursor; maps each row position to that record's stored
        // availability flag.
        Map<Integer, Boolean> availabilities = getAvailabilitiesFromCursor(data);
        CategoryListAdapter adapter = (CategoryListAdapter) interestList.getAdapter();
        // On a later load only the cursor is replaced; row checks, the switch state and the panel
        // animation are set up once, on the first load.
        if (adapter != null) {
            adapter.swapCursor(data);

        } else {
            CategoryListAdapter newAdapter = new CategoryListAdapter(this, R.layout.item_interests_availability, data);
            interestList.setAdapter(newAdapter);
            // Multiple-choice mode lets getCheckedItemIds report every checked row, which both the
            // switch state and the saved selection rely on.
            interestList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);


            newAdapter.setOnSelectionChangedListener(new CategoryListAdapter.OnSelectionChangedListener() {
                @Override
                public void onSelectionChanged(CategoryDatabase.CategoryRecord category, boolean selected) {

                    updateGlobalSwitchState();
                }
            });

            boolean isAvailable = false;

            // isAvailable turns true at the first true entry and stays true: for flags false,
            // true, false it goes false, true, true. Each map key is a cursor position, used
            // directly as the list position to check.
            for (Map.Entry<Integer, Boolean> availability : availabilities.entrySet()) {

                if (!isAvailable && !availability.getValue()) {
                    isAvailable = false;
                } else {
                    isAvailable = true;
                }
                interestList.setItemChecked(availability.getKey(), availability.getValue());

            }
            progressBar.setVisibility(View.GONE);

            if (isAvailable) {
                setAvailabilitySwitchChecked();
            } else {
                setAvailabilitySwitchUnchecked();
            }

            // Waits 200 ms before sliding the panel up from its 300 px offset.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    interestsContainer.animate().translationY(0);
                }
            }, 200);

        }
    }

    private Map<Integer, Boolean> getAvailabilitiesFromCursor(Cursor cursor) {
        Map<Integer, Boolean> availabilities = new HashMap<>();
        // The reader walks the cursor, so its starting position is saved and restored at the end,
        // leaving the cursor where the adapter expects it.
        int lastCursorPos = cursor.getPosition();

        CategoryDatabase.Reader reader = new CategoryDatabase.Reader(cursor);
        for (CategoryDatabase.CategoryRecord record : reader) {
            availabilities.put(cursor.getPosition(), record.isAvailableFor());
        }
        cursor.moveToPosition(lastCursorPos);
        return availabilities;
    }


    private void updateGlobalSwitchState() {

        // The switch is on when at least one row is checked and off when none is; the setters keep
        // this from re-firing the sweep over all rows.
        List<Long> selected = Arrays.asList(ArrayUtils.toObject(interestList.getCheckedItemIds()));

        if (!selected.isEmpty()) {
            setAvailabilitySwitchChecked();
        } else {
            setAvailabilitySwitchUnchecked();
        }
    }

    private void updateAvailability() {
        long[] availabilityIds = interestList.getCheckedItemIds();
        // An empty selection, null or zero-length, disables all availabilities instead of enabling
        // an empty set.
        if (ArrayUtils.isEmpty(availabilityIds)) {
            AvailabilityService.disableAvailabilities(this);
        } else {
            AvailabilityService.enableAvailabilities(this, availabilityIds);
        }
    }

    private void setAvailabilitySwitchChecked() {
        // Detaching the listener before setChecked keeps this programmatic change from checking or
        // unchecking every row; it is reattached right after.
        availabilitySwitch.setOnCheckedChangeListener(null);
        availabilitySwitch.setChecked(true);
        availabilitySwitch.setOnCheckedChangeListener(availabilityCheckedListener);
    }

    private void setAvailabilitySwitchUnchecked() {
        availabilitySwitch.setOnCheckedChangeListener(null);
        availabilitySwitch.setChecked(false);
        availabilitySwitch.setOnCheckedChangeListener(availabilityCheckedListener);
    }

    private boolean containsAvailableInterests(Cursor data) {
        while (data.moveToNext()) {
            if (data.getInt(data.getColumnIndexOrThrow("is_available")) == 1) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter so the list no longer holds the loader's cursor once it is reset.
        interestList.setAdapter(null);
    }


    /**
     * Both overloads open this screen with an explicit intent that carries no extras.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AvailabiltyActivity.class));
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, AvailabiltyActivity.class));
    }

}
