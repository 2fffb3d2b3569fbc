/*
 * Scans QR codes with the camera and collects each distinct decoded text as a selected order,
 * showing a running count and a short haptic tap for each new one. The Done button returns the
 * collected list under "selected_orders" with RESULT_OK and closes the screen.
 */
package in.teltevan.deliveryguy.Activity;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import in.teltevan.deliveryguy.R;

import java.util.ArrayList;

public class QRReaderUtility extends BaseActivity implements
        QRCodeReaderView.OnQRCodeReadListener {

    private QRCodeReaderView mydecoderview;
    ArrayList<String> selectedOrders;
    TextView mCount;
    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrreader_utility);

        toolbar = findViewById(R.id.toolbar);
        if(toolbar!=null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("QR Reader");
        }

        selectedOrders = new ArrayList<>();

        mydecoderview = findViewById(R.id.qrdecoderview);
        Button mDone = findViewById(R.id.mDone);
        mCount = findViewById(R.id.mCount);
        // The same TextView as mCount, kept as a plain View to play the haptic feedback.
        view = findViewById(R.id.mCount);

//SET LISTENER TO RECEIVE QR CODE RESULTS
        mydecoderview.setOnQRCodeReadListener(this);

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent receiverIntent = new Intent();
                    receiverIntent.putStringArrayListExtra("selected_orders", selectedOrders);
                    setResult(RESULT_OK, receiverIntent);
                    finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
//METHOD CALLED BY QRCodeReaderView.OnQRCodeReadListener WHEN A QR IS DECODED
    public void onQRCodeRead(String text, PointF[] points) {
        // The reader reports the same code on many frames; the contains check makes only the first
        // one count.
        if (!(selectedOrders.contains(new String(text)))) {
            selectedOrders.add(text);
            // The count shown equals the number of distinct codes collected so far.
            mCount.setText(String.valueOf(selectedOrders.size()));
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        }
    }

    /**
     * No action is taken when there is no camera or a frame holds no code.
     */
    @Override
    public void cameraNotFound() {
    }

    @Override

    public void QRCodeNotFoundOnCamImage() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
            }
        }
    }
}
