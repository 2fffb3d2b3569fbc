/*
 * Collects proof of pickup or delivery: a person's name, a signature drawn in CanvasActivity, and
 * up to five photos from the device camera, then returns them to the caller as intent extras. The
 * caller supplies "title", where "POP" selects pickup wording, and "imagePrefix", which starts
 * every file name so each order's images stay apart in the app's external pictures directory.
 * Photos fill a horizontal strip of camera slots. Each slot's tag is its index, the tapped slot is
 * kept in cameraView, and a fresh slot is appended once the newest one is filled. Done returns
 * everything only when both a name and a signature exist, while Skip returns just a skip flag.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import in.teltevan.deliveryguy.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PODActivity extends BaseActivity {

    private static final String TAG = "PODActivity";
    /**
     * Starts at -1 so the first slot gets tag 0; it always equals the tag of the newest slot.
     */
    public int imageViewCount = -1;
    LinearLayout topLinearLayout;
    /**
     * Slot last tapped; createImageFile and the photo result both read its tag, so it must be set
     * before the camera starts.
     */
    ImageView cameraView;
    int cameraImageNumber = 1;
    String imagePrefix, mCurrentFileName, mCurrentPhotoPath;
    View parentLayout;
    /**
     * Set only when the signature result comes back, and checked by onDonePressed.
     */
    boolean signatureTaken;
    ArrayList<String> fileNames;
    File file;
    private ImageButton addButton;
    private ImageButton cameraImage1;
    private Button skipButton;
    private ImageView signatureImage;
    private Uri fileUri;
    String title;
    Toolbar mToolbar;
    int i = 0;
    private TextView receiverName;
    TextInputLayout tilName;


    private TransferUtility transferUtility;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pod);

        parentLayout = findViewById(R.id.root_view);

        transferUtility = Util.getTransferUtility(this);

        signatureTaken = false;

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        imagePrefix = intent.getStringExtra("imagePrefix");


        mToolbar = findViewById(R.id.toolbar);
        receiverName = findViewById(R.id.receiverName);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // title must be non-null whenever a toolbar exists. "POP" switches the title and the
            // name hint to the sender; any other value means delivery.
            if (title.equalsIgnoreCase("POP")) {
                getSupportActionBar().setTitle("Proof of PickUp");
                TextInputLayout tilName = findViewById(R.id.text_input_layout);
                tilName.setHint("Sender's Name");
            } else {
                getSupportActionBar().setTitle("Proof of Delivery");
            }
        }

        //Names of the captured pictures, returned to the caller
        fileNames = new ArrayList<>();

        signatureImage = findViewById(R.id.signatureImage);
        receiverName.setOnEditorActionListener( new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                boolean handled = false;
                // Done or Enter hides the keyboard and consumes the event; other actions return
                // false so the default handling still runs.
                if(actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }});
        skipButton = findViewById(R.id.skipButton);
        tilName = findViewById(R.id.text_input_layout);
        // Enabling errors up front lets onDonePressed show and clear the missing-name message
        // under the field.
        tilName.setErrorEnabled(true);

        //Signature intent
        signatureImage.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                Intent mIntentSignature = new Intent(PODActivity.this, CanvasActivity.class);
                mIntentSignature.putExtra("imagePrefix", imagePrefix);
                // CANVAS_ACTIVITY_REQUEST_CODE is the signature branch in onActivityResult, which
                // reads imagePrefix + "signature.png" back from the pictures directory.
                startActivityForResult(mIntentSignature, CANVAS_ACTIVITY_REQUEST_CODE);
            }
        });

        //Alert dialog builder for skip button
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(PODActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                alertDialog.setMessage("Are you sure?");
                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent receiverNameIntent = new Intent();
                        // Skip still answers RESULT_OK but with no name or files, so the caller
                        // has to check the "skip" extra.
                        receiverNameIntent.putExtra("skip", true);
                        setResult(RESULT_OK, receiverNameIntent);
                        finish();
                    }
                });
                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                // Showing Alert Message
                alertDialog.show();

            }
        });
        HorizontalScrollView scrollView = findViewById(R.id.scrollView);
        topLinearLayout = new LinearLayout(this);
        topLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The first camera slot gets tag 0.
        addImageViewInsideLinearLayout(R.drawable.camera);

        // A screen recreated while the camera was open gets back the names of its photos, a slot
        // each plus the empty one after them, and the slot that the coming photo belongs to.
        if (savedInstanceState != null) {
            fileNames = savedInstanceState.getStringArrayList("file_names");
            mCurrentPhotoPath = savedInstanceState.getString("photo_path");
            mCurrentFileName = savedInstanceState.getString("file_name");
            while (imageViewCount < fileNames.size()) {
                addImageViewInsideLinearLayout(R.drawable.camera);
            }
            cameraView = topLinearLayout.findViewWithTag(savedInstanceState.getInt("camera_slot"));
        }


        // Add parent Linearlayout
        scrollView.addView(topLinearLayout);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("file_names", fileNames);
        outState.putString("photo_path", mCurrentPhotoPath);
        outState.putString("file_name", mCurrentFileName);
        outState.putInt("camera_slot", cameraView == null ? -1 : (Integer) cameraView.getTag());
    }

    void onDonePressed() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        tilName.setError(null);

        // Checks run in order: both present returns the data; an empty name puts an error under
        // the field; otherwise the missing signature raises a red snackbar. A name of only spaces
        // has length above zero and passes.
        if(receiverName.getText().toString().length() > 0 && signatureTaken){
            String receiver = receiverName.getText().toString();
            Intent receiverNameIntent = new Intent();
            receiverNameIntent.putExtra("receiver_name", receiver);
            // Photo names are in slot order, since onActivityResult inserts each one at its slot's
            // tag.
            receiverNameIntent.putStringArrayListExtra("file_names", fileNames);
            // The signature name is rebuilt from the prefix; it is returned only after
            // signatureTaken confirms a signature came back.
            receiverNameIntent.putExtra("signatureFileName", imagePrefix+"signature.png");
            setResult(RESULT_OK, receiverNameIntent);
            finish();
        } else if(receiverName.getText().toString().length() == 0) {
            tilName.setError("Please provide receiver's Name");
        } else if(!signatureTaken){
            Snackbar snackbar = Snackbar
                    .make(parentLayout, "Please provide your signature", Snackbar.LENGTH_LONG);
            View snackBarView = snackbar.getView();
            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
            snackbar.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                response = true;
                break;

            case R.id.action_done:
                onDonePressed();
                response = true;
                break;

            default:
                response = super.onOptionsItemSelected(item);
        }
        return response;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pod, menu);
        return true;
    }


    @Override
    public void onBackPressed() {
        // RESULT_CANCELED tells the caller that nothing was collected.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    public void addImageViewInsideLinearLayout(int imageID) {

        final ImageView imageView = new ImageView(this);
        // The counter and the tag move together, so the new slot's tag equals imageViewCount.
        imageViewCount = imageViewCount + 1;
        imageView.setTag(imageViewCount);
        imageView.setImageResource(imageID);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 48dp to pixels with rounding; at density 2.0 this is 96px, and the 10dp margin
        // below becomes 20px.
        int width = (int) (48 * scale + 0.5f);
        int height = (int) (48 * scale + 0.5f);

        int dimensionInDp = (int) (10 * scale + 0.5f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.setMargins(dimensionInDp, dimensionInDp, dimensionInDp, dimensionInDp);
        imageView.setLayoutParams(params);

        topLinearLayout.addView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewTag = (Integer) imageView.getTag();
                Log.d(TAG, viewTag + " " + imageViewCount);
                // Only tags 0 to 4 open the camera, which caps photos at five. The sixth slot
                // added after the fifth photo ignores taps.
                if (viewTag < 5) {
                    cameraView = imageView;
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            // On IOException photoFile stays null, and the camera is not started.
                            photoFile = createImageFile();
                        } catch (IOException ex) {
                            // Error occurred while creating the File
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The camera writes the full-size image to this file, and the result
                            // branch decodes it from mCurrentPhotoPath.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                        }
                    }
                }

            }
        });
    }


    private File createImageFile() throws IOException {
        // Create an image file name
        File image = new File(this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imagePrefix + "picture" + cameraView.getTag() + ".png");
        // Path and name are kept in fields until the camera returns, which allows one capture in
        // flight at a time.
        mCurrentPhotoPath = image.getAbsolutePath();
        mCurrentFileName = image.getName();
        Log.d(TAG, mCurrentPhotoPath + " " + mCurrentFileName);
        return image;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
                // A retaken slot's name is already present and is skipped. Otherwise the tapped
                // slot is the newest, and its tag equals the list size, so the insert lands at the
                // end.
                if (!fileNames.contains(mCurrentFileName)) {
                    fileNames.add((Integer) cameraView.getTag(), mCurrentFileName);
                }
                // Get the dimensions of the View, as set on the slot, since a recreated screen is
                // not laid out yet when the photo comes back
                int targetW = cameraView.getLayoutParams().width;
                int targetH = cameraView.getLayoutParams().height;

                // Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;

                // Determine how much to scale down the image
                int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

                // Decode the image file into a Bitmap sized to fill the View
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

                cameraView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cameraView.setImageBitmap(bitmap);

                cameraImageNumber = cameraImageNumber + 1;

                // Add a new camera slot once the last one has been filled
                if ((Integer) cameraView.getTag() == imageViewCount) {
                    addImageViewInsideLinearLayout(R.drawable.camera);
                }
            }

            // Shows the saved signature as the view's background and marks the signature as taken,
            // which Done requires.
            if (requestCode == CANVAS_ACTIVITY_REQUEST_CODE) {
                File file = new File(this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), imagePrefix + "signature.png");
                Resources res = getResources();
                Bitmap bitmapProspectivePicture = BitmapFactory.decodeFile(file.getPath());
                BitmapDrawable bd = new BitmapDrawable(res, bitmapProspectivePicture);
                // Newer versions use setBackground; older ones use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    signatureImage.setBackground(bd);
                } else {
                    signatureImage.setBackgroundDrawable(bd);
                }
                signatureTaken = true;
            }
        }
    }
}
