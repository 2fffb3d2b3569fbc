/*
 * Robolectric test of where LaunchActivity sends the user. Three launches in a row, each creating
 * the activity and reading the next activity it started, go through login, check-in and the order
 * list as the stored token and the checked-in flag are set.
 */
package in.teltevan.deliveryguy.Activity;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.Services.BroadcastReceiverService;
import in.teltevan.deliveryguy.Services.LocationService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LaunchActivityTest extends AppTest {

    /**
     * Only create() runs, so the redirect has to happen in onCreate.
     */
    private String launch() {
        return nextStartedActivity(Robolectric.buildActivity(LaunchActivity.class).create().get());
    }

    @Test
    public void opensLoginThenCheckInThenOrderList() {
        // The first start after an update wipes the token once.
        dm().writeString("auth_token", "token");
        assertEquals(LoginActivity.class.getName(), launch());

        // This second write is kept, so this launch goes on to check-in.
        dm().writeString("auth_token", "token");
        assertEquals(CheckInActivity.class.getName(), launch());

        dm().writeBoolean("isAlreadyCheckedIn", true);
        assertEquals(OrderListActivity.class.getName(), launch());
        // Started services pile up across all three launches in this test, so the checks use
        // contains.
        List<String> services = new ArrayList<>();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(LocationService.class.getName()));
        assertTrue(services.contains(BroadcastReceiverService.class.getName()));
    }
}
