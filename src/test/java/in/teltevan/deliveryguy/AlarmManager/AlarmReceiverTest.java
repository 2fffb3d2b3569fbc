/*
 * Tests the reminders that logging in and fetching orders schedule: check-in and check-out around
 * the shift, a midnight auto check-out, and reminders fifteen minutes before each order time still
 * ahead. fire takes an alarm intent through AlarmReceiver to AlarmService and runs the service by
 * hand, so each test can read the resulting notification or state. The default time zone is forced
 * to Asia/Kolkata before login, and restoreTimeZone puts the saved zone back after each test.
 */
package in.teltevan.deliveryguy.AlarmManager;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.Services.LocationService;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shift and order reminders. The phone keeps Indian time, as the order times do.
 */
public class AlarmReceiverTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so this captures the zone in force before that
     * test changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Sets a 09:00 to 18:00 shift and fetches orders, which schedules the reminders. The time zone
     * must be set before logIn so everything is computed in Indian time.
     */
    private void logInAndFetchOrders(boolean checkedIn) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        logIn(RAVI, checkedIn);
        dm().writeString("start_time", "09:00:00");
        dm().writeString("end_time", "18:00:00");
        // A one-element array lets the anonymous callback set a flag the enclosing method reads.
        // Only onDataReceived sets it, so an empty or failed fetch keeps the wait going.
        final boolean[] fetched = {false};
        dm().getOrders(new DataManager.VolleyCallBack() {
            @Override
            public void onDataReceived(ArrayList<Order> orders) {
                fetched[0] = true;
            }

            @Override
            public void onEmptyOrder() {
            }

            @Override
            public void onError(String error) {
            }
        });
        waitFor(() -> fetched[0]);
    }

    private List<Intent> scheduled() {
        List<Intent> alarms = new ArrayList<>();
        // Each scheduled PendingIntent is turned back into the intent it was saved with, so alarms
        // can be found by their extras.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.add(shadowOf(alarm.operation).getSavedIntent());
        }
        return alarms;
    }

    private Intent scheduled(int type, int hour, int minute) {
        for (Intent alarm : scheduled()) {
            // A default of -1 means an intent lacking an extra never matches. The method returns
            // the first match, or null when none exists.
            if (alarm.getIntExtra("type", -1) == type && alarm.getIntExtra("hour", -1) == hour && alarm.getIntExtra("min", -1) == minute) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The alarm goes off: AlarmReceiver hands a copy of it, as the OS delivers, to AlarmService,
     * which the OS runs.
     */
    private void fire(Intent alarm) {
        // The broadcast gets a copy of the alarm intent. Idling the main looper runs the receiver,
        // which starts AlarmService; Robolectric only records that start, so the service is built
        // and onHandleIntent is called directly.
        app.sendBroadcast(new Intent(alarm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(AlarmService.class, service).create().get().onHandleIntent(service);
    }

    private static Intent orderAlarm(int type, int hour, int minute) {
        // Order reminders are built here instead of taken from scheduled, because which of them
        // are still scheduled depends on the hour the test runs.
        return new Intent(RuntimeEnvironment.getApplication(), AlarmReceiver.class)
                .putExtra("type", type).putExtra("hour", hour).putExtra("min", minute);
    }

    @Test
    public void remindersAreScheduledAndTellTheirNews() throws Exception {
        logInAndFetchOrders(false);
        // With a 09:00 to 18:00 shift, the check-in reminder is at 8:00, one hour before the
        // start, and the check-out reminder at 19:00, one hour after the end.
        assertTrue(scheduled(AlarmReceiver.AUTO_CHECKOUT, 0, 0) != null);
        // Fifteen minutes before each of this delivery guy's pickups, deliveries and hand-overs
        // still ahead today.
        int[][] orderReminders = {{3, 9, 45}, {3, 10, 15}, {3, 16, 45}, {3, 17, 15}, {4, 11, 45}, {4, 13, 45},
                {4, 18, 45}, {4, 15, 45}, {4, 16, 15}, {5, 15, 15}};
        LocalTime now = LocalTime.now(ZoneId.of("Asia/Kolkata"));
        for (int[] reminder : orderReminders) {
            // Only reminders more than a minute after now must be scheduled. For example, the 9:45
            // reminder is checked only when the test runs before 9:44.
            if (LocalTime.of(reminder[1], reminder[2]).isAfter(now.plusMinutes(1))) {
                assertTrue(scheduled(reminder[0], reminder[1], reminder[2]) != null);
            }
        }

        fire(scheduled(AlarmReceiver.CHECK_IN_REMINDER, 8, 0));
        assertEquals("Your shift start at 9:00AM. Please check in now", lastNotificationText());
        fire(orderAlarm(AlarmReceiver.PICKUP_REMINDER, 9, 45));
        // The 9:45 reminder names the 10:00AM pickup it precedes by fifteen minutes.
        assertEquals("You have 1 pending pickup at 10:00AM. Please make sure you reach on time and if you have"
                + " already picked up, please update the status or report delay.", lastNotificationText());
        fire(orderAlarm(AlarmReceiver.PICKUP_FROM_DG_REMINDER, 15, 15));
        assertEquals("You have 1 pickup pending for 3:30PM delivery. Please update the status or report delay.",
                lastNotificationText());
        // The check-out reminder is fired with the user marked checked in.
        dm().writeBoolean("isAlreadyCheckedIn", true);
        fire(scheduled(AlarmReceiver.CHECK_OUT_REMINDER, 19, 0));
        assertEquals("Your shift ended. Please check out now ", lastNotificationText());
    }

    @Test
    public void midnightChecksOut() throws Exception {
        logInAndFetchOrders(true);
        // A non-zero locationCount shows that the auto check-out resets it to 0.
        dm().writeInt("locationCount", 5);

        fire(scheduled(AlarmReceiver.AUTO_CHECKOUT, 0, 0));

        assertFalse(dm().readBoolean("isAlreadyCheckedIn"));
        assertEquals(0, dm().readInt("locationCount"));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // After the midnight check-out, the only alarms left are types below PICKUP_REMINDER and
        // AUTO_CHECKOUT itself, which is set again for the next midnight.
        for (Intent alarm : scheduled()) {
            assertTrue(alarm.getIntExtra("type", -1) < AlarmReceiver.PICKUP_REMINDER || alarm.getIntExtra("type", -1) == AlarmReceiver.AUTO_CHECKOUT);
        }
        assertTrue(scheduled(AlarmReceiver.AUTO_CHECKOUT, 0, 0) != null);
    }

    @Test
    public void alarmsAreSetAgainAfterAReboot() throws Exception {
        logInAndFetchOrders(false);
        ComponentName bootReceiver = new ComponentName(app, BootReceiver.class);
        // Logging in leaves BootReceiver enabled, so the boot broadcast below reaches it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(bootReceiver));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Every alarm is cancelled first, so any alarm found later must have been set by the boot
        // broadcast.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scheduled(AlarmReceiver.CHECK_IN_REMINDER, 8, 0) != null);
        assertTrue(scheduled(AlarmReceiver.CHECK_OUT_REMINDER, 19, 0) != null);
        assertTrue(scheduled(AlarmReceiver.AUTO_CHECKOUT, 0, 0) != null);
    }
}
