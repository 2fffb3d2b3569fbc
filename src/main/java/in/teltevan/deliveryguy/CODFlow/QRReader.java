/*
 * Scans a QR code with the camera view, reads a courier name, amount and transaction id from the
 * JSON it holds, and shows an accept/decline dialog built from them. The chosen answer goes to the
 * server as a PUT while a non-cancelable progress dialog covers the screen. The server's reply
 * alone decides which result code the activity finishes with. tran_id is the state shared between
 * parsing and the dialog buttons, so showConfirmationDialog must run before either button can send
 * anything. The camera preview runs only between onResume and onPause.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.StringResponse.StringResponse;
import in.teltevan.deliveryguy.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a QR code holding a COD transfer, asks the user to accept or decline it, reports the
 * choice to the server and finishes with RESULT_OK on success or COD_TRANSACTION_FAILED on any
 * failure.
 */
public class QRReader extends BaseActivity implements QRCodeReaderView.OnQRCodeReadListener{
    private QRCodeReaderView mydecoderview;
    private ProgressDialog pDialog;
    /**
     * Set by showConfirmationDialog and read later by the button listeners, so it holds the id
     * from the most recent code that contained a tran_id key.
     */
    String tran_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrreader);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Collect from DG");
        }
        parentLayout = findViewById(R.id.root_view);
        setSupportActionBar(toolbar);
        // Not cancelable, so the user cannot dismiss it by tapping outside or pressing back while
        // the verify request is in flight; only hideDialog, onStop or onDestroy remove it.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        mydecoderview = findViewById(R.id.qrdecoderview);
        // Registers this activity so onQRCodeRead receives each decoded text.
        mydecoderview.setOnQRCodeReadListener(this);
        mydecoderview.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A result for request code 0 that carries a SCAN_RESULT extra is treated like a live
        // camera read and goes through the same confirmation dialog; other codes and non-OK
        // results are ignored.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String contents = intent.getStringExtra("SCAN_RESULT");
            intent.getStringExtra("SCAN_RESULT_FORMAT");
            showConfirmationDialog(contents);
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // The view is hidden after the dialog is built, taking the scanner off screen while the
        // user decides; only onCreate sets it visible, so scanning again needs a new launch of
        // this screen.
        showConfirmationDialog(text);
        mydecoderview.setVisibility(View.GONE);

    }

    @Override
    public void cameraNotFound() {

    }

    @Override
    public void QRCodeNotFoundOnCamImage() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preview starts on every resume and stops in onPause, so the camera is used only while
        // the activity is in the foreground.
        mydecoderview.getCameraManager().startPreview();

    }

    @Override
    protected void onPause() {
        super.onPause();
        mydecoderview.getCameraManager().stopPreview();
    }

    void showConfirmationDialog(String data) {
        String dg_name = null;
        String cod_amount = null;
        // the scanned QR code carries the transfer details as JSON
        try {
            // Each get throws JSONException for a missing key, so parsing stops at the first
            // absent field: with only dg_name present, dg_name is set, cod_amount stays null and
            // tran_id is not touched. Text that is not JSON skips all three.
            JSONObject body = new JSONObject(data);
            dg_name = String.valueOf(body.get("dg_name"));
            cod_amount = String.valueOf(body.get("cod_amount"));
            tran_id = String.valueOf(body.get("tran_id"));
        } catch (JSONException e) {

        }
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.cod_transfer_confirmation);

        TextView mAmount = dialog.findViewById(R.id.mAmount);
        TextView mDGName = dialog.findViewById(R.id.mDGName);

        TextView mAccept = dialog.findViewById(R.id.mAccept);
        TextView mDecline = dialog.findViewById(R.id.mDecline);

        // Labels are filled only for fields that parsed; otherwise they keep the layout's text.
        // Example: cod_amount 500 shows "RS 500".
        if (cod_amount != null) {
            mAmount.setText("RS " + cod_amount);
        }
        if (dg_name != null) {
            mDGName.setText(dg_name + " has initiated");
        }
        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before sending; without it only a toast appears and the
                // dialog stays open so the user can retry. Both buttons share this flow and differ
                // only in the is_accepted flag.
                if (isConnectedToInternet()) {
                    verifyTransaction(tran_id, true);
                    dialog.cancel();
                } else {
                    showToastMessageForNoInternet();
                }
            }
        });
        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnectedToInternet()) {
                    verifyTransaction(tran_id, false);
                    dialog.cancel();
                } else {
                    showToastMessageForNoInternet();
                }
            }
        });

        dialog.show();
    }

    void verifyTransaction(String tran_id, boolean is_accepted) {
        pDialog.setMessage("Verifying transaction ...");
        showDialog();
        JSONObject body = new JSONObject();
        try {
            // A null id is left out of the body rather than sent as null, so in that case the
            // server receives only is_accepted.
            if (tran_id != null) {
                body.put("transaction_id", tran_id);
            }
            body.put("is_accepted", is_accepted);
        } catch (JSONException e) {
        }

        // Every branch of the callback finishes the activity, so this screen handles one
        // transaction per launch.
        String url = getString(R.string.BASE_URL) + "/api/v3/cod/verify_transfer_to_tl/";
        DataManager.getInstance(this).jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                hideDialog();
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // The reply is mapped to StringResponse, and only its success flag leads to
                // RESULT_OK, which the caller reads through onActivityResult.
                StringResponse object = gson.fromJson(response.toString(), StringResponse.class);
                if (object.isSuccess()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Reuses the error callback to hide the progress dialog and set
                    // COD_TRANSACTION_FAILED; the explicit calls after it repeat the same steps.
                    onError(object.getError().getMessage());
                    setResult(COD_TRANSACTION_FAILED);
                    finish();
                }
            }

            @Override
            public void onError(String error) {
                hideDialog();
                setResult(COD_TRANSACTION_FAILED);
                finish();
            }
        });
    }

    @Override
    public void showDialog() {
        // Guarded by isShowing so repeated calls neither show the dialog twice nor dismiss one
        // that is not visible.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here keeps the progress dialog from staying up after the activity leaves the
        // screen; onDestroy repeats the check in case it is still showing then.
        if (pDialog.isShowing()) {
            pDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pDialog.isShowing()) {
            pDialog.cancel();
        }
    }
}
