/*
 * Robolectric tests for creating orders: a vendor is chosen, customers are entered through a
 * dialog that validates each field and answers by toast, and confirming uploads them. The first
 * test follows an order from the list's create menu to the server record and back into the list.
 * The second checks field validation, and checks that leaving with unsent customers asks first.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w400dp-h2000dp")
public class CreateOrderActivityTest extends AppTest {

    /**
     * Clicking addOrder opens the customer dialog, and the latest dialog is that one, so the
     * caller can fill it again and again.
     */
    static Dialog customerDialog(CreateOrderActivity create) {
        create.findViewById(R.id.addOrder).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the latest toast text, which is the validation or success message for this attempt;
     * if the click raised no toast, an older text would come back.
     */
    static String addCustomer(Dialog dialog, String name, String number, String pincode) {
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((EditText) dialog.findViewById(R.id.number)).setText(number);
        ((EditText) dialog.findViewById(R.id.pincode)).setText(pincode);
        dialog.findViewById(R.id.done).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newOrdersForAVendorReachTheServerAndTheList() throws Exception {
        logIn(RAVI, true);
        OrderListActivity list = OrderListActivityTest.openOrderList();
        waitFor(() -> OrderListActivityTest.shown(list, "Pickup").contains("1001"));
        shadowOf(list).clickMenuItem(R.id.action_create_order);
        // Item 0 of the vendor chooser is Fresh Mart, which becomes the title checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        CreateOrderActivity create = openNext(list, CreateOrderActivity.class);
        assertEquals("Fresh Mart", create.getSupportActionBar().getTitle());

        assertEquals("Order added to the queue", addCustomer(customerDialog(create), "Veena", "9988000050", "560001"));
        shadowOf(create).clickMenuItem(R.id.action_done);
        clickYes();

        waitFor(create::isFinishing);
        // The server holds the new order as 5001. Vendor 1 and pickupguy_id 11 match the chosen
        // vendor and the dg_id that login stores for RAVI.
        JsonObject order = server.order("5001");
        assertEquals("Veena", order.get("customer_name").getAsString());
        assertEquals("1", order.get("vendor_id").getAsString());
        assertEquals("11", order.get("pickupguy_id").getAsString());
        // The phone keeps its own copy of the order, still QUEUED.
        assertEquals("QUEUED", stored("5001").getStatus());
        returnResult(create, list);
        waitFor(() -> OrderListActivityTest.shown(list, "Pickup").contains("5001"));
    }

    @Test
    public void wrongFieldsAreRefusedAndLeavingWithAQueueAsks() throws Exception {
        logIn(RAVI, true);
        // Starts the activity directly with a vendor id and name, skipping the list and its
        // chooser.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateOrderActivity.class)
                .putExtra("id", "2").putExtra("name", "Book Nook");
        CreateOrderActivity create = Robolectric.buildActivity(CreateOrderActivity.class, intent).setup().get();
        Dialog dialog = customerDialog(create);
        // The dialog stays open after each refusal, so the same dialog is filled again: a 7-digit
        // number and a 5-digit pincode are refused, while 10 and 6 digits pass.
        assertEquals("Please enter customer name", addCustomer(dialog, "", "9988000050", "560001"));
        assertEquals("Please enter correct mobile no", addCustomer(dialog, "Veena", "9988000", "560001"));
        assertEquals("Please enter correct pincode", addCustomer(dialog, "Veena", "9988000050", "56000"));
        assertEquals("Order added to the queue", addCustomer(dialog, "Veena", "9988000050", "560001"));

        // One customer is queued but not uploaded, so back asks for confirmation instead of
        // finishing.
        create.onBackPressed();
        assertEquals("You have not uploaded these orders yet!! Do you want to exit?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(create.isFinishing());
        clickYes();
        assertTrue(create.isFinishing());
    }
}
