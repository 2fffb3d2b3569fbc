/*
 * Records a bank deposit of cash-on-delivery money for a set of orders. The amount and order ids
 * arrive as intent extras, the user types the receipt number and photographs the slip, and Done
 * checks connectivity, receipt and photo in that order. The photo is uploaded to S3 under
 * dg_id/filename, and only after the upload completes are the amount, receipt, ids and that key
 * posted to the server. The caller gets RESULT_OK or COD_TRANSACTION_FAILED. createImageFile must
 * set the photo path before the camera starts, and onActivityResult fixes which file is uploaded.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.Activity.Util;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.StringResponse.StringResponse;
import in.teltevan.deliveryguy.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankDeposit extends BaseActivity {

    private static final String TAG = "BankDeposit";
    ImageView mSlipImage;
    EditText mSlip;
    /**
     * Set only by a successful capture and cleared by the cancel icon; Done refuses to upload
     * while it is false.
     */
    boolean imageTaken;
    /**
     * Amount from the intent, 0.0 if absent; it is also sent to the server and used in the photo
     * file name.
     */
    double total_cod_amount;
    /**
     * Rewritten by createImageFile each time the camera is launched, even when the capture is
     * later cancelled.
     */
    String mCurrentPhotoPath,mCurrentFileName;
    /**
     * Name of the photo that last came back from the camera, which is the one uploaded.
     */
    String mTakenFileName;
    /**
     * Sent to the server as delivery_ids.
     */
    ArrayList<String> order_ids;
    private ProgressDialog pDialog;
    /**
     * Prefixes both the S3 object key and the bank_deposit_proof path sent to the server, so the
     * two match.
     */
    String  dg_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_deposit);
        // toolbar, parentLayout and txtInternetStatus are not declared in this class and come from
        // BaseActivity.
        toolbar = findViewById(R.id.toolbar);
        imageTaken = false;

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Bank Deposit");
        }

        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it during an upload or request.
        pDialog.setCancelable(false);

        parentLayout = findViewById(R.id.root_view);

        dg_id = DataManager.getInstance(getApplicationContext()).readString("dg_id");

        txtInternetStatus = findViewById(R.id.time);
        txtInternetStatus.setVisibility(View.GONE);

        Intent intent = getIntent();
        total_cod_amount = intent.getDoubleExtra("total_cod_amount", 0.0);
        order_ids = intent.getStringArrayListExtra("order_ids");

        TextView mAmount = findViewById(R.id.mAmount);
        mSlip = findViewById(R.id.mSlip);
        // The Next key hides the keyboard and consumes the event; other actions return false and
        // get default handling.
        mSlip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {

                    // hide keyboard
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    handled = true;
                }
                return handled;
            }
        });

        mSlipImage = findViewById(R.id.mSlipImage);
        ImageView mCancelImage = findViewById(R.id.mCancelImage);
        // Restores the placeholder and clears imageTaken. mTakenFileName is left as it is, but
        // Done will not upload until a new photo is taken.
        mCancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageTaken){
                    mSlipImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.placeholder));
                    imageTaken = false;
                }
            }
        });

        mSlipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera is launched only when some app can handle the capture intent. The
                // photo is written to the file passed in EXTRA_OUTPUT, and
                // CAPTURE_IMAGE_FOR_BANK_DEPOSIT is matched in onActivityResult.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }

                    if (photoFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile));
                        startActivityForResult(takePictureIntent, CAPTURE_IMAGE_FOR_BANK_DEPOSIT);
                    }
                }
            }
        });


        // The amount line is set only for a positive amount; at 0.0 the layout's own text stays.
        if (total_cod_amount > 0.0) {
            mAmount.setText("Amount - " + String.valueOf(total_cod_amount) + "rs");
        }
    }

    /**
     * Only builds the path; the file is written by the camera app. The name is the timestamp, an
     * underscore and the amount, so an amount of 1500.0 gives "<yyyyMMdd_HHmmss>_1500.0.png" in
     * the app's external Pictures folder.
     */
    private File createImageFile() throws IOException {

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timeStamp + "_" + total_cod_amount + ".png";
        File image = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageFileName);
        mCurrentPhotoPath = image.getAbsolutePath();
        mCurrentFileName = image.getName();
        Log.d(TAG,mCurrentPhotoPath+" "+mCurrentFileName);
        return image;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_bank_deposit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        if (id == R.id.action_done) {
            onDonePressed();
        }

        // Both the home and Done items still fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }


    void onDonePressed(){
        // hide keyboard
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // The checks run in order: first internet, then a non-empty receipt number, then a taken
        // photo. Only the first failure is shown.
        if (isConnectedToInternet()) {
            if (mSlip.getText().toString().isEmpty())
                showSnackMessage(parentLayout, "please enter receipt number", FAIL);
            else {
                if (imageTaken)
                    uploadItToS3();
                else
                    showSnackMessage(parentLayout, "please upload the receipt", FAIL);
            }
        } else
            showSnackMessageForNoInternet(parentLayout);

    }

    /**
     * Uploads the last captured photo to the bank-deposit bucket named in resources. On COMPLETED
     * it hides the dialog, deletes the local file and sends the details. On error it only shows a
     * message; the file and imageTaken are kept, so pressing Done again retries the same photo.
     */
    void uploadItToS3(){

        pDialog.setMessage("Uploading image ...");
        showDialog();

        File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), mTakenFileName);
        TransferObserver observer = Util.getTransferUtility(this).upload(getResources().getString(R.string.BUCKET_NAME_FOR_BANK_DEPOSIT), dg_id+"/"+file.getName(), file);

        observer.setTransferListener(new TransferListener() {

            @Override
            public void onStateChanged(int id, TransferState state) {
                // Transfer states other than COMPLETED are ignored.
                if (TransferState.COMPLETED == state) {
                    hideDialog();
                    file.delete();
                    sendDetailToServer();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                showSnackMessage(parentLayout,"uploading failed. please retry",FAIL);
                hideDialog();
            }

        });

    }

    /**
     * Posts the deposit details. The bank_deposit_proof value is built the same way as the S3 key
     * used in the upload, so the server can find the photo. A JSONException while building the
     * body is swallowed and the request is sent with whatever fields were added.
     */
    void sendDetailToServer(){
        pDialog.setMessage("Verifying transaction ...");
        showDialog();

        JSONObject body = new JSONObject();
        try {
            body.put("cod_amount", total_cod_amount);
            body.put("bank_receipt_number", mSlip.getText().toString());
            body.put("delivery_ids", new JSONArray(order_ids));
            body.put("bank_deposit_proof", dg_id+"/"+mTakenFileName);

        } catch (JSONException e) {
        }

        Log.d(TAG,dg_id+"/"+mTakenFileName);

        String url = getString(R.string.BASE_URL) + "/api/v3/cod/bank_deposit_proof/";

        DataManager.getInstance(this).jsonObjectRequest(Request.Method.POST, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                hideDialog();

                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // The response is mapped by Gson onto StringResponse, whose success flag picks the
                // result.
                StringResponse object = gson.fromJson(response.toString(), StringResponse.class);
                if (object.isSuccess()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // This calls the callback's own onError below, which hides the dialog, sets
                    // COD_TRANSACTION_FAILED and finishes the activity.
                    onError(object.getError().getMessage());
                    // COD_TRANSACTION_FAILED tells the caller the deposit failed, whether the
                    // server rejected it or the request errored. RESULT_OK means success.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // imageTaken becomes true only after a successful capture for
        // CAPTURE_IMAGE_FOR_BANK_DEPOSIT. A cancelled capture leaves the previous state, and the
        // previous photo's name.
        if (resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK && requestCode == CAPTURE_IMAGE_FOR_BANK_DEPOSIT) {
                setPic();
                imageTaken = true;
                mTakenFileName = mCurrentFileName;
            }
        }

    }

    /**
     * First decodes only the bounds, then picks a sample size from the smaller of the width and
     * height ratios. A 4000x3000 photo in a 400x300 view gives min(10,10)=10 and decodes at about
     * 400x300. An unmeasured view (width or height 0) keeps a factor of 1. Integer division gives
     * 0 when the photo is smaller than the view, which BitmapFactory treats as 1.
     */
    private void setPic() {

        int targetW = mSlipImage.getWidth();
        int targetH = mSlipImage.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        int scaleFactor = 1;
        if ((targetW > 0) && (targetH > 0)) {
            scaleFactor = Math.min(photoW / targetW, photoH / targetH);
        }

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        mSlipImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mSlipImage.setImageBitmap(bitmap);
    }

    /**
     * Show and hide check isShowing first, so repeated calls from the upload and request callbacks
     * do nothing extra.
     */
    @Override
    public void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    @Override
    public void hideDialog() {
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Cancels a dialog still showing when the activity stops; onDestroy below does the same.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(pDialog.isShowing())
            pDialog.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(pDialog.isShowing())
            pDialog.cancel();
    }

    /**
     * Adds nothing beyond the superclass onStart.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }
}
