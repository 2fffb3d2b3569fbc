/*
 * Robolectric tests of the login screen. A delivery guy's credentials store the server's token and
 * profile and lead to check-in. A wrong password, another account, a blank password and no network
 * are each refused with a snackbar.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    /**
     * Returns right after the click; callers wait on the activity themselves.
     */
    private LoginActivity logInWith(String number, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.number)).setText(number);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    @Test
    public void deliveryGuyLogsInAndGoesToCheckIn() {
        LoginActivity activity = logInWith(RAVI, "ravi@123");
        waitFor(activity::isFinishing);

        assertEquals(CheckInActivity.class.getName(), nextStartedActivity(activity));
        // The stored token must equal the one the test server holds for RAVI.
        assertEquals(server.user(RAVI).get("auth_token").getAsString(), dm().readString("auth_token"));
        assertEquals(RAVI, dm().readString("username"));
        assertEquals("11", dm().readString("dg_id"));
        assertEquals("Ravi Kumar", dm().readString("dg_name"));
        assertEquals("09:00:00", dm().readString("start_time"));
        assertEquals("18:00:00", dm().readString("end_time"));
        assertFalse(dm().readBoolean("is_teamlead"));
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Only the number of scheduled alarms is checked, at least three, not their times.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().size() >= 3);
    }

    @Test
    public void badLoginsAreRefused() {
        waitForSnackbar(logInWith(RAVI, "wrong"), "Please enter the correct credentials!");

        // Valid credentials of an account that is still refused, with the same message as a wrong
        // password; the screen stays open.
        LoginActivity otherRole = logInWith("9876500009", "meena@123");
        waitForSnackbar(otherRole, "Please enter the correct credentials!");
        assertFalse(otherRole.isFinishing());

        // A single space counts as missing and gets a different message from wrong credentials.
        waitForSnackbar(logInWith(RAVI, " "), "Please enter the credentials!");

        setOnline(false);
        waitForSnackbar(logInWith(RAVI, "ravi@123"), "Internet not available");
        // No token is stored when the request is never sent.
        assertNull(dm().readString("auth_token"));
    }
}
