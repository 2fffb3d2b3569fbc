/*
 * Drives the app's COD screens end to end against the seeded backend: balances and buttons by
 * role, paged history, a transfer shown as a QR code and closed by a push, the team lead scanning
 * such codes, ticked rows that survive recycling, and a bank deposit with a photo upload. Each
 * flow logs in, opens CODActivity, walks the chain of screens with openNext, and then hands each
 * finished screen's result back down that chain in reverse order. The screens are built
 * separately, so no result reaches the caller unless it is handed back.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fi.iki.elonen.NanoHTTPD;

import in.teltevan.deliveryguy.Activity.OrderListActivity;
import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CODActivityTest extends AppTest {

    /**
     * Kept from the latest transferToTeamLead call, so the push test can hand their results back;
     * each call overwrites them.
     */
    private SelectOrder select;
    private SelectTL selectTL;

    private CODActivity openCod(String username) throws Exception {
        // Logs in as a checked-in user, so the COD screen opens straight away.
        logIn(username, true);
        CODActivity cod = Robolectric.buildActivity(CODActivity.class).setup().get();
        // A visible balance is the sign the screen's first backend answer has arrived.
        waitFor(() -> cod.mBalance.isShown());
        return cod;
    }

    /**
     * Ticks the rows of these collected orders and presses Next.
     */
    private static void selectOrders(SelectOrder select, String... ids) {
        RecyclerView rows = select.findViewById(R.id.order_list);
        // Waits for the first rows to load; an id whose row is not attached makes row return null,
        // and the click then throws.
        waitFor(() -> rows.getChildCount() > 0);
        for (String id : ids) {
            row(rows, id).performClick();
        }
        // The first tick starts the adapter's static action mode, and Next is pressed through that
        // mode's menu.
        OrderAdapter.mActionMode.getMenu().performIdentifierAction(R.id.action_next, 0);
    }

    /**
     * The delivery guy's phone: a transfer of these orders to the team lead, up to the QR code.
     */
    private QRGen transferToTeamLead(CODActivity cod, String... ids) {
        cod.mTransferToTL.performClick();
        select = openNext(cod, SelectOrder.class);
        selectOrders(select, ids);
        selectTL = openNext(select, SelectTL.class);
        // Waits until the spinner holds two entries, then picks the second, which is the team
        // lead.
        waitFor(() -> selectTL.mSpinner.getCount() == 2);
        selectTL.mSpinner.setSelection(1);
        // Lets the selection listener run before Next is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(selectTL).clickMenuItem(R.id.action_next);
        QRGen qrGen = openNext(selectTL, QRGen.class);
        // The image view becomes visible once the code has been drawn into it.
        waitFor(() -> qrGen.imageView.isShown());
        return qrGen;
    }

    private static Bitmap qrCode(QRGen qrGen) {
        return ((BitmapDrawable) qrGen.imageView.getDrawable()).getBitmap();
    }

    private static JsonObject read(Bitmap code) throws Exception {
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
        // ZXing throws NotFoundException if the bitmap holds no readable code; the text is JSON.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void showsTheBalanceAndTheButtonsOfTheRole() throws Exception {
        logIn(RAVI, true);
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_cod);
        CODActivity cod = openStarted(list, CODActivity.class);
        waitFor(() -> cod.mBalance.isShown());
        // The seed gives this delivery guy a balance of 750 with 120 in deductions; the screen
        // shows the double's own string form.
        assertEquals("750.0", cod.mBalance.getText().toString());
        assertEquals("120.0", cod.mDeductionAmount.getText().toString());
        assertTrue(cod.mTransferToTL.isShown() && !cod.mCollectFromDG.isShown());

        // A second login overwrites the stored session; the team lead's screen shows Collect and
        // hides Transfer.
        CODActivity lead = openCod(ANIL);
        assertEquals("700.0", lead.mBalance.getText().toString());
        assertTrue(lead.mCollectFromDG.isShown() && !lead.mTransferToTL.isShown());

        // A user who owes nothing gets a snackbar instead of the order list.
        CODActivity nothingOwed = openCod(SURESH);
        nothingOwed.mTransferToTL.performClick();
        waitForSnackbar(nothingOwed, "No COD amount to transfer");
    }

    private static <T extends Fragment> T tab(TransactionHistoryActivity history, Class<T> type) {
        // Returns the first fragment of that type; the activity's tabs are read from its fragment
        // manager.
        for (Fragment fragment : history.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No tab " + type.getSimpleName());
    }

    @Test
    public void historyShowsCollectionsAndTransactionsPageByPage() throws Exception {
        CODActivity cod = openCod(RAVI);
        cod.mTransaction.performClick();
        TransactionHistoryActivity history = openStarted(cod, TransactionHistoryActivity.class);
        CollectionFragment collections = tab(history, CollectionFragment.class);
        // Two collections, and a first page of ten transactions.
        waitFor(() -> collections.mAdapter.getItemCount() == 2);
        TransactionHistoryFragment transactions = tab(history, TransactionHistoryFragment.class);
        waitFor(() -> transactions.mAdapter.getItemCount() == 10);
        RecyclerView rows = transactions.getView().findViewById(R.id.order_list);
        // With the server down, scrolling to the last row starts a page load that fails; the wait
        // holds until loading is cleared.
        server.stop();
        rows.scrollToPosition(9);
        waitFor(() -> !transactions.loading);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        // Scrolling away and back starts the load again, now with the server up; the second page
        // adds two rows, for 12 in all.
        rows.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        rows.scrollToPosition(9);
        waitFor(() -> transactions.mAdapter.getItemCount() == 12);

        CODActivity lead = openCod(ANIL);
        lead.mTransaction.performClick();
        CollectionFragment received = tab(openStarted(lead, TransactionHistoryActivity.class), CollectionFragment.class);
        RecyclerView transfers = received.getView().findViewById(R.id.order_list);
        waitFor(() -> transfers.getChildCount() == 2);
        // The lead's first row names the delivery guy who made the transfer.
        assertEquals("Suresh Babu", ((TextView) transfers.getChildAt(0).findViewById(R.id.mTransactionType)).getText());
    }

    @Test
    public void aTransferToTheTeamLeadClosesOnHisPush() throws Exception {
        CODActivity cod = openCod(RAVI);
        // Orders 901 and 902 together make the 750 balance, and the QR code carries that amount
        // with the transaction id.
        QRGen qrGen = transferToTeamLead(cod, "901", "902");
        JsonObject code = read(qrCode(qrGen));
        assertEquals("Ravi Kumar", code.get("dg_name").getAsString());
        assertEquals(750.0, code.get("cod_amount").getAsDouble(), 0);
        String transaction = code.get("tran_id").getAsString();

        logInOnServer(ANIL);
        // The lead accepts from his own phone through the API, and the push then tells this phone.
        api(ANIL, "PUT", "/api/v3/cod/verify_transfer_to_tl/", "{\"transaction_id\":\"" + transaction + "\",\"is_accepted\":true}");
        push("cod_transfer_to_tl", "Your transfer was accepted", "{\"is_transaction_successful\":true}");
        // QRGen closes itself when the push reports success.
        waitFor(qrGen::isFinishing);

        returnResult(qrGen, selectTL);
        returnResult(selectTL, select);
        returnResult(select, cod);
        waitForSnackbar(cod, "Transaction completed successfully");
        // The balance drops from 750 to 0.0 once the result reaches CODActivity.
        waitFor(() -> "0.0".equals(cod.mBalance.getText().toString()));
    }

    @Test
    public void theTeamLeadCollectsByScanningTheQrCode() throws Exception {
        // Two transfers are started: one for 901 alone, to be declined, and one for 901 and 902,
        // to be accepted.
        QRGen declined = transferToTeamLead(openCod(RAVI), "901");
        Bitmap declinedCode = qrCode(declined);
        Bitmap acceptedCode = qrCode(transferToTeamLead(openCod(RAVI), "901", "902"));

        CODActivity lead = openCod(ANIL);
        lead.mCollectFromDG.performClick();
        DGSummary summary = openNext(lead, DGSummary.class);
        RecyclerView guys = summary.findViewById(R.id.dg_list);
        waitFor(() -> guys.getChildCount() == 1);
        assertEquals("Ravi Kumar", ((TextView) guys.getChildAt(0).findViewById(R.id.mName)).getText());
        // The summary lists the delivery guy once, with his whole balance of 750.
        assertEquals("750.0rs", ((TextView) guys.getChildAt(0).findViewById(R.id.mAmount)).getText());

        summary.findViewById(R.id.mScan).performClick();
        QRReader reader = openNext(summary, QRReader.class);
        showToCamera(reader.findViewById(R.id.qrdecoderview), declinedCode);
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals("Ravi Kumar has initiated", ((TextView) confirmation.findViewById(R.id.mDGName)).getText());
        // The declined code carries only order 901, so it shows 500.
        assertEquals("RS 500", ((TextView) confirmation.findViewById(R.id.mAmount)).getText());
        confirmation.findViewById(R.id.mDecline).performClick();
        waitFor(reader::isFinishing);
        // Declining leaves the delivery guy's balance on the server at 750.
        assertEquals(750.0, server.user(RAVI).get("cod_balance").getAsDouble(), 0);

        summary.findViewById(R.id.mScan).performClick();
        reader = openNext(summary, QRReader.class);
        showToCamera(reader.findViewById(R.id.qrdecoderview), acceptedCode);
        ShadowDialog.getLatestDialog().findViewById(R.id.mAccept).performClick();
        waitFor(reader::isFinishing);
        returnResult(reader, summary);
        returnResult(summary, lead);
        // Accepting the 750 code adds it to the lead's 700, giving 1450, and clears the delivery
        // guy's balance.
        waitFor(() -> "1450.0".equals(lead.mBalance.getText().toString()));
        assertEquals(0.0, server.user(RAVI).get("cod_balance").getAsDouble(), 0);
    }

    private static View row(RecyclerView rows, String id) {
        // Searches only the rows currently attached to the RecyclerView; null when the order's row
        // is scrolled off or not yet bound.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (id.equals(((TextView) rows.getChildAt(i).findViewById(R.id.mId)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w400dp-h320dp")
    public void aTickedOrderStaysTickedWhenItsRowComesBack() throws Exception {
        CODActivity cod = openCod(RAVI);
        for (String id : new String[]{"1001", "1011", "1005", "1003", "1003"}) {
            api(RAVI, "PUT", "/api/v3/order/" + id + "/picked_up/", "{}");
        }
        // After these calls the list holds eight orders, too many for the short screen.
        for (String id : new String[]{"1001", "1011", "1005", "1003", "1006", "1007"}) {
            api(RAVI, "PUT", "/api/v3/order/" + id + "/delivered/", "{\"cod_collected_amount\":\"100\"}");
        }
        cod.mBankDeposit.performClick();
        RecyclerView rows = openNext(cod, SelectOrder.class).findViewById(R.id.order_list);
        waitFor(() -> row(rows, "901") != null && rows.getAdapter().getItemCount() == 8);
        row(rows, "901").performClick();

        // Eight steps of 200 px down and eight back up return to the top, so row 901 is bound
        // again and its checkbox must show the tick.
        for (int i = 0; i < 16; i++) {
            rows.scrollBy(0, i < 8 ? 200 : -200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((CheckBox) row(rows, "901").findViewById(R.id.mCheckbox)).isChecked());
    }

    @Test
    public void aBankDepositNeedsItsReceiptAndSlip() throws Exception {
        CODActivity cod = openCod(RAVI);
        installCamera();
        cod.mBankDeposit.performClick();
        SelectOrder select = openNext(cod, SelectOrder.class);
        selectOrders(select, "901");
        BankDeposit deposit = openNext(select, BankDeposit.class);

        // With neither a receipt number nor a picture, the receipt number is asked for first.
        shadowOf(deposit).clickMenuItem(R.id.action_done);
        waitForSnackbar(deposit, "please enter receipt number");
        ((EditText) deposit.findViewById(R.id.mSlip)).setText("RCPT-4411");
        shadowOf(deposit).clickMenuItem(R.id.action_done);
        waitForSnackbar(deposit, "please upload the receipt");

        deposit.findViewById(R.id.mSlipImage).performClick();
        takePicture(deposit);
        // The name is read before the retake, so the key checked below belongs to the first photo.
        String slip = "11/" + deposit.mCurrentFileName;
        // A retake, a second later, that the camera cancels keeps the photo taken
        Thread.sleep(1000);
        deposit.findViewById(R.id.mSlipImage).performClick();
        shadowOf(deposit).receiveResult(capture(deposit), Activity.RESULT_CANCELED, null);
        shadowOf(deposit).clickMenuItem(R.id.action_done);
        // The upload runs only once TransferService is run.
        runTransferService();
        waitFor(deposit::isFinishing);

        // The slip must be stored in the deposit bucket under that key.
        assertTrue(server.object(deposit.getString(R.string.BUCKET_NAME_FOR_BANK_DEPOSIT), slip) != null);
        returnResult(deposit, select);
        returnResult(select, cod);
        // Depositing order 901, worth 500, leaves 250 of the 750.
        waitFor(() -> "250.0".equals(cod.mBalance.getText().toString()));
    }
}
