/*
 * Starts MainActivity with no account and checks that it finishes and starts AccountActivity with
 * the create-account and open-main flags set. It then builds AccountActivity from that same intent
 * and checks that the email, password and login controls are shown.
 */
package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the app's start with no account leads to the login form. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startWithoutAccountOpensLoginForm() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(main.get().isFinishing());

        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
        // getBooleanExtra defaults to false here, so a true result proves each flag was actually
        // set.
        assertTrue(next.getBooleanExtra(AccountActivity.ARG_CREATE_NEW_ACCOUNT, false));
        assertTrue(next.getBooleanExtra(AccountActivity.ARG_OPEN_MAIN_ACTIVITY, false));

        Host.phoneBook();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, account.findViewById(R.id.text_email).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.text_password).getVisibility());
        // isShown also needs every ancestor view to be visible, a stronger check than the
        // visibility of the two fields.
        assertTrue(account.findViewById(R.id.button_login).isShown());
    }
}
