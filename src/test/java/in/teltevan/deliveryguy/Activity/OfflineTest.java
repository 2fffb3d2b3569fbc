/*
 * Robolectric tests of the offline queue. Status changes and reports made without a network are
 * stored on the phone, then sent in the order they were made once a connectivity broadcast
 * arrives. A send that fails stays queued, and image uploads that fail stay recorded, and both are
 * retried on the next return. networkReturns triggers each replay.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import backend.DeliveryServer;
import fi.iki.elonen.NanoHTTPD;
import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;
import in.teltevan.deliveryguy.Services.BroadcastReceiverService;

import java.io.File;

import static in.teltevan.deliveryguy.Activity.OrderDetailsV2Test.deliverWithCod;
import static in.teltevan.deliveryguy.Activity.OrderDetailsV2Test.imagePrefix;
import static in.teltevan.deliveryguy.Activity.OrderDetailsV2Test.openOrder;
import static in.teltevan.deliveryguy.Activity.OrderDetailsV2Test.pickUpWithProof;
import static in.teltevan.deliveryguy.Activity.OrderDetailsV2Test.reasonDialog;
import static in.teltevan.deliveryguy.Activity.OrderDetailsV2Test.skipProof;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Updates made without a network are kept on the phone and sent when it returns.
 */
@Config(qualifiers = "w400dp-h2000dp")
public class OfflineTest extends AppTest {

    /**
     * Creating BroadcastReceiverService registers the connectivity receiver. Going online before
     * the broadcast lets the receiver see a connection, and idling the main looper runs it before
     * returning.
     */
    static void networkReturns() {
        Robolectric.buildService(BroadcastReceiverService.class).create();
        setOnline(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updatesMadeOfflineAreReplayedInOrderWhenTheNetworkReturns() throws Exception {
        logIn(RAVI, true);
        OrderListActivity list = OrderListActivityTest.openOrderList();
        waitFor(() -> OrderListActivityTest.shown(list, "Pickup").contains("1001"));
        // Goes offline only after the list has loaded, so the orders are there to open.
        setOnline(false);

        OrderDetailsV2 details = openOrder(list, "Pickup", "1001");
        details.findViewById(R.id.picked_Up).performClick();
        skipProof(details);
        // The phone updates its stored copy at once, even though nothing was sent.
        assertEquals("OUTFORDELIVERY", stored("1001").getStatus());
        deliverWithCod(details, "450");
        assertEquals("DELIVERED", stored("1001").getStatus());
        Dialog report = reasonDialog(openOrder(list, "Pickup", "1003"), R.id.report);
        report.findViewById(R.id.option2).performClick();
        report.findViewById(R.id.doneButton).performClick();
        assertTrue(stored("1003").is_reported());
        OrderDetailsV2 noDeliveryGuy = openOrder(list, "Pickup", "1012");
        noDeliveryGuy.findViewById(R.id.picked_Up).performClick();
        skipProof(noDeliveryGuy);
        // 1012 goes to INTRANSIT, not OUTFORDELIVERY, after the same pickup steps.
        assertEquals("INTRANSIT", stored("1012").getStatus());
        // Four entries: the pickup and delivery of 1001, the report of 1003 and the pickup of
        // 1012.
        assertEquals(4, dm().getAllOfflineOrders().size());
        // The server is unchanged until the network returns.
        assertEquals("QUEUED", server.order("1001").get("status").getAsString());

        networkReturns();
        ProgressDialog updating = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Updating orders ...", shadowOf(updating).getMessage().toString());
        // Waits until every entry is sent and the progress dialog is gone.
        waitFor(() -> dm().getAllOfflineOrders().isEmpty() && !updating.isShowing());
        JsonArray history = server.order("1001").getAsJsonArray("history");
        assertEquals("DELIVERED", server.order("1001").get("status").getAsString());
        // The history order shows the two updates to 1001 were sent in the order they were made.
        assertEquals("picked_up", history.get(0).getAsJsonObject().get("action").getAsString());
        assertEquals("delivered", history.get(1).getAsJsonObject().get("action").getAsString());
        assertTrue(server.order("1003").get("is_reported").getAsBoolean());
        assertEquals("INTRANSIT", server.order("1012").get("status").getAsString());
        waitFor(() -> OrderListActivityTest.shown(list, "Completed").contains("1001"));
    }

    @Test
    public void anUpdateThatFailsToSendIsKeptForTheNextReturn() throws Exception {
        logIn(RAVI, true);
        OrderListActivity list = OrderListActivityTest.openOrderList();
        OrderDetailsV2 details = openOrder(list, "Pickup", "1001");
        setOnline(false);
        details.findViewById(R.id.picked_Up).performClick();
        skipProof(details);
        // Stopping the server makes the replay fail after connectivity returns.
        server.stop();

        networkReturns();
        ProgressDialog updating = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !updating.isShowing());
        // The failed entry is kept rather than dropped.
        assertEquals(1, dm().getAllOfflineOrders().size());

        // The restarted server accepts the same entry on the next return.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        networkReturns();
        waitFor(() -> dm().getAllOfflineOrders().isEmpty());
        assertEquals("OUTFORDELIVERY", server.order("1001").get("status").getAsString());
    }

    @Test
    public void aFailedUploadIsRetriedFromItsFolderUnderItsKey() throws Exception {
        logIn(RAVI, true);
        installCamera();
        OrderDetailsV2 details = openOrder("Pickup", "1002");
        pickUpWithProof(details);
        waitFor(() -> "INTRANSIT".equals(stored("1002").getStatus()));

        server.stop();
        runTransferService();
        // Two images are recorded for retry after the upload with the server down.
        waitFor(() -> dm().getAllOfflineImages().size() == 2);
        // An array, so the anonymous receiver can change the count from inside.
        int[] failed = {0};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Counts only broadcasts that carry failed=true.
                failed[0] += intent.getBooleanExtra("failed", false) ? 1 : 0;
            }
        }, new IntentFilter("Download_Complete"));
        networkReturns();
        runTransferService();
        waitFor(() -> failed[0] == 2);
        // Both failed uploads are still recorded.
        assertEquals(2, dm().getAllOfflineImages().size());

        // A new server built with the same port and seed data serves the final retry.
        server = new DeliveryServer(DeliveryServer.PORT, DeliveryServer.SEED);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        networkReturns();
        runTransferService();
        // Each underscore in the file prefix becomes a folder separator in the bucket key.
        String key = imagePrefix("1002").replace('_', '/') + "picture0.png";
        waitFor(() -> server.object(details.getString(R.string.BUCKET_NAME), key) != null
                && dm().getAllOfflineImages().isEmpty());
        // The local picture is deleted once it is uploaded.
        assertFalse(new File(details.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                imagePrefix("1002") + "picture0.png").exists());
    }
}
