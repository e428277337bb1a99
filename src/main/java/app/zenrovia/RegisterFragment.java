/*
 * Registration screen that collects names, email, password and confirmation, network code,
 * birthday, gender and an optional avatar, validates them, and sends them to the server on a
 * background task. The fragment only attaches to an AccountActivity, which supplies the connection
 * and takes the new account on success; attaching clears the window's translucent bars and
 * detaching restores them. The register button or the keyboard's Go action copies the fields into
 * member state, and checkInputs reports the first invalid field. RegisterTask then shows the
 * progress state, uploads, and either finishes through the activity or shows an error.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.zenrovia.controller.ImageLoaderHelper;
import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.dto.RegistrationDTO;
import app.zenrovia.network.dto.RegistrationResponseDTO;
import app.zenrovia.util.BitmapUtils;
import app.zenrovia.util.NamedTypedByteArray;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

import retrofit.RetrofitError;
import retrofit.mime.TypedString;

public class RegisterFragment extends Fragment implements DatePickerDialog.OnDateSetListener {
    private static final String ARG_FULL_NAME = "fullname";
    private static final String ARG_PASSWORD = "password";
    private static final int MIN_LENGTH_USERNAME = 5;
    private static final String ARG_EMAIL = "email";
    private static final String TAG = RegisterFragment.class.getSimpleName();

    // views
    @InjectView(R.id.form_container) ViewGroup inputContainer; // the container with all the form fields
    @InjectView(R.id.text_email) EditText emailText;
    @InjectView(R.id.text_first_name) EditText firstNameText;
    @InjectView(R.id.text_last_name) EditText lastNameText;
    @InjectView(R.id.text_password) EditText passwordText;
    @InjectView(R.id.text_password_confirm) EditText passwordConfirmText;
    @InjectView(R.id.text_network_code) EditText networkCodeText;
    @InjectView(R.id.button_register) Button registerButton;
    @InjectView(R.id.progress) ProgressBar progressBar;
    @InjectView(R.id.button_birthday) Button birthdayButton;
    @InjectView(R.id.image_user_icon) ImageView userIconView;
    @InjectView(R.id.spinner_gender) Spinner genderSpinner;

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String networkCode;
    /**
     * Starts at midnight of today's date 18 years ago, a value that passes the minimum-age check
     * in checkInputs; the date picker replaces it through onDateSet.
     */
    private DateTime birthday = DateTime.now().minusYears(18).withMillisOfDay(0);

    /**
     * Held so onDestroyView can cancel an upload that is still running; null before the first
     * press and after cancelling.
     */
    private AsyncTask<Void, Void, ?> task;
    private AccountActivity activity; // the hosting activity, used for fullscreen toggling, the connection and finishing
    private ImageLoaderHelper profileImageLoader;
    /**
     * Values are only stored in the arguments bundle, and onCreate and onCreateView read them back
     * from there, so they come back when the system recreates the fragment.
     */
    public static RegisterFragment newInstance(String email, String fullName, String password){
        RegisterFragment fragment = new RegisterFragment();

        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_PASSWORD, password);
        args.putString(ARG_FULL_NAME, fullName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("Registration Button Clicked");

        // Email and password are copied into fields here, but the full name is only read in
        // onCreateView, where it fills the name fields.
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
            password = getArguments().getString(ARG_PASSWORD);
        }

        //fragment has options menu
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied; the views are
        // bound right away because the listeners below use the fields.
        View root = inflater.inflate(R.layout.fragment_register, null);
        ButterKnife.inject(this, root);

        registerButton.setOnClickListener(view -> onRegisterPressed());
        birthdayButton.setOnClickListener(view -> {
            // DatePickerDialog months are zero-based, Joda months start at 1
            new DatePickerDialog(getActivity(), this, birthday.getYear(), birthday.getMonthOfYear() - 1, birthday.getDayOfMonth()).show();
        });
        birthdayButton.setText(DateTimeFormat.shortDate().print(birthday));
        // Go on the password keyboard submits like the register button; any other action returns
        // false so default handling goes on.
        passwordText.setOnEditorActionListener((v, actionId, event) -> {
            boolean retVal = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                onRegisterPressed();
                retVal = true;
            }
            return retVal;
        });

        // auto fill firstname + lastname from the passed full name
        final String fullname = getArguments().getString(ARG_FULL_NAME);
        if(fullname != null){
            // Split on single spaces and only the first two tokens are used: "Ada Lovelace" fills
            // Ada and Lovelace, and a one-word name fills only the first name.
            String[] nameTokens = fullname.split(" ");
            if(nameTokens.length >= 1)
                firstNameText.setText(nameTokens[0]);
            if(nameTokens.length >= 2)
                lastNameText.setText(nameTokens[1]);
        }

        emailText.setText(getArguments().getString(ARG_EMAIL));
        passwordText.setText(getArguments().getString(ARG_PASSWORD));

        // Tied to this fragment and the icon view; onActivityResult forwards results to it, and
        // RegisterTask reads the picked image from it.
        profileImageLoader = new ImageLoaderHelper(this, userIconView);
        FlurryAgent.logEvent("Registration Complete");
        return root;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the password-reset dialog filled with whatever is typed in the email field at that
        // moment.
        if(item.getItemId() == R.id.action_forgot_password){
            ResetPasswordDialogFragment
                    .newInstance(emailText.getText().toString())
                    .show(getFragmentManager(), null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the image helper without any request-code check
        // here.
        profileImageLoader.onActivityResult(requestCode, resultCode, data);
    }

    public void onRegisterPressed(){
        // Copied into members because RegisterTask reads firstName and lastName from the fragment
        // rather than taking them in its constructor.
        password = passwordText.getText().toString();
        String passwordConfirm = passwordConfirmText.getText().toString();
        email = emailText.getText().toString();
        firstName = firstNameText.getText().toString();
        lastName = lastNameText.getText().toString();
        networkCode = networkCodeText.getText().toString();

        if(checkInputs(firstName, lastName, email, password, passwordConfirm)){
            task = new RegisterTask(email, password, networkCode);
            task.execute();
        }
    }

    // return true if all inputs are valid, false if not
    private boolean checkInputs(String firstName, String lastName, String email, String password, String passwordConfirm) {
        // Errors from an earlier attempt are cleared first, so after a call at most one field
        // shows an error: the else-if chain stops at the first rule that fails, checking emptiness
        // before format.
        passwordConfirmText.setError(null);
        passwordText.setError(null);
        emailText.setError(null);
        firstNameText.setError(null);
        lastNameText.setError(null);
        birthdayButton.setError(null);
        boolean retVal = false;

        if(password.isEmpty())
            passwordText.setError(getResources().getString(R.string.register_fragment_enter_password));
        else if(email.isEmpty())
            emailText.setError(getResources().getString(R.string.register_fragment_enter_email));
        else if(TextUtils.isEmpty(firstName))
            firstNameText.setError(getResources().getString(R.string.register_fragment_enter_first_name));
        else if(!firstName.matches("\\A[^!@#$%^&*()_+{}/\\\\|\"`<>?§±÷≥≤≠–ºª•¶ˆ§¢£™¡§‘“«»…ø€1234567890]+\\z"))
            firstNameText.setError(getResources().getString(R.string.register_fragment_special_characters));
        else if(TextUtils.isEmpty(lastName))
            lastNameText.setError(getResources().getString(R.string.register_fragment_enter_last_name));
        else if(!lastName.matches("\\A[^!@#$%^&*()_+{}/\\\\|\"`<>?§±÷≥≤≠–ºª•¶ˆ§¢£™¡§‘“«»…ø€1234567890]+\\z"))
            lastNameText.setError(getResources().getString(R.string.register_fragment_special_characters));
        else if(birthday.isAfterNow())
            birthdayButton.setError(getResources().getString(R.string.register_fragment_age_problem));
        else {
            // Whole years from birthday to now: midnight of today's date 18 years ago gives 18 and
            // passes, while tomorrow's date 18 years ago gives 17 and fails.
            Period age = new Interval(birthday, DateTime.now()).toPeriod();
            if (age.getYears() < 18 || age.getYears() > 120) { // 18 - 120 years
                birthdayButton.setError(getResources().getString(R.string.register_fragment_age_problem));
            } else if (passwordConfirm.isEmpty() || !passwordConfirm.equals(password))
                passwordConfirmText.setError(getResources().getString(R.string.register_fragment_confirm_password));
            else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                emailText.setError(getResources().getString(R.string.register_fragment_email_not_valid));
            else retVal = true;
        }

        return retVal;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // cancel the running registration task
        if(task != null){
            task.cancel(true);
            task = null;
        }
    }

    // switch the ui between form and progress
    // progress = true : show progress, else show form
    private void showProgress(boolean progress) {
            registerButton.setVisibility(progress ? View.GONE : View.VISIBLE);
            progressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
            userIconView.setVisibility(progress ? View.GONE : View.VISIBLE);
            genderSpinner.setVisibility(!progress ? View.VISIBLE : View.GONE);
            // fade out the views
            if(inputContainer.getTag() != null){
                ViewPropertyAnimator prevAnimation = (ViewPropertyAnimator) inputContainer.getTag();
                prevAnimation.cancel();
            }

            if(progress){ // hide form, show progress
                // Slides the form up by its own height while fading it out over 200 ms; the
                // reverse path animates translationY back to an absolute 0, so the form returns to
                // place even if the hide was cut short.
                ViewPropertyAnimator animator = inputContainer.animate().setDuration(200)
                        .alpha(0)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationYBy(- inputContainer.getHeight());
                inputContainer.setTag(animator); // save the current running animation, so it can be cancelled later
            }else{ // show form, hide progress
                ViewPropertyAnimator animator = inputContainer.animate().setDuration(200)
                        .alpha(1)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationY(0);
                inputContainer.setTag(animator);
            }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than later, when activity is used for the connection and for
        // finishing.
        if(!(activity instanceof AccountActivity))
            throw new IllegalStateException("Cannot attach to activity which is not an AccountActivity");

        this.activity = (AccountActivity) activity;
        disableFullscreen();
    }

    private void disableFullscreen() {
        // The translucent flags exist only from KitKat on, so older versions skip this.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    private void enableFullscreen() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Must run before activity is cleared, because it reaches the window through that field.
        enableFullscreen();
        activity = null;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based, so 0 becomes 1 for January in Joda; the time is set to
        // midnight to match the starting value.
        birthday = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
        birthdayButton.setText(DateTimeFormat.shortDate().print(birthday));
    }

    /**
     * Email, password and network code are fixed when the task is built, while names, birthday,
     * gender and avatar are read from the fragment when the upload runs.
     */
    private class RegisterTask extends AsyncTask<Void, Void, RegistrationResponseDTO> {
        private String password;
        private String email;
        private String networkCode;
        /**
         * Set only when the request throws a RetrofitError; onPostExecute reads it when the
         * response is null.
         */
        private RetrofitError error;

        private RegisterTask(String email, String password, String networkCode) {
            this.password = password;
            this.email = email;
            this.networkCode = networkCode;
        }

        @Override
        protected RegistrationResponseDTO doInBackground(Void... voids) {
            RegistrationResponseDTO registrationResponse = null;
            try {
                // Spinner position 0 maps to male and every other position to female.
                String gender = genderSpinner.getSelectedItemPosition() == 0 ? "male" : "female";
                Bitmap userAvatar = profileImageLoader.getImage();
                // Without an avatar all fields go in one DTO; with an avatar each field becomes
                // its own part next to the image bytes.
                if (userAvatar == null) {
                    registrationResponse = ZenroviaConnection.get(activity).userRegister(new RegistrationDTO(
                            firstName,
                            lastName,
                            gender,
                            DateTimeFormat.forPattern("yyyy-MM-dd").print(birthday),
                            email,
                            password,
                            networkCode
                    ));
                } else {
                    byte[] imageBytes = BitmapUtils.toByteArray(userAvatar);

                    // The image is sent as useravatar.png with type image/png, and the birthday
                    // uses the same yyyy-MM-dd text as the DTO path, so 7 May 2000 becomes
                    // 2000-05-07.
                    registrationResponse = ZenroviaConnection.get(activity)
                            .userRegister(new TypedString(email),
                                    new TypedString(password),
                                    new TypedString(firstName),
                                    new TypedString(lastName),
                                    new TypedString(gender),
                                    new TypedString(DateTimeFormat.forPattern("yyyy-MM-dd").print(birthday)),
                                    new NamedTypedByteArray("useravatar.png", "image/png", imageBytes),
                                    new TypedString(networkCode));
                }
            } catch (RetrofitError e) {
                // Only RetrofitError is caught here; the response then stays null, which
                // onPostExecute treats as failure.
                Log.e(TAG, "Error during registration", e);
                error = e;
            }
            return registrationResponse;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the upload and hides the button and form while the
            // request runs.
            showProgress(true);
        }

        @Override
        protected void onPostExecute(RegistrationResponseDTO registrationResponse) {
            showProgress(false);
            if (registrationResponse == null) {
                // failure
                if (error.isNetworkError()) {
                    Crouton.showText(getActivity(),
                            getResources().getString(R.string.register_fragment_could_not_connect), Style.ALERT);
                } else {
                    emailText.setError("Registration failed");
                }
            } else {
                // success
                activity.setAccountNameAndFinish(email, password, registrationResponse.getSession().getSessionKey(), registrationResponse.getId());
            }
        }
    }
}
