/*
 * Robolectric tests that press the check-in button and check both outcomes. With location on and a
 * valid token, the user is marked checked in on the phone and on the server, the order list opens,
 * and the location and GCM services start. With location off or a rejected token, the activity
 * stays where it is.
 */
package in.teltevan.deliveryguy.Activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.GCM.GCMIntentService;
import in.teltevan.deliveryguy.R;
import in.teltevan.deliveryguy.Services.LocationService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckInActivityTest extends AppTest {

    /**
     * Switches location, GPS and network together, and sets or clears the last GPS fix, so when
     * location is off no earlier fix is left for the activity to use.
     */
    static void setLocation(boolean on) {
        ShadowLocationManager locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(on);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9716);
        fix.setLongitude(77.5946);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, on ? fix : null);
    }

    private CheckInActivity checkIn() {
        // setup() runs create, start and resume, so the button exists and can be clicked.
        CheckInActivity activity = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        activity.findViewById(R.id.check_in_button).performClick();
        return activity;
    }

    @Test
    public void checksInAndOpensTheOrders() throws Exception {
        logIn(RAVI, false);
        // Seeded with 07:00:00 so the wait below can only pass once check-in has replaced it with
        // 09:00:00.
        dm().writeString("start_time", "07:00:00");
        setLocation(true);

        CheckInActivity activity = checkIn();
        waitFor(activity::isFinishing);

        assertEquals(OrderListActivity.class.getName(), nextStartedActivity(activity));
        assertTrue(dm().readBoolean("isAlreadyCheckedIn"));
        assertTrue(server.user(RAVI).get("checked_in").getAsBoolean());
        assertEquals("12.9716", server.user(RAVI).getAsJsonObject("check_in").get("latitude").getAsString());
        waitFor(() -> "09:00:00".equals(dm().readString("start_time")));
        List<String> services = new ArrayList<>();
        Intent service;
        // Drains every service intent the application started. The list is checked with contains,
        // so neither the order nor any extra services matter.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(LocationService.class.getName()));
        assertTrue(services.contains(GCMIntentService.class.getName()));
    }

    @Test
    public void locationOffOrAServerErrorKeepsTheUserHere() throws Exception {
        logIn(RAVI, false);
        setLocation(false);
        CheckInActivity activity = checkIn();
        assertEquals(activity.getString(R.string.gps_network_not_enabled),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        setLocation(true);
        // A token the server does not accept, so the check-in call fails even though location is
        // on.
        dm().writeString("auth_token", "expired");
        activity = checkIn();
        waitForSnackbar(activity, "Check in failed. Please try again");
        // On failure the activity neither finishes nor sets the checked-in flag.
        assertFalse(activity.isFinishing());
        assertFalse(dm().readBoolean("isAlreadyCheckedIn"));
    }
}
