/*
 * Robolectric tests that drive the order details screen the way a delivery guy would: open an
 * order from a home-screen tab, then pick up, deliver, mark attempted, report, call or get
 * directions. Each test checks the outcome in three places: on screen, in the test server's copy
 * (server.order) and in the locally stored order (stored). The static helpers chain screens: a
 * click starts the proof, canvas or update screen, openNext takes that screen, and returnResult
 * hands its result back to the screen that started it. The helpers must therefore run in the order
 * the app opens its screens.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tall 400x2000dp screen keeps every row of a tab laid out as a RecyclerView child, so helpers
 * that walk getChildCount see all the orders.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class OrderDetailsV2Test extends AppTest {

    /**
     * Opens the order from its row in the home screen's tab, as the delivery guy does.
     */
    static OrderDetailsV2 openOrder(OrderListActivity list, String tab, String id) {
        // Rows arrive after the tab loads its orders, so the wait must end before the rows are
        // searched; otherwise the loop below finds nothing to click.
        waitFor(() -> OrderListActivityTest.shown(list, tab).contains(id));
        RecyclerView rows = OrderListActivityTest.tab(list, tab).getView().findViewById(R.id.order_list);
        // Only laid-out children are searched, matched on the text of txtOrderId. If no row
        // matches, nothing is clicked and openNext has no details screen to take.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (id.equals(((TextView) row.findViewById(R.id.txtOrderId)).getText().toString())) {
                row.performClick();
            }
        }
        // Takes the OrderDetailsV2 that the row click started from the list screen.
        return openNext(list, OrderDetailsV2.class);
    }

    /**
     * Opens a fresh home screen on each call. Tests that open two orders from one list use the
     * overload above.
     */
    static OrderDetailsV2 openOrder(String tab, String id) {
        return openOrder(OrderListActivityTest.openOrderList(), tab, id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * isShown is false when the view or any ancestor is not VISIBLE. A hidden buttonLayout
     * therefore also counts every button inside it as not shown.
     */
    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    /**
     * Builds the prefix of proof image names: the order id, today's date as yyyy-MM-dd in the IST
     * zone, then "_pop_". For example, "1002" gives "1002_<date>_pop_", and the tests append
     * signature.png or pictureN.png to it.
     */
    static String imagePrefix(String id) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("IST"));
        return id + "_" + day.format(new Date()) + "_pop_";
    }

    /**
     * Reads a field of the newest history entry. toString keeps JSON quotes on strings, which is
     * why callers compare against values such as "\"CUSTOMER\"". An empty history makes get(size -
     * 1) throw.
     */
    static String lastUpdate(JsonObject order, String field) {
        return order.getAsJsonArray("history").get(order.getAsJsonArray("history").size() - 1)
                .getAsJsonObject().get(field).toString();
    }

    @Test
    public void showsTheOrderWithTheButtonsItsStatusAllows() throws Exception {
        // Order 1001 is still queued for this user, 1003 was picked up by another delivery guy,
        // and 1008 is delivered; each status must show a different set of buttons.
        logIn(RAVI, true);
        OrderDetailsV2 queued = openOrder("Pickup", "1001");
        assertEquals("Fresh Mart(FM-501)", text(queued, R.id.pickupName));
        assertEquals("Kiran Rao", text(queued, R.id.deliveryName));
        assertEquals("44 Indiranagar, Bengaluru 560038", text(queued, R.id.deliveryAddress));
        // COD is shown with an "RS." prefix and one decimal place, while delivery charges are
        // shown as a bare number.
        assertEquals("RS.450.0", text(queued, R.id.codAmount));
        assertEquals("40", text(queued, R.id.deliveryCharges));
        assertEquals("Remarks: Call before coming", text(queued, R.id.txtRemark));
        // Only the hh:mmAM/PM form of the pickup time is checked, not its value.
        assertTrue(text(queued, R.id.pickupTime).matches("\\d\\d:\\d\\d[AP]M"));
        ListView items = queued.findViewById(R.id.orderDetailList);
        assertEquals(2, items.getAdapter().getCount());
        // Passing null as the recycled view makes the adapter build the first item row from
        // scratch.
        assertEquals("Rice 5kg", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.product_name)).getText());
        assertTrue(shown(queued, R.id.picked_Up) && shown(queued, R.id.buttonAttempted) && shown(queued, R.id.report));
        assertFalse(shown(queued, R.id.delivered));

        OrderDetailsV2 pickedUpByAnother = openOrder("Pickup", "1003");
        // For an order another delivery guy has picked up, the pickup name is that person with
        // "(DG)" appended. Only Report stays available.
        assertEquals("Suresh Babu (DG)", text(pickedUpByAnother, R.id.pickupName));
        assertFalse(shown(pickedUpByAnother, R.id.picked_Up) || shown(pickedUpByAnother, R.id.buttonAttempted));
        assertTrue(shown(pickedUpByAnother, R.id.report));

        OrderDetailsV2 delivered = openOrder("Completed", "1008");
        // A delivered order hides the whole button bar, the pickup call and directions, and its
        // item list card.
        assertFalse(shown(delivered, R.id.buttonLayout) || shown(delivered, R.id.pickupCall) || shown(delivered, R.id.deliveryDirection));
        assertFalse(shown(delivered, R.id.orderListCard));
    }

    /**
     * Picked Up, then in PODActivity a name, a signature drawn on the pad and a picture, then Done.
     */
    static void pickUpWithProof(OrderDetailsV2 details) throws Exception {
        // The first Done, with only a receiver name, must be refused for lack of a signature. Then
        // a signature and one photo in slot 0 are added and Done succeeds. takePicture needs a
        // camera, which the calling tests install first.
        details.findViewById(R.id.picked_Up).performClick();
        PODActivity pod = openNext(details, PODActivity.class);

        ((EditText) pod.findViewById(R.id.receiverName)).setText("Fresh Mart clerk");
        shadowOf(pod).clickMenuItem(R.id.action_done);
        waitForSnackbar(pod, "Please provide your signature");

        sign(pod);
        slot(pod, 0).performClick();
        takePicture(pod);
        shadowOf(pod).clickMenuItem(R.id.action_done);
        returnResult(pod, details);
    }

    /**
     * Opens CanvasActivity from the signature image, draws one stroke and sends the drawing back
     * to the proof screen.
     */
    static void sign(PODActivity pod) {
        pod.findViewById(R.id.signatureImage).performClick();
        CanvasActivity canvas = openNext(pod, CanvasActivity.class);
        // The touch events go to the pad view nested inside signature_pad, not to the container.
        View pad = ((ViewGroup) canvas.findViewById(R.id.signature_pad)).getChildAt(0);
        // All three events share the same down time, and their event times step by 50 ms. Together
        // they form one stroke from (20,20) to (120,60) made of a down, a move and an up.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 120, 60, 0));
        canvas.findViewById(R.id.done_button).performClick();
        returnResult(canvas, pod);
    }

    /**
     * The proof screen's camera slot with this tag.
     */
    static View slot(PODActivity pod, int tag) {
        // The scroll view's first child holds the camera slots in order, so the tag is used as the
        // child index: 0 is the first slot, 1 the second.
        return ((ViewGroup) ((ViewGroup) pod.findViewById(R.id.scrollView)).getChildAt(0)).getChildAt(tag);
    }

    /**
     * Picked Up or Delivered's proof skipped in PODActivity.
     */
    static void skipProof(Activity activity) {
        // The caller must already have clicked the button that starts PODActivity; this helper is
        // used both from OrderDetailsV2 and from UpdateOrder. clickYes confirms the skip dialog
        // before the result is handed back.
        PODActivity pod = openNext(activity, PODActivity.class);
        pod.findViewById(R.id.skipButton).performClick();
        clickYes();
        returnResult(pod, activity);
    }

    static UpdateOrder openUpdateOrder(OrderDetailsV2 details) {
        details.findViewById(R.id.delivered).performClick();
        return openNext(details, UpdateOrder.class);
    }

    /**
     * The proof screen's result goes back to UpdateOrder before UpdateOrder's result goes back to
     * details. Reversing these steps would leave the screens without their results.
     */
    static void deliverWithCod(OrderDetailsV2 details, String cod) {
        UpdateOrder update = openUpdateOrder(details);
        update.findViewById(R.id.direct_customer).performClick();
        ((EditText) update.findViewById(R.id.codAmount)).setText(cod);
        shadowOf(update).clickMenuItem(R.id.action_next);
        skipProof(update);
        returnResult(update, details);
    }

    @Test
    public void picksUpWithProofAndUploadsIt() throws Exception {
        logIn(RAVI, true);
        installCamera();
        OrderDetailsV2 details = openOrder("Pickup", "1002");
        pickUpWithProof(details);

        // The Picked Up button disappearing shows that the details screen refreshed after the
        // result. For order 1002 the new status is INTRANSIT, where 1001 becomes OUTFORDELIVERY.
        waitFor(() -> !shown(details, R.id.picked_Up));
        JsonObject order = server.order("1002");
        assertEquals("INTRANSIT", order.get("status").getAsString());
        // The receiver name typed on the proof screen ends up inside the pop of the newest history
        // entry.
        assertTrue(lastUpdate(order, "pop").contains("Fresh Mart clerk"));
        assertEquals("INTRANSIT", stored("1002").getStatus());

        // Uploads happen only once the transfer service runs. Their object keys are the image
        // names with underscores turned into slashes, so the signature lands under
        // 1002/<date>/pop/signature.png.
        runTransferService();
        String bucket = details.getString(R.string.BUCKET_NAME);
        waitFor(() -> server.object(bucket, imagePrefix("1002").replace('_', '/') + "signature.png") != null
                && server.object(bucket, imagePrefix("1002").replace('_', '/') + "picture0.png") != null);
        // The snackbar names whichever of the two uploads is reported, so either file name is
        // accepted. String.valueOf turns a missing snackbar into "null" instead of throwing.
        waitFor(() -> String.valueOf(snackbar(details)).matches(imagePrefix("1002") + "(signature|picture0).png Uploaded Successfully!!"));
    }

    @Test
    public void aProofScreenRecreatedWhileTheCameraIsOpenKeepsItsPhotos() throws Exception {
        logIn(RAVI, true);
        installCamera();
        OrderDetailsV2 details = openOrder("Pickup", "1002");
        details.findViewById(R.id.picked_Up).performClick();
        // Building PODActivity through a controller, from the intent that details started, lets
        // the test recreate the proof screen later. startedForResult picks the started intent
        // whose component is PODActivity.
        ActivityController<PODActivity> controller = Robolectric.buildActivity(PODActivity.class,
                startedForResult(details, intent -> PODActivity.class.getName().equals(intent.getComponent().getClassName()))).setup();
        slot(controller.get(), 0).performClick();
        takePicture(controller.get());
        slot(controller.get(), 1).performClick();
        // The camera intent for slot 1 is kept before recreation. After recreate, the photo is
        // delivered through it to the new instance, which must still hold slot 0's photo.
        Intent capture = capture(controller.get());

        controller.recreate();
        PODActivity pod = controller.get();
        takePicture(capture, pod);
        ((EditText) pod.findViewById(R.id.receiverName)).setText("Fresh Mart clerk");
        sign(pod);
        shadowOf(pod).clickMenuItem(R.id.action_done);
        returnResult(pod, details);

        waitFor(() -> !shown(details, R.id.picked_Up));
        // Both photos survive recreation: image_names of the first history entry lists picture0
        // then picture1. The signature is not part of that list.
        assertEquals("[\"" + imagePrefix("1002") + "picture0.png\",\"" + imagePrefix("1002") + "picture1.png\"]",
                server.order("1002").getAsJsonArray("history").get(0).getAsJsonObject()
                        .getAsJsonObject("pop").get("image_names").toString());
    }

    @Test
    public void skippingTheProofStillPicksUp() throws Exception {
        logIn(RAVI, true);
        OrderDetailsV2 details = openOrder("Pickup", "1001");
        details.findViewById(R.id.picked_Up).performClick();
        skipProof(details);

        // The Delivered button appears once the skipped-proof pickup is saved. The history entry
        // then has no pop key at all.
        waitFor(() -> shown(details, R.id.delivered));
        assertEquals("OUTFORDELIVERY", server.order("1001").get("status").getAsString());
        assertFalse(server.order("1001").getAsJsonArray("history").get(0).getAsJsonObject().has("pop"));
        assertEquals("OUTFORDELIVERY", stored("1001").getStatus());
    }

    @Test
    public void deliversWithTheOrdersCod() throws Exception {
        logIn(RAVI, true);
        OrderDetailsV2 details = openOrder("Delivery", "1006");
        UpdateOrder update = openUpdateOrder(details);
        update.findViewById(R.id.direct_customer).performClick();
        ((EditText) update.findViewById(R.id.codAmount)).setText("1000");
        shadowOf(update).clickMenuItem(R.id.action_next);
        waitForSnackbar(update, "Please contact operation team to change cod amount");

        deliverWithCod(details, "1200");
        waitFor(() -> !shown(details, R.id.buttonLayout));
        assertEquals("DELIVERED", server.order("1006").get("status").getAsString());
        // delivered_at records the direct_customer choice as "CUSTOMER", quoted because lastUpdate
        // returns JSON text.
        assertEquals("\"CUSTOMER\"", lastUpdate(server.order("1006"), "delivered_at"));
        // Checks the user's running COD balance on the server after the 1200 was collected.
        assertEquals(1950, server.user(RAVI).get("cod_balance").getAsDouble(), 0);
        assertEquals("DELIVERED", stored("1006").getStatus());
    }

    /**
     * Returns the latest dialog Robolectric recorded, so the click must open its dialog
     * synchronously. Otherwise an older dialog would be returned.
     */
    static Dialog reasonDialog(Activity details, int button) {
        details.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickupAttemptedNeedsAReason() throws Exception {
        logIn(RAVI, true);
        OrderDetailsV2 details = openOrder("Pickup", "1001");
        Dialog dialog = reasonDialog(details, R.id.buttonAttempted);
        // Done with neither an option nor remarks is refused with a snackbar on the details
        // screen, and the dialog stays usable.
        dialog.findViewById(R.id.doneButton).performClick();
        waitForSnackbar(details, "Please provide a reason");

        dialog.findViewById(R.id.customer).performClick();
        dialog.findViewById(R.id.doneButton).performClick();
        waitFor(() -> !shown(details, R.id.buttonLayout));
        assertEquals("PICKUPATTEMPTED", server.order("1001").get("status").getAsString());
        // Choosing the customer option saves the fixed remark "Customer not available".
        assertEquals("\"Customer not available\"", lastUpdate(server.order("1001"), "remarks"));
        assertEquals("PICKUPATTEMPTED", stored("1001").getStatus());
    }

    @Test
    public void remarksWithNoOptionAreTheAttemptsReason() throws Exception {
        logIn(RAVI, true);
        OrderListActivity list = OrderListActivityTest.openOrderList();
        // Both orders are opened from the same list screen. A pickup attempt stores its text under
        // remarks, and a delivery attempt under delivery_remarks.
        OrderDetailsV2 pickup = openOrder(list, "Pickup", "1001");
        Dialog dialog = reasonDialog(pickup, R.id.buttonAttempted);
        ((EditText) dialog.findViewById(R.id.dg_remarks)).setText("Shop shut");
        dialog.findViewById(R.id.doneButton).performClick();
        waitFor(() -> !shown(pickup, R.id.buttonLayout));
        assertEquals("\"Shop shut\"", lastUpdate(server.order("1001"), "remarks"));

        OrderDetailsV2 delivery = openOrder(list, "Delivery", "1006");
        dialog = reasonDialog(delivery, R.id.buttonAttempted);
        ((EditText) dialog.findViewById(R.id.dg_remarks)).setText("No one home");
        dialog.findViewById(R.id.doneButton).performClick();
        waitFor(() -> !shown(delivery, R.id.buttonLayout));
        assertEquals("\"No one home\"", lastUpdate(server.order("1006"), "delivery_remarks"));
    }

    @Test
    public void deliveryAttemptedWithOthersNeedsRemarks() throws Exception {
        logIn(RAVI, true);
        OrderDetailsV2 details = openOrder("Delivery", "1006");
        Dialog dialog = reasonDialog(details, R.id.buttonAttempted);
        // The Others option carries no text of its own, so Done is refused until remarks are
        // typed.
        dialog.findViewById(R.id.others).performClick();
        dialog.findViewById(R.id.doneButton).performClick();
        waitForSnackbar(details, "Please provide a reason");

        ((EditText) dialog.findViewById(R.id.dg_remarks)).setText("Gate locked");
        dialog.findViewById(R.id.doneButton).performClick();
        waitFor(() -> !shown(details, R.id.buttonLayout));
        assertEquals("DELIVERYATTEMPTED", server.order("1006").get("status").getAsString());
        assertEquals("\"Gate locked\"", lastUpdate(server.order("1006"), "delivery_remarks"));
    }

    @Test
    public void reportsTheOrder() throws Exception {
        logIn(RAVI, true);
        OrderDetailsV2 details = openOrder("Pickup", "1001");
        Dialog dialog = reasonDialog(details, R.id.report);
        dialog.findViewById(R.id.option1).performClick();
        ((EditText) dialog.findViewById(R.id.dg_remarks)).setText("stuck in traffic");
        dialog.findViewById(R.id.doneButton).performClick();

        waitForSnackbar(details, "Order reported successfully!!!");
        assertTrue(server.order("1001").get("is_reported").getAsBoolean());
        // The reported reason is option1's text followed by a space and the typed remarks.
        assertEquals("Running late stuck in traffic", server.order("1001").get("reported_reason").getAsString());
        assertTrue(stored("1001").is_reported());
    }

    @Test
    public void callsAndDirectionsStartTheirApps() throws Exception {
        logIn(RAVI, true);
        // Registers a maps activity for http VIEW intents so the directions intent has an app to
        // resolve to.
        installApp(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), Intent.ACTION_VIEW, "http");
        OrderDetailsV2 details = openOrder("Pickup", "1001");
        details.findViewById(R.id.pickupCall).performClick();
        // Calls start only after the confirmation dialog is answered yes. The pickup and delivery
        // buttons dial different numbers.
        clickYes();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9123400001", call.getDataString());

        details.findViewById(R.id.deliveryCall).performClick();
        clickYes();
        assertEquals("tel:9988000001", shadowOf(details).getNextStartedActivity().getDataString());

        details.findViewById(R.id.pickupDirection).performClick();
        Intent directions = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions go to the pickup point's coordinates in a daddr query.
        assertEquals("http://maps.google.com/maps?daddr=12.9756,77.605", directions.getDataString());
    }

    @Test
    public void aCodUpdatePushReachesTheOpenScreensAndTheDatabase() throws Exception {
        logIn(RAVI, true);
        OrderDetailsV2 details = openOrder("Delivery", "1006");
        UpdateOrder update = openUpdateOrder(details);

        // The push carries the order id and the new COD as JSON strings.
        push("cod_update", "COD of order 1006 is now 1100", "{\"delivery_id\":\"1006\",\"new_cod\":\"1100\"}");

        // After the push, the details screen shows the bare "1100.0", without the "RS." prefix
        // seen when the screen opens. UpdateOrder's label and the stored order update too.
        waitFor(() -> "1100.0".equals(text(details, R.id.codAmount)));
        assertEquals("Amount to be collected 1100.0", text(update, R.id.mLabelCodAmount));
        assertEquals(1100.0, stored("1006").getCod_amount(), 0);
    }
}
