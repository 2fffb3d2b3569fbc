/*
 * Robolectric tests of the home screen's three order tabs (Pickup, Delivery, Completed) and its
 * menu. Orders load asynchronously, so most tests log in, open the list and wait until each tab
 * shows an expected set of order ids before checking the server, database, alarms or started
 * screens. openOrderList, tab and shown are also used by OrderDetailsV2Test and
 * QRReaderUtilityTest.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.AlarmManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;
import in.teltevan.deliveryguy.Services.LocationService;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tall screen keeps every row of a tab laid out, so shown sees each order in the list.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class OrderListActivityTest extends AppTest {

    static OrderListActivity openOrderList() {
        // setup drives the activity through create, start, resume and visible, so its tabs exist
        // on return.
        return Robolectric.buildActivity(OrderListActivity.class).setup().get();
    }

    /**
     * Finds a tab by the title stored in its fragment arguments and fails the test with an
     * AssertionError if no shown tab has that title.
     */
    static OrderFragment tab(OrderListActivity activity, String title) {
        for (OrderFragment fragment : activity.shownFragments()) {
            if (title.equals(fragment.getArguments().getString(OrderFragment.mTitle))) {
                return fragment;
            }
        }
        throw new AssertionError("No tab " + title);
    }

    /**
     * The order ids the tab's list shows.
     */
    static Set<String> shown(OrderListActivity activity, String title) {
        RecyclerView list = tab(activity, title).getView().findViewById(R.id.order_list);
        // A TreeSet drops duplicates and sorts, so comparing it with ids ignores row order. Only
        // laid-out rows are counted.
        Set<String> ids = new TreeSet<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ids.add(((TextView) list.getChildAt(i).findViewById(R.id.txtOrderId)).getText().toString());
        }
        return ids;
    }

    static Set<String> ids(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    static void waitForTabs(OrderListActivity activity, Set<String> pickup, Set<String> delivery, Set<String> completed) {
        // All three tabs must match in the same poll. A tab that briefly matches while another is
        // still loading does not end the wait.
        waitFor(() -> pickup.equals(shown(activity, "Pickup")) && delivery.equals(shown(activity, "Delivery"))
                && completed.equals(shown(activity, "Completed")));
    }

    @Test
    public void tabsShowTheUsersOrdersByTheirRulesAndRefresh() throws Exception {
        logIn(RAVI, true);
        OrderListActivity activity = openOrderList();
        waitForTabs(activity, ids("1001", "1002", "1003", "1005", "1011", "1012"), ids("1004", "1006", "1007"),
                ids("1008", "1009", "1010"));
        // Every order the tabs show, 6 + 3 + 3 = 12, is also in the local database.
        assertEquals(12, dm().getOrdersFromDB().size());

        // Adds a delivery through the API. A pull-to-refresh on Pickup must then bring in the new
        // order 5001.
        api(RAVI, "PUT", "/api/v3/order/add_deliveries/",
                "{\"vendor_id\":\"1\",\"deliveries\":[{\"consumer_name\":\"Zara\",\"consumer_phonenumber\":\"9988000099\",\"pincode\":\"560001\"}]}");
        tab(activity, "Pickup").onRefresh();
        waitFor(() -> shown(activity, "Pickup").contains("5001"));
    }

    @Test
    public void anOrderOutForDeliveryWithNoDeliveryGuyIsDoneForItsPickupGuy() throws Exception {
        logIn(RAVI, true);
        // Two picked_up calls on 1012 move it past pickup. It then leaves Pickup and shows under
        // Completed for this user.
        api(RAVI, "PUT", "/api/v3/order/1012/picked_up/", "{}");
        api(RAVI, "PUT", "/api/v3/order/1012/picked_up/", "{}");

        waitForTabs(openOrderList(), ids("1001", "1002", "1003", "1005", "1011"), ids("1004", "1006", "1007"),
                ids("1008", "1009", "1010", "1012"));
    }

    @Test
    public void aClosedHomeScreenLeavesNoTabBehind() throws Exception {
        logIn(RAVI, true);
        ActivityController<OrderListActivity> first = Robolectric.buildActivity(OrderListActivity.class).setup();
        // Destroying the first home screen before opening a second must remove its tabs from the
        // static fragmentList. Three entries mean only the new screen's tabs remain.
        first.pause().stop().destroy();
        openOrderList();

        assertEquals(3, ((List<?>) getStatic(OrderFragment.class, "fragmentList")).size());
    }

    @Test
    public void offlineTheTabsComeFromTheDatabase() throws Exception {
        logIn(RAVI, true);
        waitForTabs(openOrderList(), ids("1001", "1002", "1003", "1005", "1011", "1012"), ids("1004", "1006", "1007"),
                ids("1008", "1009", "1010"));
        // With the server stopped and the app offline, the new screen shows its time view and
        // fills the same tabs from the database.
        server.stop();
        setOnline(false);

        OrderListActivity offline = openOrderList();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.time).getVisibility());
        waitForTabs(offline, ids("1001", "1002", "1003", "1005", "1011", "1012"), ids("1004", "1006", "1007"),
                ids("1008", "1009", "1010"));
    }

    @Test
    public void anEmptyTabShowsItsMessage() throws Exception {
        // ANIL has two pickups and nothing else, so the other two tabs show their empty messages.
        // Delivery uses empty_intransit_tab_message and Completed uses empty_delivery_tab_message.
        logIn(ANIL, true);
        OrderListActivity activity = openOrderList();
        waitFor(() -> shown(activity, "Pickup").size() == 2);
        TextView deliveryMessage = tab(activity, "Delivery").getView().findViewById(R.id.txtOrderStatus);
        TextView completedMessage = tab(activity, "Completed").getView().findViewById(R.id.txtOrderStatus);
        waitFor(() -> deliveryMessage.getVisibility() == View.VISIBLE && completedMessage.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.empty_intransit_tab_message), deliveryMessage.getText().toString());
        assertEquals(activity.getString(R.string.empty_delivery_tab_message), completedMessage.getText().toString());
    }

    @Test
    public void checkOutFromTheMenu() throws Exception {
        logIn(RAVI, true);
        // Checking in through the API first makes the server's checked_in true, so the menu
        // check-out has something to undo on both sides.
        api(RAVI, "PUT", "/api/v3/deliveryguy/0/check_in/", "{}");
        OrderListActivity activity = openOrderList();
        shadowOf(activity).clickMenuItem(R.id.action_check_out);
        waitFor(activity::isFinishing);

        assertEquals(CheckInActivity.class.getName(), nextStartedActivity(activity));
        assertFalse(dm().readBoolean("isAlreadyCheckedIn"));
        assertFalse(server.user(RAVI).get("checked_in").getAsBoolean());
    }

    @Test
    public void logOutFromTheMenu() throws Exception {
        logIn(RAVI, true);
        OrderListActivity activity = openOrderList();
        // The wait lets orders load and reminders get scheduled, so the non-empty alarm list
        // proves there is something for logout to cancel.
        waitFor(() -> shown(activity, "Pickup").size() == 6);
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertFalse(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

        shadowOf(activity).clickMenuItem(R.id.action_logout);

        // Logout is checked without waiting. The screen finishes, the login screen starts, the
        // token and stored orders are cleared, every alarm is cancelled and LocationService is
        // stopped.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStartedActivity(activity));
        assertNull(dm().readString("auth_token"));
        assertTrue(dm().getOrdersFromDB().isEmpty());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aNewOrderPushIsToldAndFetched() throws Exception {
        logIn(RAVI, true);
        OrderListActivity activity = openOrderList();
        waitFor(() -> shown(activity, "Pickup").size() == 6);
        api(RAVI, "PUT", "/api/v3/order/add_deliveries/",
                "{\"vendor_id\":\"2\",\"deliveries\":[{\"consumer_name\":\"Yash\",\"consumer_phonenumber\":\"9988000098\",\"pincode\":\"560002\"}]}");

        // One push must do three things: post a notification, open an alert naming the order, and
        // fetch 5001 into Pickup.
        push("order_assigned", "New order 5001 assigned", "{\"order_id\":[5001]}");

        assertEquals("New order 5001 assigned", lastNotificationText());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Order #5001 is assigned to you".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        waitFor(() -> shown(activity, "Pickup").contains("5001"));
    }
}
