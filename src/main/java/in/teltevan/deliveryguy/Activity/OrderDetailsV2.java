/*
 * Shows one delivery order to a delivery agent and drives its status changes: pickup, delivery,
 * pickup or delivery attempted, and reporting. onCreate reads the Order from the launching intent.
 * initializeUI then fills the pickup and drop cards and picks the action buttons from the order's
 * status, whether it is a reverse pickup, and whether the logged-in username matches the agents'
 * phone numbers. Pickup and delivery first collect proof in PODActivity or UpdateOrder, which
 * return through onActivityResult into makePickUpApiCall or makeDeliveryApiCall. Each action
 * builds a JSON body with the last known location. Online it sends a PUT through the DataManager
 * and changes the order only when the server reports success; offline it changes the order at once
 * and queues the request as an OfflineOrder, while proof images upload through TransferUtility and
 * their outcome returns as a broadcast snackbar.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Adapter.CustomListAdapter;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.OfflineOrder;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.Data.Model.OrderJsonResponse;
import in.teltevan.deliveryguy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a single Order for the whole screen lifetime, and every handler reads and changes that
 * same object. A status set after one request, for example QUEUED to INTRANSIT, is what the next
 * button press checks. Fields such as dm, parentLayout, latitude and longitude are not declared
 * here and are inherited.
 */
public class OrderDetailsV2 extends BaseActivity {

    private static final String TAG = "OrderDetailsV2";

    /**
     * Deserialised from the launching intent, changed in place by status updates and saved back
     * through dm.updateOrder after each change.
     */
    private Order order;
    /**
     * Phone numbers used by the call buttons. They stay null until a pickupFrom or deliverTo
     * helper runs, and the call confirmation does nothing while they are null.
     */
    String deliveryNumber;
    /**
     * url is shared by the pickup, delivery and attempted requests, which each overwrite it before
     * building their body. auth_token and username come from stored preferences, and username is
     * compared against agent phone numbers to decide this user's role.
     */
    String pickupNumber,url, auth_token,username;
    /**
     * Set by whichever reason dialog is open when its Others option is chosen; it tells the Done
     * handler to take the typed remarks as the reason.
     */
    boolean isOtherOptionSelected;

    /**
     * Filled from the UpdateOrder or PODActivity result before makeDeliveryApiCall or
     * makePickUpApiCall reads them to build the request body.
     */
    String delivered_at, cod_amount, remarks, receiver, signatureFileName;
    /**
     * fileNames holds the proof photo names returned by the proof screen. imageToBeUploaded is
     * rebuilt on each pickup or delivery call as the signature followed by those photos.
     */
    ArrayList<String> fileNames,imageToBeUploaded;
    /**
     * isPOD and isPOP decide whether a proof block is added to the delivered or picked_up body.
     * isActivityVisible gates the retry dialogs so none is built while the screen is stopped.
     */
    Boolean isPOD, isPOP, isActivityVisible, isAttempted ;

    private LinearLayout buttonLayout;
    private TextView txtInternetStatus;
    private ListView orderList;
    RadioButton pickup,customer,address,other,customer_refuse, cod_issue;
    RadioGroup radioGroup;

    private TextView pickupName,pickupAddress,deliveryName,deliveryAddress,codAmount,txtRemarks,remarkTitle,
            deliveryCharges,pickupTime,deliveryTime;
    private ImageButton pickedUp,delivered,attempted,report,deliveryDirection,deliveryCall,pickupDirection,pickupCall;
    private ProgressDialog pDialog;
    EditText dg_remarks;
    TextView doneButton,cancelButton;
    /**
     * Reasons chosen in the attempted and report dialogs. An empty string means Others was picked
     * and the typed remarks must supply the text.
     */
    private String attempted_reason,reported_reason;
    /**
     * Runs the background uploads of proof images in uploadImageToS3.
     */
    private TransferUtility transferUtility;
    RelativeLayout deliveryImageLayout,pickupImageLayout,orderListCard;
    ImageView pickupImageView,deliveryImageView;


    /**
     * Reads the order and stored credentials and binds the views. initializeUI runs last because
     * it needs order, username and every bound view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details3);
        // The caller must pass an Order as the OrderObject extra; the toolbar title and
        // initializeUI dereference it straight away.
        order = (Order) getIntent().getSerializableExtra("OrderObject");

        // Cleared so the call buttons stay inert until initializeUI picks the matching party and
        // fills the numbers.
        pickupNumber = null;
        deliveryNumber = null;
        transferUtility = Util.getTransferUtility(this);
        dm = DataManager.getInstance(getApplicationContext());
        // Receivers for COD updates and upload results stay registered until onDestroy, so they
        // also reach this screen while another one covers it.
        registerReceiver(CODUpdate, new IntentFilter("COD_UPDATE"));
        registerReceiver(downloadReceiver, new IntentFilter("Download_Complete"));
        // Proof flags start false, so a pickup or delivery without returned proof sends no pop or
        // pod block.
        isPOP = false;
        isPOD = false;
        attempted_reason = null;
        reported_reason = null;
        isAttempted = false;
        // Created once here and cleared at the start of every pickup or delivery call.
        imageToBeUploaded = new ArrayList<>();
        // Not cancelable, so the user cannot dismiss it while a request is running. showDialog and
        // hideDialog only toggle this one instance.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);
        // parentLayout anchors every snackbar from showMessage and the reason dialogs, so it is
        // assigned before any handler can run.
        parentLayout = findViewById(R.id.root_view);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("Order #" + order.getId() + " Details");
            }
        }

        orderList = findViewById(R.id.orderDetailList);
        deliveryName = findViewById(R.id.deliveryName);
        deliveryAddress = findViewById(R.id.deliveryAddress);
        pickupName = findViewById(R.id.pickupName);
        pickupAddress = findViewById(R.id.pickupAddress);
        codAmount = findViewById(R.id.codAmount);
        txtRemarks = findViewById(R.id.txtRemark);
        deliveryCharges = findViewById(R.id.deliveryCharges);
        pickupTime = findViewById(R.id.pickupTime);
        deliveryTime = findViewById(R.id.deliveryTime);
        remarkTitle= findViewById(R.id.remarkTitle);
        orderListCard = findViewById(R.id.orderListCard);

        pickedUp = findViewById(R.id.picked_Up);
        delivered = findViewById(R.id.delivered);
        attempted = findViewById(R.id.buttonAttempted);
        report = findViewById(R.id.report);
        pickupDirection = findViewById(R.id.pickupDirection);
        deliveryDirection = findViewById(R.id.deliveryDirection);
        pickupCall = findViewById(R.id.pickupCall);
        deliveryCall = findViewById(R.id.deliveryCall);
        txtInternetStatus = findViewById(R.id.time);
        pickupImageView = findViewById(R.id.pickupImageView);
        deliveryImageView = findViewById(R.id.deliveryImageView);
        buttonLayout = findViewById(R.id.buttonLayout);
        pickupImageLayout = findViewById(R.id.pickupImageLayout);
        deliveryImageLayout = findViewById(R.id.deliveryImageLayout);


        // Sets the offline banner to the connection state at launch; the overridden show and hide
        // methods below toggle the txtInternetStatus view.
        if (isConnectedToInternet()) {
            hideNoInternetMessage();
        } else {
            showNoInternetMessage();
        }
        // Must be read before initializeUI, which compares username with the pickup and delivery
        // agents' phone numbers.
        auth_token = dm.readString("auth_token");
        username = dm.readString("username");

        initializeUI();

    }

    /**
     * Fills the pickup card with the vendor. A non-empty vendor order id is added in brackets,
     * e.g. vendor name X with id 42 shows X(42).
     */
    void pickupFromVendor(){
        if(order.getVendor_order_id().equalsIgnoreCase("")){
            pickupName.setText(order.getVendor_name());
        }
        else {
            pickupName.setText(order.getVendor_name()+"("+order.getVendor_order_id()+")");
        }
        pickupAddress.setText(order.getPickup_address().getFull_address());
        pickupNumber = order.getVendor_phonenumber();
        pickupImageLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.vendor_background));
        pickupImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.vendor));

    }

    /**
     * Used for reverse pickups, where goods are collected from the customer at the order's pickup
     * address.
     */
    void pickupFromCustomer(){
        pickupName.setText(order.getCustomer_name());
        pickupAddress.setText(order.getPickup_address().getFull_address());
        pickupNumber = order.getCustomer_phonenumber();
        pickupImageLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.vendor_background));
        pickupImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.customer));

    }

    /**
     * Used when another agent hands the parcel over. The card shows that agent or Not Assigned
     * with a fixed Meeting point label, and directions are hidden because no address is available
     * to route to.
     */
    void pickupFromDG(){
        if(order.getPickupguy_name()==null){
            pickupName.setText("Not Assigned");
        }else {
            pickupName.setText(order.getPickupguy_name() + " (DG)");
        }
        pickupAddress.setText("Meeting point");
        pickupNumber = order.getPickupguy_phonenumber();
        pickupImageLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.blueFabBackground));
        pickupImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dg));
        pickupDirection.setVisibility(View.GONE);
    }

    /**
     * Drop-side version of pickupFromDG: the parcel goes to the delivery agent at a meeting point,
     * so the delivery directions button is hidden and the call button dials that agent.
     */
    void deliverToDG(){
        if(order.getDeliveryguy_name()==null) {
            deliveryName.setText("Not Assigned");
        }
        else {
            deliveryName.setText(order.getDeliveryguy_name() + " (DG)");
        }
        deliveryAddress.setText("Meeting point");
        deliveryNumber = order.getDeliveryguy_phonenumber();
        deliveryImageLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.blueFabBackground));
        deliveryImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dg));
        deliveryDirection.setVisibility(View.GONE);

    }

    /**
     * Normal forward drop, showing the customer's name, delivery address and number.
     */
    void deliverToCustomer(){
        deliveryName.setText(order.getCustomer_name());
        deliveryAddress.setText(order.getDelivery_address().getFull_address());
        deliveryNumber = order.getCustomer_phonenumber();
        deliveryImageLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.vendor_background));
        deliveryImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.customer));
    }

    /**
     * Reverse pickup drop: the parcel goes back to the vendor at the delivery address, with the
     * same bracketed vendor order id format as pickupFromVendor.
     */
    void deliverToVendor(){
        if(order.getVendor_order_id().equalsIgnoreCase("")) {
            deliveryName.setText(order.getVendor_name());
        }
        else {
            deliveryName.setText(order.getVendor_name()+"("+order.getVendor_order_id()+")");
        }
        deliveryAddress.setText(order.getDelivery_address().getFull_address());
        deliveryNumber = order.getVendor_phonenumber();
        deliveryImageLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.vendor_background));
        deliveryImageView.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.vendor));
    }

    /**
     * Chooses the parties and action buttons, then fills the shared fields and wires every click
     * handler. The first branch covers one agent doing both legs (the agent names match). The
     * second covers the logged-in user being the pickup agent of a split order, and the third the
     * remaining assigned delivery agent. Branch order matters: matching names take the first
     * branch even if username differs. When no branch matches, the buttons keep their layout
     * defaults and the party cards stay unfilled.
     */
    private void initializeUI(){

        // Reverse pickups carry goods from customer to vendor, so each branch below pairs a
        // customer or agent pickup with deliverToVendor.
        if(order.is_reverse_pickup()) {
            // Same agent for both legs: the full customer-to-vendor route is shown. Picked Up
            // stays available until the status becomes OUTFORDELIVERY, when Delivered replaces it.
            if (isPickUpGuyAssigned() && isDeliveryGuyAssigned() && order.getPickupguy_name().trim().equals(order.getDeliveryguy_name().trim())) {
                pickupFromCustomer();
                deliverToVendor();
                pickedUp.setVisibility(View.VISIBLE);
                delivered.setVisibility(View.GONE);
                attempted.setVisibility(View.VISIBLE);
                report.setVisibility(View.VISIBLE);
                if (order.getStatus().equals("OUTFORDELIVERY")) {
                    pickedUp.setVisibility(View.GONE);
                    delivered.setVisibility(View.VISIBLE);
                    attempted.setVisibility(View.VISIBLE);
                    report.setVisibility(View.VISIBLE);
                }
            } else if (isPickUpGuyAssigned() && username.equals(order.getPickupguy_phonenumber().trim()) ) {
                pickupFromCustomer();
                deliverToDG();
                pickedUp.setVisibility(View.VISIBLE);
                delivered.setVisibility(View.GONE);
                attempted.setVisibility(View.VISIBLE);
                report.setVisibility(View.VISIBLE);
                // After the handoff (INTRANSIT) only Report remains, so it switches to its long
                // image to fill the row. At OUTFORDELIVERY the whole action row is hidden.
                if (order.getStatus().equals("INTRANSIT")) {
                    pickedUp.setVisibility(View.GONE);
                    delivered.setVisibility(View.GONE);
                    attempted.setVisibility(View.GONE);
                    report.setVisibility(View.VISIBLE);
                    setImage(report, R.drawable.report_button_long);
                }
                else if (order.getStatus().equals("OUTFORDELIVERY")) {
                    buttonLayout.setVisibility(View.GONE);
                }
            } else if (isDeliveryGuyAssigned()) {
                pickupFromDG();
                deliverToVendor();
                pickedUp.setVisibility(View.VISIBLE);
                delivered.setVisibility(View.GONE);
                attempted.setVisibility(View.GONE);
                report.setVisibility(View.VISIBLE);
                // While QUEUED only the long Report button shows; Picked Up appears for later
                // statuses such as INTRANSIT.
                if (order.getStatus().equalsIgnoreCase("QUEUED")) {
                    pickedUp.setVisibility(View.GONE);
                    setImage(report, R.drawable.report_button_long);

                }
                // At OUTFORDELIVERY this agent gets Delivered, Attempted and Report.
                if (order.getStatus().equals("OUTFORDELIVERY")) {
                    pickedUp.setVisibility(View.GONE);
                    delivered.setVisibility(View.VISIBLE);
                    attempted.setVisibility(View.VISIBLE);
                    report.setVisibility(View.VISIBLE);
                }
            }
        }
        else {

            // Forward orders use the same three branches with a vendor pickup and a customer drop.
            if (isPickUpGuyAssigned() && isDeliveryGuyAssigned() && order.getPickupguy_name().trim().equals(order.getDeliveryguy_name().trim())) {
                pickupFromVendor();
                deliverToCustomer();
                // These are independent checks that each set the full button set for one status. A
                // status matching none of them, such as DELIVERED, keeps the layout defaults until
                // the terminal-state check below hides the row.
                if (order.getStatus().equalsIgnoreCase("QUEUED")) {
                    pickedUp.setVisibility(View.VISIBLE);
                    delivered.setVisibility(View.GONE);
                    attempted.setVisibility(View.VISIBLE);
                    report.setVisibility(View.VISIBLE);
                }
                // INTRANSIT still offers Picked Up here; its click then skips proof and moves the
                // order to OUTFORDELIVERY.
                if(order.getStatus().equalsIgnoreCase("INTRANSIT")){
                    pickedUp.setVisibility(View.VISIBLE);
                    delivered.setVisibility(View.GONE);
                    attempted.setVisibility(View.GONE);
                    report.setVisibility(View.VISIBLE);
                }
                if (order.getStatus().equals("OUTFORDELIVERY")) {
                    pickedUp.setVisibility(View.GONE);
                    delivered.setVisibility(View.VISIBLE);
                    attempted.setVisibility(View.VISIBLE);
                    report.setVisibility(View.VISIBLE);
                }
            } else if (isPickUpGuyAssigned() && username.equals(order.getPickupguy_phonenumber().trim()) ) {
                pickupFromVendor();
                deliverToDG();
                pickedUp.setVisibility(View.VISIBLE);
                delivered.setVisibility(View.GONE);
                attempted.setVisibility(View.VISIBLE);
                report.setVisibility(View.VISIBLE);
                if (order.getStatus().equals("INTRANSIT")) {
                    pickedUp.setVisibility(View.GONE);
                    delivered.setVisibility(View.GONE);
                    attempted.setVisibility(View.GONE);
                    report.setVisibility(View.VISIBLE);
                    setImage(report, R.drawable.report_button_long);
                }
                else if (order.getStatus().equals("OUTFORDELIVERY")) {
                    buttonLayout.setVisibility(View.GONE);
                }
            } else if (isDeliveryGuyAssigned()) {
                pickupFromDG();
                deliverToCustomer();
                pickedUp.setVisibility(View.VISIBLE);
                delivered.setVisibility(View.GONE);
                attempted.setVisibility(View.GONE);
                report.setVisibility(View.VISIBLE);
                if (order.getStatus().equalsIgnoreCase("QUEUED")) {
                    pickedUp.setVisibility(View.GONE);
                    setImage(report, R.drawable.report_button_long);
                }
                if (order.getStatus().equals("OUTFORDELIVERY")) {
                    pickedUp.setVisibility(View.GONE);
                    delivered.setVisibility(View.VISIBLE);
                    attempted.setVisibility(View.VISIBLE);
                    report.setVisibility(View.VISIBLE);
                }
            }
        }

        // Runs after the branches so that finished or attempted orders lose every action, call and
        // direction button, whatever the branches showed.
        if(order.getStatus().equals("DELIVERED") || order.getStatus().equals("PICKUPATTEMPTED") ||order.getStatus().equals("DELIVERYATTEMPTED")){
            buttonLayout.setVisibility(View.GONE);
            deliveryCall.setVisibility(View.GONE);
            pickupCall.setVisibility(View.GONE);
            pickupDirection.setVisibility(View.GONE);
            deliveryDirection.setVisibility(View.GONE);
        }
        // The item card is hidden for orders without items instead of showing an empty list.
        if(order.getOrder_items()!=null && order.getOrder_items().size()>0){
            CustomListAdapter adapter = new CustomListAdapter(this, order.getOrder_items());
            orderList.setAdapter(adapter);
        }
        else {
            orderListCard.setVisibility(View.GONE);
        }
        // Empty notes show a dash; other notes get a Remarks: prefix.
        if(order.getNotes().equals("")) {
            txtRemarks.setText("-");
        }
        else {
            txtRemarks.setText("Remarks: "+order.getNotes());
        }
        // Shows the raw numeric amount with the RS. prefix; updateOrderCODAmount and
        // onActivityResult later replace it with the bare number.
        codAmount.setText("RS."+order.getCod_amount());
        // Null and empty delivery charges both show a dash.
        if(order.getDelivery_charges()!=null && !order.getDelivery_charges().isEmpty()) {
            deliveryCharges.setText(order.getDelivery_charges());
        }
        else {
            deliveryCharges.setText("-");
        }
        // getTime returns Not Available when a datetime cannot be parsed.
        pickupTime.setText(getTime(order.getPickup_datetime()));
        deliveryTime.setText(getTime(order.getDelivery_datetime()));


        // Proof is required only for a QUEUED order. PODActivity opens under POPActivityForResult,
        // and its result continues in onActivityResult. For any other status the pickup is sent
        // straight away without proof.
        pickedUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(order.getStatus().equals("QUEUED")) {
                    Intent proofOfPickUp = new Intent(OrderDetailsV2.this, PODActivity.class);
                    proofOfPickUp.putExtra("title", "POP");
                    proofOfPickUp.putExtra("imagePrefix", getImagePrefix(order));
                    startActivityForResult(proofOfPickUp, POPActivityForResult);
                }else {
                    isPOP = false;
                    makePickUpApiCall();
                }
            }
        });

        // QUEUED orders get the pickup-attempted reasons and OUTFORDELIVERY orders the
        // delivery-attempted reasons; any other status ignores the tap.
        attempted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(order.getStatus().equalsIgnoreCase("QUEUED")){
                    showPickUpAttemptedDialog();
                } else if(order.getStatus().equalsIgnoreCase("OUTFORDELIVERY")){
                    showDeliveryAttemptedDialog();
                }
            }
        });

        // UpdateOrder collects delivery details and proof. UpdateOrderForResult routes its
        // result through onActivityResult to makeDeliveryApiCall.
        delivered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderDetailsV2.this, UpdateOrder.class);
                intent.putExtra("OrderObject", order);
                startActivityForResult(intent, UpdateOrderForResult);
            }
        });

        // The chosen reason is sent by makeReportedApiCall.
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReportedReasons();
            }
        });

        // Builds a Maps destination from the stored coordinates, e.g. lat 12.9 and lon 77.6 give
        // daddr=12.9,77.6. With no stored location it uses the URL-encoded full address.
        pickupDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri gmmIntentUri;
                if (order.getPickup_address().getLocation() != null) {
                    Double lat = order.getPickup_address().getLocation().getLatitude();
                    Double lon = order.getPickup_address().getLocation().getLongitude();
                    gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr="+lat+","+lon+"");
                } else {
                    gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr="+Uri.encode(order.getPickup_address().getFull_address())+"");
                }
                // resolveActivity returns null when no installed activity can handle the intent,
                // which here means the Maps app is missing. A toast is then shown instead of
                // starting an activity that does not exist.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW,gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(OrderDetailsV2.this, "Please install a maps application", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Same routing as the pickup directions button, using the delivery address.
        deliveryDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri gmmIntentUri;
                if (order.getDelivery_address().getLocation() != null) {
                    Double lat = order.getDelivery_address().getLocation().getLatitude();
                    Double lon = order.getDelivery_address().getLocation().getLongitude();
                    gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr="+lat+","+lon+"");
                } else {
                    gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr="+Uri.encode(order.getDelivery_address().getFull_address())+"");
                }
                Intent mapIntent = new Intent(Intent.ACTION_VIEW,gmmIntentUri);
                // Make the Intent explicit by setting the Google Maps package
                mapIntent.setPackage("com.google.android.apps.maps");
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(OrderDetailsV2.this, "Please install a maps application", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Asks for confirmation before dialing, because ACTION_CALL places the call directly
        // without showing the dialer.
        pickupCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        OrderDetailsV2.this,5);
                alertDialog.setMessage("Are you sure ?");
                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // A null number leaves the tap without effect. ACTION_CALL throws
                        // SecurityException when the call permission is not granted, and that case
                        // is caught so the screen stays open.
                        if (pickupNumber != null) {
                            try {
                                callIntent.setData(Uri.parse("tel:" + pickupNumber.trim()));
                                startActivity(callIntent);
                            } catch (SecurityException e) {
                            }
                        }
                    }
                });
                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        });

        // Same confirmation flow for the drop party's number.
        deliveryCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        OrderDetailsV2.this,5);
                alertDialog.setMessage("Are you sure ?");
                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        if (deliveryNumber != null) {
                            try {
                                callIntent.setData(Uri.parse("tel:" + deliveryNumber.trim()));
                                startActivity(callIntent);
                            } catch (SecurityException e) {
                            }
                        }

                    }
                });
                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();

            }
        });
    }

    /**
     * Reports the order with reported_reason, wrapping the single order id in a delivery_ids
     * array. Online the body goes through makeReportCall. Offline the order is marked reported and
     * saved at once, and the same URL and body are queued as an OfflineOrder for later sending.
     */
    private void makeReportedApiCall(){

        // This local url shadows the field, so reporting leaves the shared url unchanged.
        String url = getResources().getString(R.string.BASE_URL)+"/api/v3/order/report/";
        ArrayList<String> ids = new ArrayList<>();
        ids.add(order.getId());
        // Refreshes latitude and longitude before they are read. A coordinate that is still null
        // is left out of the body.
        updateLastKnowLocation();
        JSONObject body = new JSONObject();
        try {
            body.put("delivery_ids", new JSONArray(ids));
            body.put("reported_reason", reported_reason);
            if(latitude!=null)
                body.put("latitude", latitude);
            if(longitude!=null)
                body.put("longitude", longitude);
        } catch (JSONException ignore) {

        }
        if(isConnectedToInternet()) {
            makeReportCall(url, body);
        }
        else {
            // The offline path assumes success: local state and the success message are applied
            // before the server ever sees the request.
            order.setIs_reported(true);
            Gson gson = new Gson();
            String json = gson.toJson(order);
            order.setJson_data(json);
            dm.updateOrder(order);
            showMessage("Order reported successfully!!!", SUCCESS);
            // Queued with the order's current status, which reporting does not change.
            OfflineOrder temp = new OfflineOrder(order.getId(), url, body.toString(), order.getStatus());
            dm.addOfflineOrder(temp);
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Opens the delivery-attempted reason picker. A radio choice copies its label into
     * attempted_reason; Others clears it and focuses the remarks box. Done checks the choice,
     * marks the order as delivery-attempted and passes the reason to makeDeliveryAttemptedApiCall.
     */
    private void showDeliveryAttemptedDialog(){
        attempted_reason = null;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.delivery_attempted);
        dialog.setTitle("Reason");

        dg_remarks = dialog.findViewById(R.id.dg_remarks);
        customer = dialog.findViewById(R.id.customer);
        address = dialog.findViewById(R.id.address);
        customer_refuse = dialog.findViewById(R.id.customer_refuse);
        cod_issue = dialog.findViewById(R.id.cod_issue);
        other = dialog.findViewById(R.id.others);
        radioGroup = dialog.findViewById(R.id.attemptedRadioGroup);

        // Each choice also updates isOtherOptionSelected, which the Done handler relies on.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.customer:
                        attempted_reason = customer.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.customer_refuse:
                        attempted_reason = customer_refuse.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.address:
                        attempted_reason = address.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.cod_issue:
                        attempted_reason = cod_issue.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.others:
                        attempted_reason = "";
                        dg_remarks.requestFocus();
                        isOtherOptionSelected = true;
                        break;
                }
            }
        });

        doneButton = dialog.findViewById(R.id.doneButton);
        cancelButton = dialog.findViewById(R.id.cancelButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes ahead when a reason was picked or remarks were typed. With Others, empty
                // remarks block submission and typed remarks become the reason. With a fixed
                // option, its label is sent and the typed remarks are not used; with no option,
                // the typed remarks are the reason.
                if(attempted_reason!=null && attempted_reason!="" || !dg_remarks.getText().toString().isEmpty()){
                    if(isOtherOptionSelected){
                        if(dg_remarks.getText().toString().equalsIgnoreCase("")) {
                            Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason", Snackbar.LENGTH_LONG);
                            View snackBarView = snackbar.getView();
                            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                            snackbar.show();
                        }
                        else {
                            attempted_reason = dg_remarks.getText().toString();
                            dialog.dismiss();
                            // The attempted flag is set on the order before the request, so it is
                            // part of the order saved once the status changes.
                            order.setIsDeliveryAttempted(true);
                            makeDeliveryAttemptedApiCall(attempted_reason);
                        }
                    }
                    else {
                        if (attempted_reason == null) {
                            attempted_reason = dg_remarks.getText().toString();
                        }
                        dialog.dismiss();
                        order.setIsDeliveryAttempted(true);
                        makeDeliveryAttemptedApiCall(attempted_reason);
                    }
                }
                else {
                    Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason" , Snackbar.LENGTH_LONG);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                    snackbar.show();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }
    /**
     * Pickup version of showDeliveryAttemptedDialog, with its own layout and three fixed reasons
     * plus Others; Done calls makePickUpAttemptedApiCall.
     */
    private void showPickUpAttemptedDialog(){
        attempted_reason = null;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.pickup_attempted);
        dialog.setTitle("Reason");

        dg_remarks = dialog.findViewById(R.id.dg_remarks);
        pickup = dialog.findViewById(R.id.txtPickupTime);
        customer = dialog.findViewById(R.id.customer);
        address = dialog.findViewById(R.id.address);
        other = dialog.findViewById(R.id.others);
        radioGroup = dialog.findViewById(R.id.attemptedRadioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.txtPickupTime:
                        attempted_reason = pickup.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.customer:
                        attempted_reason = customer.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.address:
                        attempted_reason = address.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.others:
                        attempted_reason = "";
                        dg_remarks.requestFocus();
                        isOtherOptionSelected = true;
                        break;
                }
            }
        });

        doneButton = dialog.findViewById(R.id.doneButton);
        cancelButton = dialog.findViewById(R.id.cancelButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same checks as the delivery dialog: an option or typed text is needed, and
                // Others demands typed text, which then replaces the reason, as typed text does
                // when no option is chosen.
                if((attempted_reason!=null && attempted_reason!="") || !dg_remarks.getText().toString().isEmpty()){
                    if(isOtherOptionSelected){
                        if (dg_remarks.getText().toString().isEmpty()) {
                            Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason", Snackbar.LENGTH_LONG);
                            View snackBarView = snackbar.getView();
                            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                            snackbar.show();

                        } else {
                            attempted_reason = dg_remarks.getText().toString();
                            dialog.dismiss();
                            order.setIsPickUpAttempted(true);
                            makePickUpAttemptedApiCall(attempted_reason);
                        }
                    }
                    else {
                        if (attempted_reason == null) {
                            attempted_reason = dg_remarks.getText().toString();
                        }
                        dialog.dismiss();
                        order.setIsPickUpAttempted(true);
                        makePickUpAttemptedApiCall(attempted_reason);
                    }
                }
                else {
                    Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason" , Snackbar.LENGTH_LONG);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                    snackbar.show();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();

    }

    /**
     * Sends a PUT to the pickup_attempted endpoint with a UTC timestamp, the reason as remarks and
     * the location if known. Online, the order becomes PICKUPATTEMPTED and the action row hides
     * only when the server reports success; a failed request just closes the progress dialog.
     * Offline the same changes are applied at once and the request is queued.
     */
    void makePickUpAttemptedApiCall(String attempted_reason){

        url = getResources().getString(R.string.BASE_URL)+"/api/v3/order/"+order.getId()+"/pickup_attempted/";
        updateLastKnowLocation();
        JSONObject body = new JSONObject();
        try {
            // getCurrentTime gives the UTC moment of the attempt, so a queued request still
            // carries when it happened.
            body.put("date", getCurrentTime());
            body.put("remarks", attempted_reason);
            if(latitude!=null)
                body.put("latitude", latitude);
            if(longitude!=null)
                body.put("longitude", longitude);
        } catch (JSONException ignore) {

        }
        if(isConnectedToInternet()) {
            pDialog.setMessage("Updating ...");
            showDialog();
            dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                    hideDialog();
                    // A response whose success flag is false leaves the order and buttons
                    // unchanged and shows nothing.
                    if (object.isSuccess()) {
                        order.setStatus("PICKUPATTEMPTED");
                        buttonLayout.setVisibility(View.GONE);
                        showMessage("Thanks for attempting the pick up!", SUCCESS);
                        String json = gson.toJson(order);
                        order.setJson_data(json);
                        dm.updateOrder(order);
                        setResult(Activity.RESULT_OK);
                    }
                }

                @Override
                public void onError(String error) {
                    hideDialog();
                }
            });
        }
        else {
            order.setStatus("PICKUPATTEMPTED");
            buttonLayout.setVisibility(View.GONE);
            showMessage("Thanks for attempting the pick up!", SUCCESS);
            Gson gson = new Gson();
            String json = gson.toJson(order);
            order.setJson_data(json);
            dm.updateOrder(order);
            // The queued request stores the new PICKUPATTEMPTED status.
            OfflineOrder temp = new OfflineOrder(order.getId(), url, body.toString(), order.getStatus());
            dm.addOfflineOrder(temp);
            setResult(Activity.RESULT_OK);
        }


    }

    /**
     * Delivery version of makePickUpAttemptedApiCall, sending delivery_remarks to the
     * delivery_attempted endpoint. The progress dialog opens before the connectivity check, so the
     * offline branch has to close it itself.
     */
    void makeDeliveryAttemptedApiCall(String attempted_reason){

        pDialog.setMessage("Updating ...");
        showDialog();
        url = getResources().getString(R.string.BASE_URL)+"/api/v3/order/"+order.getId()+"/delivery_attempted/";
        updateLastKnowLocation();
        JSONObject body = new JSONObject();
        try {
            body.put("date", getCurrentTime());
            body.put("delivery_remarks", attempted_reason);
            if(latitude!=null)
                body.put("latitude", latitude);
            if(longitude!=null)
                body.put("longitude", longitude);
        } catch (JSONException ignore) {

        }
        if(isConnectedToInternet()) {
            dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
                @Override
                public void onSuccess(JSONObject response) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                    hideDialog();
                    if (object.isSuccess()) {
                        order.setStatus("DELIVERYATTEMPTED");
                        buttonLayout.setVisibility(View.GONE);
                        showMessage("Thanks for attempting the delivery!", SUCCESS);
                        String json = gson.toJson(order);
                        order.setJson_data(json);
                        dm.updateOrder(order);
                        setResult(Activity.RESULT_OK);
                    }
                }

                @Override
                public void onError(String error) {
                    hideDialog();
                }
            });
        }
        else {
            // Closes the progress dialog opened above, since no request callback will run on this
            // path.
            hideDialog();
            order.setStatus("DELIVERYATTEMPTED");
            buttonLayout.setVisibility(View.GONE);
            showMessage("Thanks for attempting the delivery!", SUCCESS);
            Gson gson = new Gson();
            String json = gson.toJson(order);
            order.setJson_data(json);
            dm.updateOrder(order);
            OfflineOrder temp = new OfflineOrder(order.getId(), url, body.toString(), order.getStatus());
            dm.addOfflineOrder(temp);
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Opens the report reason picker. Unlike the attempted dialogs, typed remarks are also kept
     * with a fixed option: they are added after its label.
     */
    private void showReportedReasons(){
        reported_reason = null;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.reported_resons);
        dialog.setTitle("Reason");

        dg_remarks = dialog.findViewById(R.id.dg_remarks);
        // Option buttons are locals captured by the listener below, which only reads their labels.
        RadioButton option1 = dialog.findViewById(R.id.option1);
        RadioButton option2 = dialog.findViewById(R.id.option2);
        RadioButton option3 = dialog.findViewById(R.id.option3);
        other = dialog.findViewById(R.id.others);
        radioGroup = dialog.findViewById(R.id.reportedRadioGroup);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                switch (checkedId) {
                    case R.id.others:
                        reported_reason = "";
                        dg_remarks.requestFocus();
                        isOtherOptionSelected = true;
                        break;
                    case R.id.option1:
                        reported_reason = option1.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.option2:
                        reported_reason = option2.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                    case R.id.option3:
                        reported_reason = option3.getText().toString();
                        dg_remarks.clearFocus();
                        isOtherOptionSelected = false;
                        break;
                }
            }
        });
        doneButton = dialog.findViewById(R.id.doneButton);
        cancelButton = dialog.findViewById(R.id.cancelButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Needs an option or typed text; with Others the typed text is the whole reason.
                if(reported_reason!=null && reported_reason!="" || !dg_remarks.getText().toString().isEmpty()){
                    if(isOtherOptionSelected){
                        if (dg_remarks.getText().toString().isEmpty()) {
                            Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason", Snackbar.LENGTH_LONG);
                            View snackBarView = snackbar.getView();
                            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                            snackbar.show();
                        }else {
                            reported_reason = dg_remarks.getText().toString();
                            dialog.dismiss();
                            makeReportedApiCall();
                        }

                    }
                    else {
                        if(dg_remarks.getText().toString().isEmpty()){
                            dialog.dismiss();
                            makeReportedApiCall();
                        }
                        else {
                            // Label and remarks are joined by one space, e.g. the label Wrong
                            // address with remarks gate locked sends Wrong address gate locked.
                            // With no label, the remarks alone are sent.
                            reported_reason = reported_reason == null ? dg_remarks.getText().toString()
                                    : reported_reason + " "+ dg_remarks.getText().toString();
                            dialog.dismiss();
                            makeReportedApiCall();
                        }
                    }
                }
                else {
                    Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason" , Snackbar.LENGTH_LONG);
                    View snackBarView = snackbar.getView();
                    snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                    snackbar.show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Builds the delivered request from the UpdateOrder result fields. COD, delivered_at and
     * remarks are added only when present. When isPOD is set, a pod block carries the receiver,
     * signature and photo names. Online the request goes to makeJsonDeliverObjReq, which uploads
     * images only after the server accepts it. Offline the images upload at once, the order is
     * marked DELIVERED locally and the request is queued.
     */
    private void makeDeliveryApiCall() {
        // Cleared first so images from an earlier call are not uploaded again.
        imageToBeUploaded.clear();
        url = getResources().getString(R.string.BASE_URL)+"/api/v3/order/" + order.getId() + "/delivered/";
        updateLastKnowLocation();
        JSONObject body = new JSONObject();
        JSONObject pod = new JSONObject();

        try {

            if (delivered_at != null)
                body.put("delivered_at", delivered_at);
            if(latitude!=null)
                body.put("latitude", latitude);
            if(longitude!=null)
                body.put("longitude", longitude);
            if (cod_amount != null)
                body.put("cod_collected_amount", cod_amount);
            if (remarks != null && !remarks.isEmpty())
                body.put("remarks", remarks);

            // The upload list is the signature followed by the photos, e.g. signature s.png and
            // photos a.jpg, b.jpg give s.png, a.jpg, b.jpg. fileNames is read for its size, so the
            // proof screen must return a list whenever proof was not skipped.
            if (isPOD) {
                pod.put("receiver_name", receiver);
                pod.put("signature", signatureFileName);
                imageToBeUploaded.add(signatureFileName);
                pod.put("image_names", new JSONArray(fileNames));
                if (fileNames.size() > 0) {
                    imageToBeUploaded.addAll(fileNames);
                }
                body.put("pod", pod);
            }
        } catch (JSONException e) {

        }

        if(isConnectedToInternet()) {
            makeJsonDeliverObjReq(url, body,imageToBeUploaded);
        }
        else {
            // Uploads start at once even offline; any failed upload is recorded by the listener in
            // uploadImageToS3.
            uploadImageToS3(imageToBeUploaded);
            try {
                // Added only to the queued body, so it records the UTC moment of delivery even
                // though the request is sent later.
                body.put("delivered_datetime",getCurrentTime());
            } catch (JSONException ignore) {

            }
            buttonLayout.setVisibility(View.GONE);
            order.setStatus("DELIVERED");
            Gson gson = new Gson();
            String json = gson.toJson(order);
            order.setJson_data(json);
            dm.updateOrder(order);
            showMessage("Well done! delivery successful!!!", SUCCESS);
            OfflineOrder temp = new OfflineOrder(order.getId(), url, body.toString(), order.getStatus());
            dm.addOfflineOrder(temp);
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Builds the picked_up request, with a pop block when proof was returned. Online it goes to
     * makeJsonPickUpObjReq. Offline the upload starts, the next status is chosen locally, the
     * order is saved, and the request is queued with that new status.
     */
    private void makePickUpApiCall() {

        url = getResources().getString(R.string.BASE_URL)+"/api/v3/order/" + order.getId() + "/picked_up/";
        updateLastKnowLocation();
        imageToBeUploaded.clear();
        JSONObject body = new JSONObject();
        JSONObject pop = new JSONObject();
        try {
            if(latitude!=null) {
                body.put("latitude", latitude);
            }
            if(longitude!=null) {
                body.put("longitude", longitude);
            }
            if (isPOP) {
                pop.put("receiver_name", receiver);
                pop.put("signature", signatureFileName);
                imageToBeUploaded.add(signatureFileName);
                pop.put("image_names", new JSONArray(fileNames));
                if (fileNames.size() > 0) {
                    imageToBeUploaded.addAll(fileNames);
                }
                body.put("pop",pop);
            }
        } catch (JSONException e) {

        }
        if(isConnectedToInternet()) {
            makeJsonPickUpObjReq(url, body,imageToBeUploaded);
        }
        else {
            uploadImageToS3(imageToBeUploaded);
            try {
                // Records the UTC pickup moment in the queued body.
                body.put("pickedup_datetime",getCurrentTime());
            } catch (JSONException ignore) {

            }
            pickedUp.setVisibility(View.GONE);
            showMessage("Well done! pickup successful!!!", SUCCESS);
            // A QUEUED pickup moves to INTRANSIT when another agent or nobody is assigned to
            // deliver, and to OUTFORDELIVERY when the user also delivers. Any other status, such as
            // an INTRANSIT handover from the pickup agent, moves to OUTFORDELIVERY.
            if (order.getStatus().equals("QUEUED")) {
                if(!isDeliveryGuyAssigned() || !username.equals(order.getDeliveryguy_phonenumber().trim())) {
                    order.setStatus("INTRANSIT");
                    delivered.setVisibility(View.GONE);
                    attempted.setVisibility(View.GONE);
                    setImage(report,R.drawable.report_button_long);
                }
                else {
                    order.setStatus("OUTFORDELIVERY");
                    pickedUp.setVisibility(View.GONE);
                    delivered.setVisibility(View.VISIBLE);
                    attempted.setVisibility(View.VISIBLE);
                    report.setVisibility(View.VISIBLE);
                }
                // This analytics event is sent only for pickups from QUEUED.
                EventHelper.sendEvent("UX","PickUpOrderUpdate","Order picked up from detail screen User:"+username+" ,Version:"+getAppVersion());
            }
            else {
                order.setStatus("OUTFORDELIVERY");
                pickedUp.setVisibility(View.GONE);
                delivered.setVisibility(View.VISIBLE);
                attempted.setVisibility(View.VISIBLE);
                report.setVisibility(View.VISIBLE);
            }
            Gson gson = new Gson();
            String json = gson.toJson(order);
            order.setJson_data(json);
            dm.updateOrder(order);
            OfflineOrder temp = new OfflineOrder(order.getId(), url, body.toString(), order.getStatus());
            dm.addOfflineOrder(temp);
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Sends the delivered PUT behind the progress dialog. On server success it uploads the proof
     * images, marks the order DELIVERED, saves it and logs events, adding a PODSkip event when no
     * proof was given. A false success flag goes into onError with the server's message, so both
     * kinds of failure share the logging and retry path.
     */
    private void makeJsonDeliverObjReq(final String url, final JSONObject body, final ArrayList<String> fileList) {

        pDialog.setMessage("Updating ...");
        showDialog();

        dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                hideDialog();
                if (object.isSuccess()) {
                    // An empty list starts no transfers.
                    if(fileList.size()>0) {
                        uploadImageToS3(fileList);
                    }
                    buttonLayout.setVisibility(View.GONE);
                    order.setStatus("DELIVERED");
                    String json = gson.toJson(order);
                    order.setJson_data(json);
                    dm.updateOrder(order);
                    setResult(Activity.RESULT_OK);
                    showMessage("Well done! delivery successful!!!", SUCCESS);
                    EventHelper.sendEvent("UX","DeliverOrderUpdate","Order delivered from detail screen User:"+username+" ,Version:"+getAppVersion());
                    if(!isPOD) {
                        EventHelper.sendEvent("UX", "PODSkip", "POD skip for vendor:" + order.getVendor_name() + " User:" + username + " ,Version:" + getAppVersion());
                    }
                }
                else {
                    onError(object.getError().getMessage());
                }
            }

            @Override
            public void onError(String error) {
                hideDialog();
                VolleyLog.d(TAG, "Error: " + error);
                EventHelper.sendEvent("Functionality","Deliver","Deliver failed User:"+username+" ,OrderId:"+ order.getId()+" ,Version:"+getAppVersion()+" ,Error:"+error);
                // The retry dialog is built only while the screen is visible. Retry resends the
                // same URL, body and file list, so the body is not rebuilt and keeps its original
                // location.
                if(isActivityVisible) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            OrderDetailsV2.this, 5);
                    dialog.setMessage("Error Occurred!!");
                    dialog.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makeJsonDeliverObjReq(url, body, fileList);
                        }
                    });
                    dialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }

            }
        });
    }

    /**
     * Pickup version of makeJsonDeliverObjReq. Here the progress dialog is hidden only in the
     * success branch; the failure branch reaches onError, which hides it.
     */
    private void makeJsonPickUpObjReq(final String url, final JSONObject body,final ArrayList<String> fileList) {

        pDialog.setMessage("Updating ...");
        showDialog();

        dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);

                if (object.isSuccess()) {
                    hideDialog();
                    pickedUp.setVisibility(View.GONE);
                    if(fileList.size()>0) {
                        uploadImageToS3(fileList);
                    }
                    showMessage("Well done! pickup successful!!!", SUCCESS);
                    // Next status for a QUEUED pickup: INTRANSIT when another agent or nobody is
                    // assigned to deliver, OUTFORDELIVERY when the user is the delivery agent. The
                    // phone numbers are compared only after isDeliveryGuyAssigned confirms an
                    // agent.
                    if (order.getStatus().equals("QUEUED")) {
                        if (isDeliveryGuyAssigned() && !username.trim().equals(order.getDeliveryguy_phonenumber().trim())) {
                            order.setStatus("INTRANSIT");
                            delivered.setVisibility(View.GONE);
                            attempted.setVisibility(View.GONE);
                            setImage(report,R.drawable.report_button_long);
                        }
                        else if (isDeliveryGuyAssigned() && username.trim().equals(order.getDeliveryguy_phonenumber().trim())){
                            order.setStatus("OUTFORDELIVERY");
                            pickedUp.setVisibility(View.GONE);
                            delivered.setVisibility(View.VISIBLE);
                            attempted.setVisibility(View.VISIBLE);
                            report.setVisibility(View.VISIBLE);
                        }
                        else if (!isDeliveryGuyAssigned()) {
                            order.setStatus("INTRANSIT");
                            delivered.setVisibility(View.GONE);
                            attempted.setVisibility(View.GONE);
                            setImage(report,R.drawable.report_button_long);
                        }
                        EventHelper.sendEvent("UX", "PickUpOrderUpdate", "Order picked up from detail screen User:" + username + " ,Version:" + getAppVersion());
                    }
                    else {
                        // Pickups from any other status, such as a handover, go to OUTFORDELIVERY.
                        order.setStatus("OUTFORDELIVERY");
                        pickedUp.setVisibility(View.GONE);
                        delivered.setVisibility(View.VISIBLE);
                        attempted.setVisibility(View.VISIBLE);
                        report.setVisibility(View.VISIBLE);
                    }
                    String json = gson.toJson(order);
                    order.setJson_data(json);
                    dm.updateOrder(order);
                    setResult(Activity.RESULT_OK);
                }
                else {
                    // The server's error message becomes the logged error text and feeds the retry
                    // dialog.
                    onError(object.getError().getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // Shows a failure snackbar and, while the screen is visible, a retry dialog that
                // resends the unchanged request.
                hideDialog();
                showMessage("Pickup failed. Please refresh and try again",FAIL);
                VolleyLog.d(TAG, "Error: " + error);
                hideDialog();
                EventHelper.sendEvent("Functionality","PickUp","Pickup failed User:"+username+" ,OrderId:"+ order.getId()+" ,Version:"+getAppVersion()+" ,Error:"+error);
                if(isActivityVisible) {
                    AlertDialog.Builder checkOutDialog = new AlertDialog.Builder(
                            OrderDetailsV2.this, 5);
                    checkOutDialog.setMessage("Error Occurred!!");
                    checkOutDialog.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            makeJsonPickUpObjReq(url, body,fileList);
                        }
                    });
                    checkOutDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    checkOutDialog.show();
                }
            }
        });
    }

    /**
     * Sends the report PUT; on success the order is flagged reported and saved. A false success
     * flag only closes the progress dialog, while a transport error also shows a failure message.
     */
    void makeReportCall(String url ,JSONObject body ){

        pDialog.setMessage("Updating ...");
        showDialog();

        dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                hideDialog();
                if (object.isSuccess()) {
                    order.setIs_reported(true);
                    String json = gson.toJson(order);
                    order.setJson_data(json);
                    dm.updateOrder(order);
                    showMessage("Order reported successfully!!!", SUCCESS);
                    setResult(Activity.RESULT_OK);

                }
            }

            @Override
            public void onError(String error) {
                hideDialog();
                VolleyLog.d(TAG, "Error: " + error);
                showMessage("Reporting failed. Please refresh and try again",FAIL);
            }
        });
    }

    /**
     * Formats the current time in UTC with no zone suffix, e.g. 09:05:03 UTC gives a string ending
     * in T09:05:03. A new formatter is made on every call.
     */
    private String getCurrentTime(){
        SimpleDateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        return formatter.format(date);
    }

    /**
     * Turns an ISO-like datetime into a 12-hour time. Only the first 19 characters are parsed, so
     * fractional seconds or an offset after them are dropped. A null or shorter input throws
     * inside the try and returns Not Available.
     */
    private String getTime(String datetime) {
        String s = "Not Available";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("IST"));
            Date date = formatter.parse(datetime.substring(0, 19));
            String amPm;
            // The hour is split into AM/PM and a 1 to 12 value: 14:30 gives PM and 2, so the
            // output is 02:30PM, and 00:15 gives AM with hour 0 turned into 12, giving 12:15AM.
            // getHours and the HH:mm formatter read the device default zone, so these examples
            // assume it matches the parse zone.
            amPm = (date.getHours() / 12 == 0) ? "AM" : "PM";
            int h = date.getHours() % 12;
            if (h == 0)
                h = 12;
            date.setHours(h);
            SimpleDateFormat FORMATTER = new SimpleDateFormat("HH:mm");
            s = FORMATTER.format(date) + amPm;
        }
        catch (Exception ignore){

        }
        return s;
    }


    /**
     * The toolbar Up arrow acts as Back; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void showNoInternetMessage() {
        txtInternetStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoInternetMessage() {
        txtInternetStatus.setVisibility(View.GONE);
    }

    /**
     * UpdateOrderForResult returns from UpdateOrder and POPActivityForResult from PODActivity.
     * Each copies the proof fields unless skip is set, then sends the update. A cancelled result
     * can still carry new_cod, an updated COD amount, which is applied locally.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UpdateOrderForResult) {

                cod_amount = data.getStringExtra("cod_amount");
                delivered_at = data.getStringExtra("delivered_at");
                remarks = data.getStringExtra("remarks");

                // With skip true isPOD is cleared, so an earlier proof is not sent again, yet COD,
                // delivered_at and remarks are still sent.
                isPOD = false;
                if (data.getBooleanExtra("skip", false) == false) {
                    isPOD = true;
                    receiver = data.getStringExtra("receiver_name");
                    fileNames = data.getStringArrayListExtra("file_names");
                    signatureFileName = data.getStringExtra("signatureFileName");

                }
                makeDeliveryApiCall();
            }
            if(requestCode==POPActivityForResult){
                isPOP = false;
                if(data.getBooleanExtra("skip",false)==false){
                    isPOP = true;
                    receiver = data.getStringExtra("receiver_name");
                    fileNames = data.getStringArrayListExtra("file_names");
                    signatureFileName = data.getStringExtra("signatureFileName");

                }
                makePickUpApiCall();
            }

        }

        // data is null when the child closed without setting a result, so -1 stays as the
        // no-update marker.
        if(resultCode == Activity.RESULT_CANCELED){
            // Update codAmount
            double d = -1;

            if(data!=null)
                d = data.getDoubleExtra("new_cod",-1);

            // Any value other than -1 replaces the amount and makes this screen return RESULT_OK.
            if(d != -1){

                order.setCod_amount(d);
                codAmount.setText(String.valueOf(d));
                setResult(Activity.RESULT_OK);
            }
        }
    }
    /**
     * Callers pass SUCCESS with success text and FAIL with failure text.
     */
    public void showMessage(String msg, int status) {
        showSnackMessage(parentLayout,msg, status);
    }

    /**
     * An agent counts as assigned when a name is present; phone numbers are not checked.
     */
    boolean isPickUpGuyAssigned(){

        return (order.getPickupguy_name()!=null);
    }
    boolean isDeliveryGuyAssigned(){

        return (order.getDeliveryguy_name()!=null);
    }

    /**
     * Finishes explicitly before the default Back handling.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * The isShowing checks make a repeated show or hide call do nothing.
     */
    @Override
    public void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    @Override
    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    protected void onStart() {

        super.onStart();
        isActivityVisible = true;
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Cleared so retry dialogs are not built after the screen stops.
        isActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActivityVisible = false;
        unregisterReceiver(CODUpdate);
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityVisible = true;

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is ignored here.
     */
    @Override
    public void onPause() {
        super.onPause();
        isActivityVisible = false;
        try {
            unregisterReceiver(notificationReceiver);
        }catch (IllegalArgumentException e){

        }
    }

    /**
     * Returns RESULT_OK with a notification_received flag to the launching screen.
     */
    @Override
    void updateList() {
        Intent notification_received = new Intent();
        notification_received.putExtra("notification_received", true);
        setResult(Activity.RESULT_OK, notification_received);
    }

    /**
     * Shows the inherited file_name text, green unless isFailed is set. uploadImageToS3 broadcasts
     * Download_Complete with matching file_name and failed extras.
     */
    @Override
    public void showDownloadCompleteMessage() {
        Snackbar snackbar = Snackbar.make(parentLayout, file_name, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        if (!isFailed)
            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonGreen));
        else
            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
        snackbar.show();
    }

    /**
     * Starts one transfer per name, looking each file up in the app's external Pictures directory.
     * Results arrive later through the listener, which broadcasts Download_Complete for the
     * snackbar and deletes uploaded files.
     */
    public void uploadImageToS3(ArrayList<String> fileList){
        for(int j=0;j<fileList.size();j++) {
            File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileList.get(j));

            // The object key replaces every underscore in the file name with a slash, e.g.
            // 12_pod_1.jpg is stored under 12/pod/1.jpg.
            TransferObserver observer = transferUtility.upload(
                    getResources().getString(R.string.BUCKET_NAME), /* The bucket to upload to */
                    file.getName().replace('_', '/'), /* The key for the uploaded object */
                    file        /* The file where the data to upload exists */
            );

            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // Only COMPLETED is handled; progress and other states are ignored.
                    if (state == TransferState.COMPLETED) {
                        // Handle a completed upload.
                        // deleting the file locally
                        fileNames.remove(file.getName());
                        Intent intent = new Intent("Download_Complete");
                        intent.putExtra("file_name", file.getName() + " Uploaded Successfully!!");
                        sendBroadcast(intent);
                        // The local copy at the transfer's path is deleted once the upload
                        // finishes.
                        File temp = new File(observer.getAbsoluteFilePath());
                        temp.delete();


                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                }

                @Override
                public void onError(int id, Exception ex) {
                    // The failed extra turns the resulting snackbar red.
                    Intent intent = new Intent("Download_Complete");
                    intent.putExtra("file_name", file.getName() + " Uploading Failed!!");
                    intent.putExtra("failed", true);
                    sendBroadcast(intent);
                    // remember the failed image so it can be uploaded later
                    File temp = new File(observer.getAbsoluteFilePath());
                    dm.addImage(temp.getName());
                }

            });
        }

    }

    /**
     * Applies a COD change only when the order ids match, ignoring case. A non-numeric amount
     * leaves -1 and nothing changes. Otherwise the order is updated, saved and shown, and
     * RESULT_OK is set.
     */
    @Override
    public void updateOrderCODAmount(String order_id, String cod_amount) {

        if(order.getId().equalsIgnoreCase(order_id)){

            double d = -1;
            try {
                // For example 250.5 parses to 250.5 and is shown as 250.5, without the RS. prefix
                // set in initializeUI.
                d = Double.parseDouble(cod_amount);
            }catch (NumberFormatException e){

            }

            if(d != -1){
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                order.setCod_amount(d);
                String json = gson.toJson(order);
                order.setJson_data(json);
                codAmount.setText(String.valueOf(d));
                setResult(Activity.RESULT_OK);

                // Saved after the display update so the stored order holds the new amount and
                // refreshed JSON snapshot.
                DataManager.getInstance(getApplicationContext()).updateOrder(order);
                showSnackMessage(parentLayout,"COD amount updated to " + d + " successfully" , SUCCESS);
            }

        }

    }
}
