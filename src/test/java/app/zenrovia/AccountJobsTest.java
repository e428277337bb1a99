package app.zenrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import app.zenrovia.tools.AccountUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2-7: log in, register, reset password, re-enter password, log out, sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        Backend.url();
        Host.phoneBook();
    }

    private AccountActivity openLoginScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra(AccountActivity.ARG_CREATE_NEW_ACCOUNT, true)
                .putExtra(AccountActivity.ARG_OPEN_MAIN_ACTIVITY, true);
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    @Test
    public void loginCreatesAccountAndOpensMain() {
        Backend.User user = Backend.register("Ann", "Login");
        AccountActivity activity = openLoginScreen();
        ((EditText) activity.findViewById(R.id.text_email)).setText(user.email);
        ((EditText) activity.findViewById(R.id.text_password)).setText(user.password);
        activity.findViewById(R.id.button_login).performClick();
        Host.await(() -> AccountUtils.accountExists(activity, "zenrovia.app"));

        assertEquals(Long.valueOf(user.id), AccountUtils.getZenroviaAccountId(activity));
        assertNotNull(AccountUtils.getZenroviaAuthToken(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
