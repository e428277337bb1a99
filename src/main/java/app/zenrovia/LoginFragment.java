/*
 * Signs a user in with email and password inside an AccountActivity. onCreateView binds the views
 * and wires the login and reset-password actions. onLoginPressed validates the input, stores a
 * "firstTime" preference and starts a LoginTask. The task shows progress, calls userLogin on a
 * background thread, and on success hands the credentials, session key and user id to the
 * activity. The activity reference set in onAttach is shared with the task, and onDestroyView
 * cancels any pending task.
 */
package app.zenrovia;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import app.zenrovia.network.ZenroviaConnection;
import app.zenrovia.network.ZenroviaConnector;
import app.zenrovia.network.dto.LoginDTO;
import app.zenrovia.network.dto.LoginResponseDTO;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import retrofit.RetrofitError;

public class LoginFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getSimpleName();

    private static final String ARG_EMAIL = "email";
    private static final String ARG_PASSWORD = "password";

    @InjectView(R.id.form_container) ViewGroup inputContainer;
    @InjectView(R.id.text_email) EditText emailText;
    @InjectView(R.id.text_password) EditText passwordText;
    @InjectView(R.id.button_login) Button loginButton;
    @InjectView(R.id.button_forgot_password) Button resetPasswordButton;
    @InjectView(R.id.progress) ProgressBar progressBar;

    private AccountActivity activity;

    private int mFragment_login;
    private String password;
    private String email;
    /**
     * Holds the most recently started login, so that onDestroyView can cancel it; it is set to
     * null there.
     */
    private AsyncTask<Void, Void, ?> task;

    /**
     * The email and password travel as fragment arguments and are read back in onCreate.
     */
    public static LoginFragment newInstance(String email, String password) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, email and password stay null and the "App Opened" event is not
        // logged.
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
            password = getArguments().getString(ARG_PASSWORD);
            FlurryAgent.logEvent("App Opened");
        }
        // Without this call, onCreateOptionsMenu is never invoked and the forgot-password menu
        // action does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, null);
        // Must run before any of the injected fields below are used; it fills every @InjectView
        // field from root.
        ButterKnife.inject(this, root);
        // the account's email when the authenticator asks for the password again
        emailText.setText(email);


        loginButton.setOnClickListener(v -> onLoginPressed());
        // Pre-fills the reset dialog with whatever is currently typed in the email field.
        resetPasswordButton.setOnClickListener(v -> {
            ResetPasswordDialogFragment.newInstance(emailText.getText().toString())
                                   .show(getFragmentManager(), null);
        });

        workaroundPasswordHintFont(passwordText);

        return root;
    }

    /**
     * Called once from onCreateView, after the views are bound.
     */
    private void workaroundPasswordHintFont(EditText passwordText) {
        // use the default typeface and reapply the password transformation
        passwordText.setTypeface(Typeface.DEFAULT);
        passwordText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.account, menu);
    }

    /**
     * The forgot-password menu item opens the same dialog as the reset button; all other items go
     * to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == R.id.action_forgot_password) {
            ResetPasswordDialogFragment.newInstance(emailText.getText().toString())
                                   .show(getFragmentManager(), null);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Reads the current field values into the fragment's email and password, then starts a login
     * only if checkInputs passes.
     */
    public void onLoginPressed() {
        FlurryAgent.logEvent("Login Button Pressed");
        password = passwordText.getText().toString();
        email = emailText.getText().toString();
        boolean inputsOk = checkInputs(email, password);

        if (inputsOk) {
            SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor editor= preferences.edit();
            // Written before the request starts, so it is stored even when the login later fails.
            editor.putBoolean("firstTime",true);
            editor.commit();
            // Each valid press creates a new task; the field keeps only the latest one.
            task = new LoginTask(email, password);
            task.execute();
        }
    }

    /**
     * Clears earlier errors, then reports at most one problem, checking the password first. For
     * example, if both fields are empty, only the password error is shown and the email field
     * stays unmarked.
     */
    private boolean checkInputs(String email, String password) {
        boolean inputsOk = true;

        passwordText.setError(null);
        emailText.setError(null);

        if (password.isEmpty()) {
            inputsOk = false;
            passwordText.setError(getResources().getString(R.string.login_fragment_password_missing));

        } else if (email.isEmpty()) {
            inputsOk = false;
            emailText.setError(getResources().getString(R.string.login_fragment_email_missing));
        }
        return inputsOk;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        if (task != null) {
            // With AsyncTask, a cancelled task runs onCancelled instead of onPostExecute, so the
            // result handler never touches views after they are destroyed.
            task.cancel(true);
            task = null;
        }
    }

    /**
     * When show is true, it hides the login button (GONE), hides the reset button (INVISIBLE,
     * keeping its space) and shows the spinner. It also fades the form out while sliding it up by
     * its own height over 200 ms; for a 300 px form, that is a move of -300 px. When show is
     * false, it returns to alpha 1 and translationY 0.
     */
    private void showProgress(final boolean show) {
        loginButton.setVisibility(show ? View.GONE : View.VISIBLE);
        resetPasswordButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);


        // The tag holds the last animator, so a new call stops a running fade before starting the
        // opposite one.
        if (inputContainer.getTag() != null) {
            ViewPropertyAnimator anim = (ViewPropertyAnimator) inputContainer.getTag();
            anim.cancel();
        }
        if (show) {
            ViewPropertyAnimator anim = inputContainer.animate().setDuration(200).alpha(0)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .translationYBy(-inputContainer.getHeight());
            inputContainer.setTag(anim);
        } else {
            ViewPropertyAnimator anim = inputContainer.animate().setDuration(200).alpha(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0);
            inputContainer.setTag(anim);
        }
    }

        /**
         * The LoginTask needs an AccountActivity for the connection and for the final callback, so
         * any other host is rejected immediately.
         */
        @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AccountActivity) {
            this.activity = (AccountActivity) activity;
        } else {
            throw new IllegalStateException("Cannot attach to activity which is not an AccountActivity");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        activity = null;
    }

    private class LoginTask extends AsyncTask<Void, Void, LoginResponseDTO> {

        private String username;
        private String password;
        /**
         * Set only when the request throws a RetrofitError; onPostExecute reads it when the
         * response is null.
         */
        private RetrofitError error;

        private LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        /**
         * Runs off the UI thread. A RetrofitError is logged and stored, and null is returned;
         * other exceptions are not caught here.
         */
        @Override protected LoginResponseDTO doInBackground(Void... params) {
            LoginResponseDTO loginResponse = null;

            try {
                ZenroviaConnector zenroviaConnection = ZenroviaConnection.get(activity);
                loginResponse = zenroviaConnection.userLogin(new LoginDTO(username, password));
            } catch (RetrofitError e) {
                Log.e(TAG, "Error during login", e);
                error = e;
            }
            return loginResponse;
        }

        @Override protected void onPreExecute() {
            showProgress(true);
        }

        /**
         * A null response with a network error shows a Crouton alert. Any other failure puts a
         * login-failed error on the email field.
         */
        @Override protected void onPostExecute(LoginResponseDTO loginResponse) {
            showProgress(false);
            if (loginResponse == null) {
                if (error.isNetworkError()) {
                    Crouton.showText(getActivity(), getResources().getString(R.string.login_fragment_cant_connect), Style.ALERT);

                } else {
                    emailText.setError(getResources().getString(R.string.login_fragment_login_failed));
                }
            } else {
                // The username here is the email exactly as typed when the login started.
                activity.setAccountNameAndFinish(username, password, loginResponse
                        .getSessionKey(), loginResponse.getUser().getId());
            }
        }
    }

    /**
     * Fills the email only when the view is bound and the field is empty, so it never overwrites
     * text the user has entered.
     */
    public void suggestEmail(String userSystemEmail) {
        if (emailText != null && emailText.getText().length() == 0) {
            emailText.setText(userSystemEmail);
        }
    }

}
