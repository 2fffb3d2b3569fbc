/*
 * Requests a transaction id for a cash-on-delivery transfer to a TL and shows it as a QR code for
 * the TL to scan. onCreate reads the amount, the order ids and the TL id and name from the
 * launching intent, registers TransferToTLReceiver and calls getTransactionId. On a successful
 * reply, generateQRCode encodes a JSON object holding the stored DG name, the amount and the
 * transaction id through encodeAsBitmap, then reveals the image and the labels. The transfer
 * outcome arrives through handleTransferToTLNotification, which sets the result and closes the
 * screen; onDestroy releases the receiver.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.StringResponse.StringResponse;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRGen extends BaseActivity {
    static final String TAG = QRGen.class.getSimpleName();

    /**
     * Opaque ARGB colours for the set and unset QR modules.
     */
    static final int WHITE = 0xFFFFFFFF;
    static final int BLACK = 0xFF000000;
    /**
     * Size in dp; encodeAsBitmap scales it to pixels.
     */
    static final int WIDTH = 300;
    static final int HEIGHT = 300;
    ImageView imageView;
    TextView mName, mAmount, mLabel;
    double total_cod_amount;
    ArrayList<String> order_ids;
    ContentLoadingProgressBar mLoading;
    String tl_id, tl_name;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrgen);

        Toolbar toolbar = findViewById(R.id.toolbar);
        parentLayout = findViewById(R.id.root_view);

        mName = findViewById(R.id.mName);
        mAmount = findViewById(R.id.mAmount);
        mLabel = findViewById(R.id.mLabel);
        mName.setVisibility(View.GONE);
        mAmount.setVisibility(View.GONE);
        mLabel.setVisibility(View.GONE);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Transfer to TL");
        }
        imageView = findViewById(R.id.imageView);
        mLoading = findViewById(R.id.mLoading);
        Intent intent = getIntent();
        // The amount defaults to 0 when the extra is absent; order_ids, tl_id and tl_name are null
        // in that case.
        total_cod_amount = intent.getDoubleExtra("total_cod_amount", 0);
        order_ids = intent.getStringArrayListExtra("order_ids");

        tl_id = intent.getStringExtra("tl_id");
        tl_name = intent.getStringExtra("tl_name");
        // Registered once here and unregistered in onDestroy.
        registerReceiver(TransferToTLReceiver, new IntentFilter("Transfer_To_TL"));
        getTransactionId();
    }

    /**
     * Hides the image and shows the spinner until the reply arrives; the body always carries
     * cod_amount, and it carries dg_tl_id and delivery_ids only when those extras were given.
     */
    void getTransactionId() {
        imageView.setVisibility(View.GONE);
        mLoading.setVisibility(View.VISIBLE);
        JSONObject body = new JSONObject();
        try {
            if (tl_id != null)
                body.put("dg_tl_id", tl_id);
            body.put("cod_amount", total_cod_amount);
            if (order_ids != null)
                body.put("delivery_ids", new JSONArray(order_ids));
        } catch (JSONException e) {

        }
        String url = getString(R.string.BASE_URL) + "/api/v3/cod/qr_code/";
        DataManager.getInstance(this).jsonObjectRequest(Request.Method.POST, url, body,
                new DataManager.VolleyJsonCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        mLoading.setVisibility(View.GONE);
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        StringResponse object = gson.fromJson(response.toString(), StringResponse.class);
                        if (object.isSuccess()) {
                            mLoading.setVisibility(View.GONE);
                            // The payload data is the transaction id string, which goes into the
                            // QR JSON as tran_id.
                            String transaction_id = object.getPayload().getData();
                            JSONObject qr_data = new JSONObject();
                            try {
                                // dg_name is read from the strings stored by DataManager, not from
                                // the intent.
                                qr_data.put("dg_name", DataManager.getInstance(getApplicationContext()).readString("dg_name"));
                                qr_data.put("cod_amount", total_cod_amount);
                                qr_data.put("tran_id", transaction_id);
                            } catch (JSONException e) {
                            }
                            Log.d(TAG, qr_data.toString());
                            generateQRCode(qr_data.toString());

                        } else {
                            mLoading.setVisibility(View.GONE);
                            // An unsuccessful reply goes to onError, which only hides the spinner,
                            // so the image stays hidden and no QR code is shown.
                            onError(object.getError().getMessage());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        mLoading.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * The image and the labels become visible only when encoding returns without a
     * WriterException; mAmount then reads, for example, Transaction Amount-350.5.
     */
    void generateQRCode(String msg) {
        Bitmap bitmap;
        try {
            bitmap = encodeAsBitmap(msg);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(bitmap);
            mLabel.setVisibility(View.VISIBLE);
            mName.setVisibility(View.VISIBLE);
            mName.setText("Transfer to " + tl_name);
            mAmount.setVisibility(View.VISIBLE);
            mAmount.setText("Transaction Amount-" + total_cod_amount);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    Bitmap encodeAsBitmap(String contents) throws WriterException {
        BitMatrix result;
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to px with rounding; at density 2.0, 300 * 2.0 + 0.5 = 600.5, which
        // truncates to 600.
        int width = (int) (WIDTH * density + 0.5f);
        int height = (int) (HEIGHT * density + 0.5f);
        try {
            // An IllegalArgumentException makes this return null, and generateQRCode then sets
            // that null as the image.
            result = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, height, width, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        // Fills row by row: module (x, y) goes to index y * w + x, black when set and white
        // otherwise, and setPixels uses w as the stride.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no options items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    void onDonePressed() {
        showSnackMessage(parentLayout, "hold your horses", SUCCESS);
    }

    @Override
    public void handleTransferToTLNotification(boolean status) {
        if (status) {
            setResult(RESULT_OK);
        } else {
            setResult(COD_TRANSACTION_FAILED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(TransferToTLReceiver);
    }
}
