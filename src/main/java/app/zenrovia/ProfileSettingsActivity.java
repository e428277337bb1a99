/*
 * Shows an editable profile screen built from the cached local user record and from privacy
 * settings fetched from the server. On save it validates the form, then in one background task it
 * uploads the profile (with an optional new avatar), stores the returned user locally, and sends
 * the privacy settings. After that it applies any password or email change. The visibility
 * spinners are hidden behind a progress bar while a load or save runs. A failed load is retried on
 * the next connectivity broadcast. The retryLoadSettings and visibilitiesLoaded flags link the
 * load path to the save path, and the avatar chosen through the image picker is kept in userAvatar
 * until a save sends it.
 */
package app.zenrovia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import app.zenrovia.adapter.DTOAdapter;
import app.zenrovia.database.DatabaseFactory;
import app.zenrovia.database.UserDatabase;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.ChangeEmailDTO;
import app.zenrovia.network.dto.ChangePasswordDTO;
import app.zenrovia.network.dto.UserDTO;
import app.zenrovia.network.dto.VisibilitySettingsDTO;
import app.zenrovia.sync.ZenroviaAccountHelper;
import app.zenrovia.tools.AccountUtils;
import app.zenrovia.util.AvatarUtil;
import app.zenrovia.util.BitmapUtils;
import app.zenrovia.util.DTOUtil;
import app.zenrovia.util.MyProfile;
import app.zenrovia.util.NamedTypedByteArray;
import app.zenrovia.view.VisibilitySpinner;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import retrofit.RetrofitError;
import retrofit.mime.TypedString;

public class ProfileSettingsActivity extends BaseInOutAppActivity
        implements DatePickerDialog.OnDateSetListener {

    /**
     * Request code passed to startActivityForResult for the image picker and checked again in
     * onActivityResult.
     */
    private static final int REQ_IMAGE_PICK = 64;
    private static final String TAG = ProfileSettingsActivity.class.getName();

    @InjectView(R.id.spinner_visibility_full_name)
    VisibilitySpinner fullNameVisibilitySpinner;
    @InjectView(R.id.spinner_visibility_age)
    VisibilitySpinner ageVisibilitySpinner;
    @InjectView(R.id.spinner_visibility_location)
    VisibilitySpinner locationVisibilitySpinner;
    @InjectView(R.id.spinner_visibility_avatar)
    VisibilitySpinner avatarVisibilitySpinner;
    @InjectView(R.id.spinner_visibility_gender)
    VisibilitySpinner genderVisibilitySpinner;
    @InjectView(R.id.container_visibilities)
    TableLayout visibilitiesTable;
    @InjectView(R.id.progress_visibilities)
    ProgressBar visibilitiesProgress;

    @InjectView(R.id.text_username)
    EditText usernameText;
    @InjectView(R.id.image_user_icon)
    ImageView userAvatarView;
    @InjectView(R.id.button_birthday)
    Button birthdayButton;
    @InjectView(R.id.spinner_gender)
    Spinner genderSpinner;
    @InjectView(R.id.button_save)
    Button saveButton;
    @InjectView(R.id.text_new_email)
    EditText newEMailText;
    @InjectView(R.id.text_new_password)
    EditText newPasswordText;
    @InjectView(R.id.text_new_password_confirm)
    EditText passwordConfirmText;
    @InjectView(R.id.text_current_password)
    EditText currentPasswordText;

    private UserDatabase.UserRecord myProfile;
    /**
     * Null means no new image was picked (or the last pick failed), and then the profile update is
     * sent without an avatar part.
     */
    private Bitmap userAvatar = null;
    /**
     * Set from the stored profile in onCreate and replaced by onDateSet. It seeds the date picker
     * and is formatted as yyyy-MM-dd when saving.
     */
    DateTime birthday;
    /**
     * Set when loading the visibility settings fails. The next connectivity broadcast clears it
     * and retries once.
     */
    private boolean retryLoadSettings = false;
    /**
     * Becomes true only after server values were applied to the spinners. Until then a save does
     * not send privacy settings.
     */
    private boolean visibilitiesLoaded = false;

    /**
     * Handles connectivity broadcasts while the activity is resumed. It retries a failed settings
     * load first, then enables the save button only when an active, connected network exists.
     */
    private BroadcastReceiver networkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (retryLoadSettings) {
                retryLoadSettings = false;
                loadVisibilitySettings();
            }

            boolean enabled = false;
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (isConnected) {
                enabled = true;
            }
            // Guards against a broadcast arriving before the views are injected.
            if (saveButton != null) {
                saveButton.setEnabled(enabled);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_settings);
        // Must follow setContentView, because the injected views are looked up in the inflated
        // layout.
        ButterKnife.inject(this);

        // The order matters. Listeners are attached before the birthday is read, and the birthday
        // must be set before applyValuesFromProfile formats it. A RuntimeException in any step
        // skips all later steps, including the settings load.
        try {
            myProfile = MyProfile.get(getApplicationContext());
            setupViews();
            birthday = new DateTime(myProfile.getBirthday());
            applyValuesFromProfile();

            loadVisibilitySettings();
        } catch(final RuntimeException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter=new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with the unregister in onPause, so the receiver is only active while the screen
        // is in the foreground. Unregistering a receiver that was never registered throws.
        registerReceiver(networkStateListener, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(networkStateListener);
    }

    /**
     * Fetches the privacy settings on the thread pool. The progress bar is shown while this runs.
     * On success the table is shown and filled, and visibilitiesLoaded is set. On failure an alert
     * is shown, the progress bar stays, and a retry is armed for the next connectivity change.
     */
    private void loadVisibilitySettings(){
        AsyncTask<Void, Void, VisibilitySettingsDTO> loadSettingTask =
                new AsyncTask<Void, Void, VisibilitySettingsDTO>() {
                    @Override
                    protected void onPreExecute() {
                        visibilitiesProgress.setVisibility(View.VISIBLE);
                        visibilitiesTable.setVisibility(View.GONE);
                    }

                    @Override
                    protected VisibilitySettingsDTO doInBackground(Void... params) {
                        VisibilitySettingsDTO privacySettings = null;
                        try {
                            privacySettings = ZenroviaConnection.get(ProfileSettingsActivity.this).getPrivacySettings();
                        } catch (RetrofitError ignored) {
                            privacySettings = null;
                        }

                        return privacySettings;
                    }

                    @Override
                    protected void onPostExecute(VisibilitySettingsDTO visibilitySettingsDTO) {
                        if (visibilitySettingsDTO == null) {
                            Crouton.showText(ProfileSettingsActivity.this,
                                    getResources().getString(R.string.profile_settings_activity_could_not_load_settings),
                                    Style.ALERT);
                            retryLoadSettings = true;
                        } else {
                            visibilitiesProgress.setVisibility(View.GONE);
                            visibilitiesTable.setVisibility(View.VISIBLE);
                            applyValuesFromServer(visibilitySettingsDTO);
                            visibilitiesLoaded = true;
                        }
                    }
                };
        loadSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    /**
     * Maps each server visibility level to the spinner's enum. getVisibilitySettingsFromUi
     * performs the reverse mapping for the same five fields.
     */
    private void applyValuesFromServer(VisibilitySettingsDTO visibilitySettings) {
        ageVisibilitySpinner.setSelectedVisibility(
                DTOUtil.visibilityLevelToSpinnerEnum(visibilitySettings.getAgeAllowedFor()));
        locationVisibilitySpinner.setSelectedVisibility(
                DTOUtil.visibilityLevelToSpinnerEnum(visibilitySettings.getPreciseLocationAllowedFor()));
        avatarVisibilitySpinner.setSelectedVisibility(
                DTOUtil.visibilityLevelToSpinnerEnum(visibilitySettings.getAvatarAllowedFor()));
        genderVisibilitySpinner.setSelectedVisibility(
                DTOUtil.visibilityLevelToSpinnerEnum(visibilitySettings.getGenderAllowedFor()));
        fullNameVisibilitySpinner.setSelectedVisibility(
                DTOUtil.visibilityLevelToSpinnerEnum(visibilitySettings.getFullNameAllowedFor()));
    }

    /**
     * Wires the three click actions: save, birthday picker and avatar picker. The picker receives
     * this activity as its OnDateSetListener, so the chosen date returns through onDateSet.
     */
    private void setupViews() {
        saveButton.setOnClickListener(v -> publishSettings());
        // DatePicker months are zero-based, Joda months start at 1
        birthdayButton.setOnClickListener(
                v -> new DatePickerDialog(ProfileSettingsActivity.this,
                        ProfileSettingsActivity.this,
                        birthday.getYear(),
                        birthday.getMonthOfYear() - 1,
                        birthday.getDayOfMonth()).show());
        userAvatarView.setOnClickListener(
                v -> {
                    Intent pickIntent = new Intent(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, REQ_IMAGE_PICK);
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from this screen's own image pick is handled. A cancelled pick
        // leaves the current avatar unchanged.
        if(requestCode == REQ_IMAGE_PICK && resultCode == Activity.RESULT_OK) {
            getBitmapFromIntent(data);
        }
    }

    /**
     * Loads the picked image off the main thread while an indefinite-duration notice is shown. The
     * notice is cancelled in onPostExecute whether or not loading succeeded. The result replaces
     * both userAvatar and the shown image.
     */
    public void getBitmapFromIntent(final Intent data) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            public Crouton crouton;

            @Override
            protected void onPreExecute() {
                crouton = Crouton.makeText(ProfileSettingsActivity.this,
                        getResources().getString(R.string.profile_settings_activity_loading_image),
                        Style.CONFIRM);
                crouton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
                crouton.show();
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                Uri selectedImage = data.getData();
                Bitmap bitmap = null;
                try {
                    // Picasso's get() is synchronous, which is why this runs in doInBackground.
                    // The image is scaled and center-cropped to 320x320, and the memory cache is
                    // skipped.
                    bitmap = Picasso.with(ProfileSettingsActivity.this)
                            .load(selectedImage)
                            .skipMemoryCache()
                            .resize(320,320)
                            .centerCrop()
                            .get();
                } catch (Exception e) {
                    // doInBackground runs off the main thread, so the alert is posted to the UI
                    // thread.
                    runOnUiThread(() -> Crouton.showText(ProfileSettingsActivity.this,
                            getResources().getString(R.string.profile_settings_activity_could_not_load_image),
                            Style.ALERT));
                    Log.e(TAG, "Loading image failed", e);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                // On failure result is null, which clears userAvatar and the image view.
                userAvatar = result;
                userAvatarView.setImageBitmap(result);
                crouton.cancel();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    /**
     * Validates first and returns silently when checkInputs has flagged a field. The name, gender
     * and date strings are computed here on the UI thread before the task starts.
     */
    private void publishSettings() {
        if(!checkInputs())
            return;

        // checkInputs guarantees the trimmed name contains a space, so the split yields two parts.
        // For example, "Ann Marie Lee" gives first name "Ann" and last name "Marie Lee".
        final String[] names = usernameText.getText().toString().trim().split(" ", 2);
        // Mirrors applyValuesFromProfile. Position 0 is sent as "male" and any other position as
        // "female".
        final String genderValue = genderSpinner.getSelectedItemPosition() == 0 ? "male" : "female";
        // For example, March 7, 1990 is printed as "1990-03-07".
        final String birthdayString = DateTimeFormat.forPattern("yyyy-MM-dd").print(birthday);

        AsyncTask<VisibilitySettingsDTO, Void, Boolean> task = new AsyncTask<VisibilitySettingsDTO, Void, Boolean>() {

            public RetrofitError error;

            @Override
            protected void onPreExecute() {
                // The form's progress state is reused during saving. onPostExecute restores the
                // table only on failure, because success closes the screen.
                visibilitiesProgress.setVisibility(View.VISIBLE);
                visibilitiesTable.setVisibility(View.GONE);
            }

            @Override
            protected Boolean doInBackground(VisibilitySettingsDTO... params) {
                // The steps run in this order: profile, local store, privacy settings, password,
                // email. A RetrofitError stops the remaining steps, but steps already sent stay
                // applied on the server.
                try {
                    ZenroviaConnector connector = ZenroviaConnection.get(ProfileSettingsActivity.this);

                    UserDTO user;
                    if(userAvatar == null) {
                        //no avatar
                        user = connector.updateProfile(
                                new TypedString(names[0]),
                                new TypedString(names[1]),
                                new TypedString(genderValue),
                                new TypedString(birthdayString));
                    } else {
                        //with avatar
                        byte[] data = BitmapUtils.toByteArray(userAvatar);

                        user = connector.updateProfile(
                                new TypedString(names[0]),
                                new TypedString(names[1]),
                                new TypedString(genderValue),
                                new TypedString(birthdayString),
                                new NamedTypedByteArray("useravatar.png", "image/png", data)
                        );
                    }
                    Context context = getApplicationContext();
                    UserDatabase db = DatabaseFactory.getUserDatabase(context);
                    // The server's returned user is stored locally. MyProfile.reset then makes the
                    // next MyProfile.get reflect the update.
                    db.insertOrUpdate(DTOAdapter.getUserAdapter().convert(user));
                    MyProfile.reset();

                    // params[0] is the snapshot taken on the UI thread when the task was started,
                    // null while the user's settings are not loaded.
                    if (params[0] != null) connector.updatePrivacySettings(params[0]);

                    //password and email
                    String newPassword = newPasswordText.getText().toString();
                    String currentPassword = currentPasswordText.getText().toString();
                    AccountManager accountManager = AccountManager.get(ProfileSettingsActivity.this);
                    // Non-empty here means checkInputs already required at least six characters, a
                    // matching confirmation, and a correct current password.
                    if (newPassword.length() > 0) {
                        connector.changePassword(new ChangePasswordDTO(newPassword, currentPassword));
                        FlurryAgent.logEvent("Password Change");
                        //store the new password in the account and drop the old auth token
                        Account account = AccountUtils.getZenroviaAccount(context);
                        new ZenroviaAccountHelper(context).changePassword(account.name, newPassword);
                        accountManager.invalidateAuthToken("zenrovia.app", AccountUtils.getZenroviaAuthToken(context));
                    }
                    // checkInputs already matched this address against the email pattern and
                    // verified the current password.
                    if (newEMailText.getText().length() > 0) {
                        connector.changeEmail(new ChangeEmailDTO(newEMailText.getText().toString(), currentPassword));
                        FlurryAgent.logEvent("Email Changed");
                    }
                } catch (RetrofitError e) {
                    error = e;
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Success closes the screen. On failure error is always set, because the only
                // false return follows the catch.
                if (success) {
                    finish();
                } else {
                    String errorText = getResources().getString(R.string.profile_settings_activity_error);
                    // Network failures get their own message, and all other Retrofit errors share
                    // the generic one.
                    if (error.isNetworkError()) {
                        errorText = getResources().getString(R.string.profile_settings_activity_network_error);
                    }
                    Crouton.showText(ProfileSettingsActivity.this,
                            errorText,
                            Style.ALERT);

                    visibilitiesProgress.setVisibility(View.GONE);
                    visibilitiesTable.setVisibility(View.VISIBLE);
                }


            }
        };

        // The visibility values are read from the spinners here on the UI thread and handed to the
        // task, not read from the background thread. Before the user's settings are loaded, the
        // spinners hold only defaults, which are not sent.
        task.execute(visibilitiesLoaded ? getVisibilitySettingsFromUi() : null);
    }

    /**
     * Converts the picker's zero-based month back and keeps only the date at midnight. For
     * example, picker values (1990, 2, 7) give March 7, 1990, 00:00.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        birthday = new DateTime(year, monthOfYear+1, dayOfMonth, 0, 0);
        birthdayButton.setText(DateTimeFormat.shortDate().print(birthday));
    }

    /**
     * Clears all earlier error marks, then checks fields in order and stops at the first failure,
     * so at most one field is flagged per attempt. The current password is compared only when a
     * password or email change was requested.
     */
    private boolean checkInputs() {
        usernameText.setError(null);
        passwordConfirmText.setError(null);
        newPasswordText.setError(null);
        newEMailText.setError(null);
        currentPasswordText.setError(null);

        String fullname = usernameText.getText().toString();
        // The trimmed text must contain a space, and the untrimmed length must be at least 5. For
        // example, "Al B" has length 4 and is rejected, while "Ann Lee" passes.
        if (!(fullname.trim().contains(" ") && fullname.length() >= 5)) {
            usernameText.setError(getResources().getString(R.string.profile_settings_activity_enter_full_name));
            return false;
        }

        String newPassword = newPasswordText.getText().toString();
        String passwordConfirm = passwordConfirmText.getText().toString();
        boolean getCurrentPasswordForValidation = false;
        // An empty new password means no change. One to five characters is rejected as too short.
        // Six or more must equal the confirmation.
        if (newPassword.length() >= 6) {
            if (passwordConfirm.equals(newPassword)) {
                getCurrentPasswordForValidation = true;
            } else {
                passwordConfirmText.setError(getResources().getString(R.string.profile_settings_activity_password_dont_match));
                return false;
            }
        } else if (newPassword.length() > 0) {
            newPasswordText.setError(getResources().getString(R.string.profile_settings_activity_password_too_short));
            return false;
        }

        if (newEMailText.getText().length() > 0) {
            if (Patterns.EMAIL_ADDRESS.matcher(newEMailText.getText().toString()).matches()) {
                getCurrentPasswordForValidation = true;
            } else {
                newEMailText.setError(getResources().getString(R.string.profile_settings_activity_email_not_valid));
                return false;
            }
        }

        // The typed current password is checked against the password stored in the account on the
        // device, not against the server.
        if (getCurrentPasswordForValidation) {
            AccountManager accountManager = AccountManager.get(this);
            Account account = AccountUtils.getZenroviaAccount(this);
            String storedPassword = accountManager.getPassword(account);
            String currentPassword = currentPasswordText.getText().toString();
            if (!storedPassword.equals(currentPassword)) {
                currentPasswordText.setError(getResources().getString(R.string.profile_settings_activity_incorrect_password));
                return false;
            }
        }

        return true;
    }

    /**
     * Fills the form from the cached profile. birthday must already be set because it is formatted
     * here.
     */
    private void applyValuesFromProfile() {
        // The gender is matched case-insensitively against the server's "female" value. Anything
        // else selects position 0.
        genderSpinner.setSelection(myProfile.getGender().equalsIgnoreCase("female") ? 1 : 0);
        birthdayButton.setText(DateTimeFormat.shortDate().print(birthday));
        AvatarUtil.load(this, myProfile.getAvatarUrl(), userAvatarView);
        usernameText.setText(myProfile.getName());
    }

    /**
     * Launches the screen from any context and records an analytics event for the visit.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, ProfileSettingsActivity.class));
        FlurryAgent.logEvent("Profile Settings Clicked");
    }

    /**
     * Builds a new DTO from the five spinners' current selections. publishSettings calls it on the
     * UI thread only after visibilitiesLoaded is true.
     */
    public VisibilitySettingsDTO getVisibilitySettingsFromUi(){
        VisibilitySettingsDTO visibilitySettings = new VisibilitySettingsDTO();

        visibilitySettings.setAgeAllowedFor(DTOUtil.visibilityLevelFromSpinnerEnum(ageVisibilitySpinner.getSelectedVisibility()));
        visibilitySettings.setAvatarAllowedFor(DTOUtil.visibilityLevelFromSpinnerEnum(avatarVisibilitySpinner.getSelectedVisibility()));
        visibilitySettings.setPreciseLocationAllowedFor(DTOUtil.visibilityLevelFromSpinnerEnum(locationVisibilitySpinner.getSelectedVisibility()));
        visibilitySettings.setGenderAllowedFor(DTOUtil.visibilityLevelFromSpinnerEnum(genderVisibilitySpinner.getSelectedVisibility()));
        visibilitySettings.setFullNameAllowedFor(DTOUtil.visibilityLevelFromSpinnerEnum(fullNameVisibilitySpinner.getSelectedVisibility()));

        return visibilitySettings;
    }

}
