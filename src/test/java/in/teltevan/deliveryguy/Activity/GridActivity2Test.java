/*
 * Robolectric tests for the grid screen, which groups orders under vendor headers: sorting, bulk
 * pickup, attempted and report actions, the buttons after a bulk action, and transferring an order
 * to another delivery guy. The helpers read the grid as a flat list of "[vendor]" and order-id
 * strings taken from the attached RecyclerView rows, click cells by order id, and wait until the
 * grid matches an expected list. The list field keeps the order list behind each grid, so tests
 * can open other grids from it and check that results reach it.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * grid() and select() see only the rows the RecyclerView has laid out, so a tall screen gives room
 * for more rows at once.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class GridActivity2Test extends AppTest {

    private OrderListActivity list;

    /**
     * Waits for the Pickup tab to fill, so the grid opened from the menu has orders to show.
     */
    private GridActivity2 openGrid(String username, int menuItem) throws Exception {
        logIn(username, true);
        list = OrderListActivityTest.openOrderList();
        waitFor(() -> !OrderListActivityTest.shown(list, "Pickup").isEmpty());
        shadowOf(list).clickMenuItem(menuItem);
        return openNext(list, GridActivity2.class);
    }

    /**
     * What the grid shows in order: "[vendor]" for a header, the order id for a cell.
     */
    static List<String> grid(GridActivity2 grid) {
        // getChildCount counts only attached views, so the strings follow what is laid out, not
        // the adapter's full data.
        RecyclerView cells = grid.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            View child = cells.getChildAt(i);
            // A header is itself the section_text TextView, and every other row holds an order_id
            // view; a Fresh Mart section with order 1001 reads "[Fresh Mart]", "1001".
            shown.add(child.getId() == R.id.section_text ? "[" + ((TextView) child).getText() + "]"
                    : ((TextView) child.findViewById(R.id.order_id)).getText().toString());
        }
        return shown;
    }

    static void waitForGrid(GridActivity2 grid, String... shown) {
        try {
            // Compares the whole sequence, so a missing, extra or misplaced row keeps it waiting.
            waitFor(() -> Arrays.asList(shown).equals(grid(grid)));
        } catch (AssertionError e) {
            // On timeout, rethrows with the grid as last read in the message and the original
            // failure as the cause.
            throw new AssertionError("Grid: " + grid(grid), e);
        }
    }

    static void select(GridActivity2 grid, String... ids) {
        RecyclerView cells = grid.findViewById(R.id.list);
        // Each id clicks the first attached row with that order_id; ids not on screen are skipped
        // without failing.
        for (String id : ids) {
            for (int i = 0; i < cells.getChildCount(); i++) {
                TextView orderId = cells.getChildAt(i).findViewById(R.id.order_id);
                if (orderId != null && id.equals(orderId.getText().toString())) {
                    cells.getChildAt(i).performClick();
                    // Idling the main looper lets the click's updates run before the next id is
                    // clicked.
                    shadowOf(Looper.getMainLooper()).idle();
                    break;
                }
            }
        }
    }

    @Test
    public void cellsStandUnderTheirVendorsAndSort() throws Exception {
        GridActivity2 pickup = openGrid(RAVI, R.id.action_grid_pickup);
        // By default, cells are ordered by id within each vendor.
        waitForGrid(pickup, "[Fresh Mart]", "1001", "1002", "1005", "[Book Nook]", "1003", "1011", "1012");
        shadowOf(pickup).clickMenuItem(R.id.action_customer);
        // Sorting by customer reorders only within a vendor: Fresh Mart becomes 1005, 1001, 1002,
        // while Book Nook stays the same.
        waitForGrid(pickup, "[Fresh Mart]", "1005", "1001", "1002", "[Book Nook]", "1003", "1011", "1012");
        shadowOf(pickup).clickMenuItem(R.id.action_id);
        waitForGrid(pickup, "[Fresh Mart]", "1001", "1002", "1005", "[Book Nook]", "1003", "1011", "1012");

        // The delivery grid is opened from the same list and shows its vendors in the other order,
        // Book Nook first.
        shadowOf(list).clickMenuItem(R.id.action_grid_delivery);
        waitForGrid(openNext(list, GridActivity2.class), "[Book Nook]", "1004", "1007", "[Fresh Mart]", "1006");
    }

    @Test
    public void bulkPickupMovesTheSelectedOrders() throws Exception {
        GridActivity2 grid = openGrid(RAVI, R.id.action_grid_pickup);
        grid.pickup.performClick();
        // With nothing selected, the button only shows a snackbar.
        waitForSnackbar(grid, "please select some orders first");

        // 1002 and 1012 sit under different vendors, so one action covers both sections.
        select(grid, "1002", "1012");
        assertEquals(View.VISIBLE, grid.buttonLayout.getVisibility());
        grid.pickup.performClick();
        clickYes();

        // Both orders leave the grid, and the server records them as INTRANSIT.
        waitForGrid(grid, "[Fresh Mart]", "1001", "1005", "[Book Nook]", "1003", "1011");
        assertEquals("INTRANSIT", server.order("1002").get("status").getAsString());
        assertEquals("INTRANSIT", server.order("1012").get("status").getAsString());
        grid.onBackPressed();
        returnResult(grid, list);
        // After the result comes back, the list's Delivery tab shows both orders.
        waitFor(() -> OrderListActivityTest.shown(list, "Delivery").containsAll(Arrays.asList("1002", "1012")));
    }

    @Test
    public void afterABulkActionALoneOrderShowsTheButtonsOfAFreshGrid() throws Exception {
        GridActivity2 grid = openGrid(SURESH, R.id.action_grid_pickup);
        select(grid, "1003", "1004");
        grid.pickup.performClick();
        clickYes();
        waitFor(() -> !grid(grid).contains("1004"));

        // A single order chosen after the bulk action must show all three buttons, as a fresh
        // selection would.
        select(grid, "3001");
        assertEquals(View.VISIBLE, grid.pickup.getVisibility());
        assertEquals(View.VISIBLE, grid.attempted.getVisibility());
        assertEquals(View.VISIBLE, grid.report.getVisibility());
    }

    @Test
    public void bulkPickupAttempted() throws Exception {
        GridActivity2 grid = openGrid(RAVI, R.id.action_grid_pickup);
        select(grid, "1011");
        grid.attempted.performClick();
        clickYes();

        waitForGrid(grid, "[Fresh Mart]", "1001", "1002", "1005", "[Book Nook]", "1003", "1012");
        assertEquals("PICKUPATTEMPTED", server.order("1011").get("status").getAsString());
        // The status changes both on the server and in the phone's stored copy.
        assertEquals("PICKUPATTEMPTED", stored("1011").getStatus());
    }

    @Test
    public void bulkReport() throws Exception {
        GridActivity2 grid = openGrid(RAVI, R.id.action_grid_pickup);
        select(grid, "1003", "1012");
        grid.report.performClick();
        Dialog reasons = ShadowDialog.getLatestDialog();
        // option3 is the reason the server records as "Parcel damaged".
        reasons.findViewById(R.id.option3).performClick();
        reasons.findViewById(R.id.doneButton).performClick();

        waitForSnackbar(grid, "Order reported successfully!!!");
        assertTrue(server.order("1003").get("is_reported").getAsBoolean());
        assertEquals("Parcel damaged", server.order("1012").get("reported_reason").getAsString());
        assertTrue(stored("1012").is_reported());

        select(grid, "1001");
        grid.report.performClick();
        // Done is pressed without choosing a reason.
        ShadowDialog.getLatestDialog().findViewById(R.id.doneButton).performClick();
        waitForSnackbar(grid, "Please provide a reason");
        // No report reached the server: the field is absent, not false.
        assertFalse(server.order("1001").has("is_reported"));
    }

    private TransferActivity transfer(GridActivity2 grid, String id) {
        select(grid, id);
        // Triggers the transfer through the action mode menu that selecting the cell opened.
        grid.mAdapter.mActionMode.getMenu().performIdentifierAction(R.id.action_transfer, 0);
        return openNext(grid, TransferActivity.class);
    }

    private static void choose(TransferActivity transfer, String name) {
        ListView guys = transfer.findViewById(R.id.dg_list);
        // Waits for the list of guys to load and lay out before filtering.
        waitFor(() -> guys.getCount() > 0 && guys.getChildCount() > 0);
        ((EditText) transfer.findViewById(R.id.search_text)).setText(name.substring(0, 3));
        waitFor(() -> guys.getCount() == 1 && guys.getChildCount() == 1);
        assertEquals(name, guys.getAdapter().getItem(0));
        guys.performItemClick(guys.getChildAt(0), 0, 0);
        clickYes();
    }

    @Test
    public void aTeamLeadTransfersOrdersToHisDeliveryGuy() throws Exception {
        GridActivity2 grid = openGrid(ANIL, R.id.action_grid_pickup);
        TransferActivity transfer = transfer(grid, "2001");
        choose(transfer, "Anil Sharma");
        // Choosing oneself is refused by toast and the transfer screen stays open, so the same
        // screen is used again.
        assertEquals("You can not transfer order to yourself", ShadowToast.getTextOfLatestToast());

        choose(transfer, "Ravi Kumar");
        waitFor(transfer::isFinishing);
        // 11 is RAVI's dg_id, so the order is now his, and the phone no longer stores 2001.
        assertEquals("11", server.order("2001").get("pickupguy_id").getAsString());
        assertNull(stored("2001"));
        returnResult(transfer, grid);
        // Only 2002 remains in ANIL's pickup grid.
        waitForGrid(grid, "[Book Nook]", "2002");
        waitFor(() -> !OrderListActivityTest.shown(list, "Pickup").contains("2001"));
    }
}
