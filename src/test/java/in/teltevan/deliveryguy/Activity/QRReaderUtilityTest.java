/*
 * Tests the parcel scanner: each label is a generated QR code bitmap of an order id, shown to the
 * scanner view, and the scanned orders must be picked up in one go when Done is pressed.
 */
package in.teltevan.deliveryguy.Activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.annotation.Config;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "w400dp-h2000dp")
public class QRReaderUtilityTest extends AppTest {

    /**
     * A parcel's label: its order id as a QR code.
     */
    static Bitmap label(String orderId) throws Exception {
        // Encodes the id as a 200x200 QR matrix, then copies each module into the bitmap as a
        // black or white pixel.
        BitMatrix code = new QRCodeWriter().encode(orderId, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap label = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                label.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return label;
    }

    @Test
    public void scannedParcelsArePickedUp() throws Exception {
        logIn(RAVI, true);
        OrderListActivity list = OrderListActivityTest.openOrderList();
        waitFor(() -> OrderListActivityTest.shown(list, "Pickup").contains("1012"));
        shadowOf(list).clickMenuItem(R.id.action_scan_parcels);
        QRReaderUtility scanner = openNext(list, QRReaderUtility.class);

        // 1001 is shown twice but counted once, so the counter reads 2.
        for (String parcel : new String[]{"1001", "1001", "1012"}) {
            showToCamera(scanner.findViewById(R.id.qrdecoderview), label(parcel));
        }
        assertEquals("2", ((TextView) scanner.findViewById(R.id.mCount)).getText().toString());
        scanner.findViewById(R.id.mDone).performClick();
        returnResult(scanner, list);

        waitFor(() -> OrderListActivityTest.shown(list, "Delivery").containsAll(Arrays.asList("1001", "1012")));
        // Scanned pickups move to the same statuses as manual ones: 1001 becomes OUTFORDELIVERY
        // and 1012 becomes INTRANSIT.
        assertEquals("OUTFORDELIVERY", server.order("1001").get("status").getAsString());
        assertEquals("INTRANSIT", server.order("1012").get("status").getAsString());
    }
}
