/*
 * Shows the local user's profile in two passes: updateUi fills name, age, gender and avatar from
 * the stored record, while a background request fetches the same user from the server to add
 * status, reliability and per-category achievement stats. ButterKnife binds the view fields in
 * onCreate, before either pass touches them. The server result is delivered on the UI thread only
 * after onCreate returns, so it lands after the local values and replaces the age shown. The
 * custom action bar carries a back button and nothing else.
 */
package app.zenrovia;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.zenrovia.adapter.AchievementAdapter;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.CategoryStats;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.ViewUtil;
import app.zenrovia.view.SingleTouchImageViewActivity;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Map;

import retrofit.RetrofitError;

public class MyUserActivity extends BaseInOutAppActivity {

    private static final String EXTRA_USER_ID = "user_id";
    private static final int LOADER_ID_USER = 0;

    @InjectView(R.id.text_username)
    TextView userNameTextView;

    @InjectView(R.id.image_user_icon)
    ImageView userIconView;

    @InjectView(R.id.text_age)
    TextView ageTextView;

    @InjectView(R.id.text_gender)
    TextView genderTextView;

    @InjectView(R.id.container_achievements)
    ViewGroup achievementsContainer;

    @InjectView(R.id.list_achievements)
    ListView achievementsListView;

    @InjectView(R.id.text_zenrovia_status)
    TextView zenroviaStatusText;

    @InjectView(R.id.text_reliability)
    TextView reliabilityText;

    private long userID;

    /**
     * Record returned by MyProfile.get in onCreate; its id chooses which user the server request
     * fetches, and updateUi draws from its fields.
     */
    private UserDatabase.UserRecord mProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_user);
        ButterKnife.inject(this);

        mProfile = MyProfile.get(getApplicationContext());

        FlurryAgent.logEvent("Consult My Profile");

        // Stays hidden unless the server reports at least one category; showMyUserDetails is the
        // only place that shows it.
        achievementsContainer.setVisibility(View.GONE);

        // A RuntimeException from either call, for instance when mProfile is null, is only
        // printed, so the action bar is still set up; if it comes from the first call, updateUi is
        // skipped.
        try {

            // Started before updateUi, but its onPostExecute is queued behind the rest of
            // onCreate, so local values appear first and server values overwrite them.
            loadAchievementsAndStatus(mProfile.getId());

            updateUi(mProfile);

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.my_profile_action_bar);

        // Looked up inside the custom layout, so setCustomView has to come first or getCustomView
        // has nothing to search.
        ImageButton backButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.button_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR instead of the serial default executor, so this request is not
     * held behind other AsyncTasks.
     */
    private void loadAchievementsAndStatus(final long myUserID) {
        new AsyncTask<Void, Void, UserDTO>() {
            @Override
            protected UserDTO doInBackground(Void... params) {
                UserDTO serverUser = null;
                try {

                    serverUser = ZenroviaConnection.get(MyUserActivity.this).getUser(myUserID);

                } catch (RetrofitError e) {}
                return serverUser;
            }

            @Override
            protected void onPostExecute(UserDTO user) {
                // On failure an alert Crouton is shown and the values from the local record stay
                // on screen.
                if (user == null) {
                    Crouton.showText(MyUserActivity.this, R.string.activity_user_loading_achievements_failed, Style.ALERT);
                } else {

                    showMyUserDetails(user);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    private void showMyUserDetails(UserDTO user){

        zenroviaStatusText.setText(user.getZenroviaStatus().getZenroviaStatus());
        zenroviaStatusText.setVisibility(View.VISIBLE);

        // A null age shows the "not visible" string, replacing whatever updateUi wrote from the
        // local record.
        ageTextView.setText(user.getAge() == null ?
                getResources().getString(R.string.activity_user_field_not_visible)
                : String.valueOf(user.getAge()));

        // A negative reliability hides the row; otherwise, for example, 87.6 is formatted as "88%
        // " followed by the reliable label.
        if(user.getReliability() < 0){
            reliabilityText.setVisibility(View.GONE);
        } else {
            reliabilityText.setText(String.format("%.0f%% ", user.getReliability())
                    + getBaseContext().getResources().getString(R.string.activity_user_reliable));
            reliabilityText.setVisibility(View.VISIBLE);
        }

        final Map<Long, CategoryStats> statsMap = user.getZenroviaStatus().getCategoryStatus();
        // An empty map leaves the achievements container hidden as set in onCreate.
        if (statsMap.size() > 0) {
            achievementsListView.setAdapter(new AchievementAdapter(
                    MyUserActivity.this,
                    statsMap.values()));
            achievementsContainer.setVisibility(View.VISIBLE);
            // Called after setAdapter so the height is worked out from the adapter's new items.
            ViewUtil.setListViewHeightBasedOnChildren(achievementsListView);
        }
    }

    private void updateUi(final UserDatabase.UserRecord user){

        userNameTextView.setText(user.getName());

        // Null age or gender is shown as the "not visible" string rather than left blank.
        ageTextView.setText(user.getAge() == null ?
                getResources().getString(R.string.activity_user_field_not_visible)
                : String.valueOf(user.getAge()));

        genderTextView.setText(user.getGender() == null ?
                getResources().getString(R.string.activity_user_field_not_visible)
                : user.getGender());

        getActionBar().setTitle(R.string.title_activity_my_user);

        // Without an avatar URL the image is neither loaded nor clickable.
        if (user.getAvatarUrl() != null) {
            AvatarUtil.load(this, user.getAvatarUrl(), userIconView);
            userIconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Every tap opens SingleTouchImageViewActivity with the URL, unless the URL is
                    // exactly the missing-avatar thumbnail path.
                    if (!user.getAvatarUrl().contentEquals("/avatars/thumb/missing.png")) {
                        SingleTouchImageViewActivity.start(
                                MyUserActivity.this, user.getAvatarUrl());
                    }
                }
            });
        }
    }

    private int getColorForReliability(Double reliability){
        int color = getResources().getColor(R.color.reliability_green);

        if(reliability < 90){
            color = getResources().getColor(R.color.reliability_yellow);
        }
        if(reliability < 60){
            color = getResources().getColor(R.color.reliability_red);
        }

        return color;
    }

    /**
     * No extras are passed; which user is shown comes from MyProfile, not from the intent.
     */
    public static void start(Context context) {

        Intent i = new Intent(context, MyUserActivity.class);
        context.startActivity(i);
    }
}
