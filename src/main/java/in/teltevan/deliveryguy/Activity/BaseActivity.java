/*
 * An abstract activity base that gives its subclasses shared constants and helpers. The constants
 * cover request codes, extra keys, order status names and API paths. The helpers check
 * connectivity and location, show snackbar, toast and dialog messages, look up the app version and
 * build image file prefixes. Broadcast receivers turn incoming intents into calls to hook methods,
 * which are empty here so subclasses can override them. onStart registers InternetUpdate for
 * "Internet_Check" broadcasts, which show or hide txtInternetStatus, and onDestroy unregisters it.
 * Only InternetUpdate is registered in this class.
 */
package in.teltevan.deliveryguy.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Key names shared with subclasses; nothing in this class reads or writes them.
     */
    public static final String AUTH_TOKEN = "auth_token";
    public static final String USERNAME = "username";
    public static  final String DG_ID = "dg_id";
    private static final String TAG = BaseActivity.class.getSimpleName();
    public View parentLayout ;
    /**
     * latitude and longitude are boxed so null can mean no fix yet; onCreate nulls them and
     * updateLastKnowLocation fills all three.
     */
    Location mLastLocation;
    Double latitude;
    Double longitude;
    String username;
    Tracker mTracker;
    LocationManager locationManager;
    String app_version;
    /**
     * Written by notificationReceiver and downloadReceiver just before their hooks run, so an
     * overriding hook reads the broadcast's values from these fields.
     */
    String order_id;
    String file_name;
    Boolean isFailed;
    public final static String ISUSERLOGGEDIN = "isUserLoggedIN";

    public static final int READ_QR_CODE = 201;
    /**
     * Status values for showSnackMessage: SUCCESS picks the green background, while FAIL or any
     * other number picks red.
     */
    public static final int SUCCESS = 1;
    public static final int FAIL = 0;
    public static final int CANVAS_ACTIVITY_REQUEST_CODE = 1;

    //For QR Code
    public static final int GENERATE_QR_CODE = 101;

    public static final int COD_TRANSACTION_FAILED = 5;

    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public final static String DG_START_TIME = "start_time";
    public final static String DG_END_TIME= "end_time";


    public static final int SCAN_QR_TO_SELECT_ORDERS = 56;

    DataManager dm;
    //bank deposit
    public static final int CAPTURE_IMAGE_FOR_BANK_DEPOSIT = 205;
    public static final int BANK_DEPOSIT = 235;
    public static final int SELECT_ORDER_FOR_DEPOSIT = 119;
    public static final String DG_NAME = "dg_name";


    public Toolbar toolbar;

    public static final int SELECT_ORDER_FOR_TRANSFER = 13;
    public static final int SELECT_TL_CODE = 107;

    public static final int DG_SUMMARY = 102;

    public TextView txtInternetStatus;
    /**
     * API paths with no scheme or host; like the other path constants here, each one starts and
     * ends with a slash.
     */
    static final String DG_APP_VERSION = "/api/v3/dg_app_version/";
    static final String DELIVERY = "DELIVERY";

    /**
     * Order status names; getImagePrefix compares statuses without regard to case, so "queued"
     * matches QUEUED.
     */
    public static final String DELIVERED = "DELIVERED";
    public static final String OUTFORDELIVERY = "OUTFORDELIVERY";
    public final static String INTRANSIT = "INTRANSIT";
    public final static String QUEUED = "QUEUED";
    public static final String DELIVERYATTEMPTED = "DELIVERYATTEMPTED";
    public static final String PICKUPATTEMPTED = "PICKUPATTEMPTED";
    public static final String IS_TEAMLEAD = "is_teamlead";
    public static final String DELIVERYGUY = "deliveryguy";
    public static final String COD_BALANCE_URL = "/api/v3/deliveryguy/";
    public static final String VERIFY_COD_TRANSFER = "/api/v3/cod/verify_transfer_to_tl/";
    public static final String QR_GEN_URL = "/api/v3/cod/qr_code/";
    public static final String TL_URL = "/api/v3/deliveryguy/teamleads/";
    public static final String BANK_DEPOSIT_URL = "/api/v3/cod/bank_deposit_proof/";

    static final String REPORT_URL = "/api/v3/order/report/";
    static final String MULTIPLE_PICKUPS = "/api/v3/order/multiple_pickups/";
    static final String MULTIPLE_PICKUP_ATTEMPTED = "/api/v3/order/multiple_pickup_attempted/";

    static final String COMPLETED = "COMPLETED";
    static final int UpdateOrderForResult = 199;
    static final int CreateOrderForVendor = 231;

    static final String ADD_ORDERS = "/api/v3/order/add_deliveries/";
    /**
     * The 0 is part of the path itself; nothing replaces it with an id.
     */
    static final String CHECK_OUT_URL = "/api/v1/deliveryguy/0/check_out/";
    static final int PODActivityForResult = 127;
    static final int POPActivityForResult = 128;
    static final String PICKUP = "PICKUP";

    /**
     * The extra defaults to false, so a broadcast without "isConnectedToInternet" counts as
     * offline; the two checks are opposites, so exactly one branch runs per broadcast.
     */
    public BroadcastReceiver InternetUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getBooleanExtra("isConnectedToInternet",false)){

                hideNoInternetMessage();
            }
            if(!intent.getBooleanExtra("isConnectedToInternet",false)){

                showNoInternetMessage();
            }
        }};


    /**
     * Stores the id in the order_id field rather than a local, so showNewOrderDialog can read it;
     * a missing extra overwrites the field with null and shows no dialog.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

           order_id = intent.getStringExtra("order_id");
            if(order_id != null){
                showNewOrderDialog();
            }

        }
    };

    /**
     * Always calls the hook, even when "file_name" is missing (then null); "failed" defaults to
     * false, so an absent flag reads as success.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            file_name = intent.getStringExtra("file_name");
            isFailed = intent.getBooleanExtra("failed",false);
            showDownloadCompleteMessage();
        }
    };



    /**
     * A missing "status" extra is passed on as false.
     */
    public BroadcastReceiver TransferToTLReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status = intent.getBooleanExtra("status", false);
            handleTransferToTLNotification(status);
        }
    };

    /**
     * Uses locals that shadow the order_id field, so the field is left untouched; either value may
     * be null if the extra is absent.
     */
    public BroadcastReceiver CODUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String order_id = intent.getStringExtra("order_id");
            String new_cod = intent.getStringExtra("new_cod");
            updateOrderCODAmount(order_id,new_cod);
        }
    };

    /**
     * The four hooks below do nothing here; the receivers above call them, and subclasses override
     * them to react.
     */
    public void showNewOrderDialog(){

    }

    public void handleTransferToTLNotification(boolean status){

    }

    public void updateOrderCODAmount(String order_id,String new_cod){

    }


    public void showDownloadCompleteMessage(){

    }



    /**
     * Clears download and location state so each new instance starts with no pending download and
     * an unknown position.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        file_name = null;
        isFailed = false;

        latitude = null;
        longitude = null;

    }

    /**
     * Reads only the GPS provider's cached fix. A SecurityException (location permission not
     * granted) is swallowed, and a null fix leaves latitude and longitude at their previous
     * values.
     */
    void updateLastKnowLocation(){

        locationManager = (LocationManager) this.getSystemService(
                Context.LOCATION_SERVICE);
        try {
            mLastLocation = locationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {

        }
        try{
            mLastLocation =locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(mLastLocation != null){
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
            }
        }
        catch (SecurityException e){

        }
    }



    /**
     * setBackground exists from API 16, but the check is strictly greater, so API 16 itself also
     * takes the older setBackgroundDrawable path.
     */
    @SuppressLint("NewApi")
    public void setImage( ImageButton imageView , int drawable){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            imageView.setBackground(ContextCompat.getDrawable(this,drawable));
        else
            imageView.setBackgroundDrawable(ContextCompat.getDrawable(this,drawable));
    }


    /**
     * txtInternetStatus is null unless a subclass assigns it, and then both show and hide do
     * nothing.
     */
    public void showNoInternetMessage(){

        if(txtInternetStatus != null)
            txtInternetStatus.setVisibility(View.VISIBLE);
    }

    public void hideNoInternetMessage(){

        if(txtInternetStatus != null)
            txtInternetStatus.setVisibility(View.GONE);
    }

    void updateList() {
    }

    public void showDialog(){

    }


    public void hideDialog(){

    }

    /**
     * The date is today's, formatted yyyy-MM-dd in the "IST" zone ID. For order 42 in INTRANSIT
     * the result is "42_<date>_pop_", and in OUTFORDELIVERY it is "42_<date>_pod_". Any other
     * status, such as DELIVERED, returns null. A null status throws.
     */
    String getImagePrefix(Order order){

        String image_prefix = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        formatter.setTimeZone(TimeZone.getTimeZone("IST"));
        String date = formatter.format(new Date());

        if(order.getStatus().equalsIgnoreCase(QUEUED) || order.getStatus().equalsIgnoreCase(INTRANSIT))
            image_prefix = order.getId()+"_"+date+"_pop_";
        if(order.getStatus().equalsIgnoreCase(OUTFORDELIVERY))
            image_prefix = order.getId()+"_"+date+"_pod_";

        return image_prefix;
    }

    /**
     * Returns the versionName and also stores it in the app_version field, which the local
     * variable shadows. On lookup failure the result is the four-letter string "null", not a null
     * reference.
     */
    public String getAppVersion() {

        String app_version = "null";
        try{
            if (this != null) {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                if (pInfo != null) {

                    this.app_version = pInfo.versionName;
                    app_version = this.app_version;
                } else {
                    app_version = "null";
                }
            } else {
                app_version = "null";
            }
        }
        catch (PackageManager.NameNotFoundException e){

        }
        return app_version;
    }

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell a failure from a real code
     * of 0.
     */
    public int getAppVersionCode(){

        int version_code=0;
        if (this != null) {
            try {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                if (pInfo != null) {

                    version_code = pInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return  version_code;
    }

    /**
     * True as soon as any network reports CONNECTED; this checks the link state, not whether a
     * server is reachable.
     */
    public boolean isConnectedToInternet() {
        // get Connectivity Manager object to check connection
        ConnectivityManager connec =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Check for network connections
        if (connec != null) {
            NetworkInfo[] info = connec.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * An exception from either provider check counts as disabled; the result is true if GPS or
     * network location is on.
     */
    public boolean isLocationServiceEnable() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        return gps_enabled || network_enabled;
    }

    /**
     * The positive button opens the system location settings; the negative button only dismisses
     * the dialog.
     */
    public void showLocationSettingDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        // Setting Dialog Message
        builder.setMessage(getResources().getString(R.string.gps_network_not_enabled));

        // On pressing Settings button
        builder.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }
        });
        // on pressing cancel button
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }

        });
        // Showing Alert Message
        builder.show();
    }

    /**
     * The color depends only on whether status equals SUCCESS; the snackbar shows for the long
     * duration.
     */
    public void showSnackMessage(View view , String msg , int status) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        if (status == SUCCESS)
            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonGreen));
        else
            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));

        snackbar.show();
    }


    /**
     * The "Setting" action opens the general settings screen, not the network-specific one.
     */
    public void showSnackMessageForNoInternet(View parentlayout){

        Snackbar snackbar = Snackbar.make(parentlayout, "Internet not available", Snackbar.LENGTH_LONG)
                .setAction("Setting", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    }
                });

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
        snackbar.show();
    }


    /**
     * Same red snackbar as the no-internet one, but its action opens the location source settings.
     */
    public void showSnackMessageForNoLocation(View parentlayout){

        Snackbar snackbar = Snackbar.make(parentlayout, "Location not available", Snackbar.LENGTH_LONG)
                .setAction("Setting", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
        snackbar.show();
    }

    public void showToastMessageForNoInternet(){

        Toast.makeText(getApplicationContext(), "Internet not available", Toast.LENGTH_SHORT).show();

    }

    /**
     * Reports whether "DemoFile.jpg" exists in the app-specific external files directory.
     */
    public boolean hasExternalStoragePrivateFile() {
        // Get path for the file on external storage.
        File file = new File(getExternalFilesDir(null), "DemoFile.jpg");
        if (file != null) {
            return file.exists();
        }
        return false;
    }

    /**
     * Registering here means the internet banner only reacts to broadcasts after the activity has
     * started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(InternetUpdate, new IntentFilter("Internet_Check"));
    }



    /**
     * The catch handles the IllegalArgumentException that unregisterReceiver throws when the
     * receiver is not registered, so a destroy without a matching registration does not crash.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            unregisterReceiver(InternetUpdate);
        } catch (IllegalArgumentException  e) {
            Log.d(TAG, "IllegalArgumentException occur while  unregistering receiver");
        }
    }

}
