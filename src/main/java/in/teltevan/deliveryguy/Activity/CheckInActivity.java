/*
 * Checks the delivery guy in before a shift. It requires location services and a connection, then
 * sends the check-in with the coordinates and app version. On success it records the checked-in
 * flag, starts LocationService and GCMIntentService, and replaces itself with the order list. The
 * toolbar, parentLayout, txtInternetStatus and dm fields set in onCreate are inherited from
 * BaseActivity, whose snack, connectivity and location helpers use them. A non-cancelable
 * ProgressDialog covers the request.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.GCM.GCMIntentService;
import in.teltevan.deliveryguy.R;
import in.teltevan.deliveryguy.Services.LocationService;

/**
 * Start of a shift: checks the delivery guy in with the current location, then opens the order
 * list.
 */
public class CheckInActivity extends BaseActivity {

    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_in);
        // dm must be assigned here, before any click can reach checkIn, which uses it.
        dm = DataManager.getInstance(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Check In");
        }
        parentLayout = findViewById(R.id.root_view);
        txtInternetStatus = findViewById(R.id.time);

        pDialog = new ProgressDialog(this);
        // Not cancelable, so the back key cannot dismiss the dialog while the check-in request is
        // pending.
        pDialog.setCancelable(false);

        findViewById(R.id.check_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkIn();
            }
        });
    }

    /**
     * Location services are checked before connectivity, and a request is sent only when both
     * checks pass.
     */
    void checkIn() {
        if (!isLocationServiceEnable()) {
            showLocationSettingDialog();
        } else if (!isConnectedToInternet()) {
            showSnackMessageForNoInternet(parentLayout);
        } else {
            // Runs before the request so the latitude and longitude passed below are read after
            // it.
            updateLastKnowLocation();
            pDialog.setMessage("Checking in ...");
            showDialog();
            dm.dgCheckIn(new DataManager.VolleyStringCallBack() {
                @Override
                public void onSuccess(String response) {
                    hideDialog();
                    // OrderListActivity.checkOut sets this flag back to false after a successful
                    // check-out.
                    dm.writeBoolean("isAlreadyCheckedIn", true);
                    dm.getDGProfile();
                    startService(new Intent(CheckInActivity.this, LocationService.class));
                    startService(new Intent(CheckInActivity.this, GCMIntentService.class));
                    startActivity(new Intent(CheckInActivity.this, OrderListActivity.class));
                    // Finishing removes the check-in screen from the back stack, so Back from the
                    // order list does not return here.
                    finish();
                }

                @Override
                public void onError(String error) {
                    hideDialog();
                    showSnackMessage(parentLayout, "Check in failed. Please try again", FAIL);
                }
            }, latitude, longitude, getAppVersion());
        }
    }

    @Override
    public void showDialog() {
        // The isShowing guards make showDialog and hideDialog safe to call repeatedly; a second
        // show or hide does nothing.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
