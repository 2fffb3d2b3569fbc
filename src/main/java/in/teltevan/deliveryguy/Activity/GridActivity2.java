/*
 * Shows the rider's locally stored orders in a three-column grid grouped into vendor sections, in
 * either pickup mode (QUEUED) or delivery mode (INTRANSIT), chosen from the launching intent's
 * "tab" extra. refreshGridOrders reads vendors and orders from DataManager and rebuilds the shared
 * lists gridData, gridAdapterPosition and sections, which SimpleAdapter and
 * SectionedGridRecyclerViewAdapter render. The pickup, attempted and report buttons act on the ids
 * currently selected in SimpleAdapter: each confirms, sends a PUT carrying the ids and optional
 * location, and on a successful response updates local statuses, rebuilds the grid and sets
 * RESULT_OK. Sorting by customer or by id is a menu toggle that also rebuilds the grid.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Adapter.SectionedGridRecyclerViewAdapter;
import in.teltevan.deliveryguy.Adapter.SimpleAdapter;
import in.teltevan.deliveryguy.AppController;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.GridOrder;
import in.teltevan.deliveryguy.Data.Model.OrderJsonResponse;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnRefreshListener lets the swipe gesture call onRefresh, which reloads the grid
 * from local data.
 */
public class GridActivity2 extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Besides drawing the orders, the adapter holds the current selection (selectedOrders) and the
     * action mode that every request callback ends.
     */
    SimpleAdapter mAdapter;
    /**
     * Request code checked in onActivityResult; only a result with this code and RESULT_OK
     * triggers the success message and a refresh.
     */
    public static final int TRANSFER_CODE = 7;
    RecyclerView mRecyclerView;
    /**
     * Typed array passed to toArray so the section list becomes a Section[]; it is rebuilt at the
     * size of sections on each refresh.
     */
    SectionedGridRecyclerViewAdapter.Section[] dummy;
    private final String TAG = GridActivity2.class.getSimpleName();
    String auth_token;
    /**
     * After onCreate this holds either "QUEUED" or "INTRANSIT", and it selects both the orders
     * queried and the empty-grid message.
     */
    String order_status;
    private ProgressDialog pDialog;
    /**
     * One Section per vendor that has orders, giving the index in gridData where the vendor's
     * orders start and how many there are.
     */
    List<SectionedGridRecyclerViewAdapter.Section> sections;
    /**
     * Orders only, with each vendor's group appended in turn, so a section's start index and count
     * map straight onto this list.
     */
    ArrayList<GridOrder> gridData;
    ArrayList<String> vendorList;
    ArrayList<String> selectedOrders;
    /**
     * The same orders as gridData, but with a placeholder "vendor" entry in front of each group.
     * For vendors A with two orders and B with one, gridData is [a1, a2, b1], this list is [hdr,
     * a1, a2, hdr, b1], and sections are (0, A, 2) and (2, B, 1).
     */
    List<GridOrder> gridAdapterPosition;
    /**
     * Index in gridData where the next vendor section begins; reset to 0 at the start of each
     * refresh.
     */
    int startPosition;
    /**
     * Chooses the customer-sorted queries and comparator over the id-sorted ones; set from the
     * options menu.
     */
    boolean sortedByCustomer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView txtOrderStatus;
    public LinearLayout buttonLayout;
    public ImageButton pickup, attempted, report;
    /**
     * True between onStart/onResume and onPause/onStop.
     */
    boolean isActivityVisible;
    /**
     * Set by the reason picker's radio listener and read by its done button to decide whether the
     * remarks must supply the whole reason.
     */
    boolean isOtherOptionSelected;

    Toolbar mToolbar;
    /**
     * Reason text sent as "reported_reason" in the report request body.
     */
    String reported_reason;
    SectionedGridRecyclerViewAdapter mSectionedAdapter;
    MenuItem gridTransferIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid2);

        vendorList = new ArrayList<>();
        gridData = new ArrayList<>();
        selectedOrders = new ArrayList<>();
        gridAdapterPosition = new ArrayList<>();
        startPosition = 0;
        sortedByCustomer = false;

        dm = DataManager.getInstance(getApplicationContext());
        // The username is the rider's number; refreshGridOrders and the pickup handler compare it
        // with each order's pickup and delivery numbers.
        auth_token = dm.readString("auth_token");
        username = dm.readString("username");

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Only the first character of the tab extra matters: one starting with 'P' selects pickup
        // mode and any other first character selects delivery mode.
        order_status = getIntent().getStringExtra("tab");
        if (order_status.charAt(0) == 'P') {
            order_status = "QUEUED";
        } else {
            order_status = "INTRANSIT";
        }

        sections = new ArrayList<>();

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle("GridView");
            }
        }

        txtInternetStatus = findViewById(R.id.time);
        txtInternetStatus.setVisibility(View.GONE);

        parentLayout = findViewById(R.id.root_view);

        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setHasFixedSize(true);
        // Three columns per row; the sectioned adapter adds the vendor headers between groups.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_grid);
        buttonLayout = findViewById(R.id.buttonLayout);
        buttonLayout.setVisibility(View.GONE);

        txtOrderStatus = findViewById(R.id.txtOrderStatus);
        txtOrderStatus.setVisibility(View.GONE);

        pickup = findViewById(R.id.txtPickupTime);
        attempted = findViewById(R.id.attempted);
        report = findViewById(R.id.report);

        // In delivery mode only the report button remains, and it is given the long image to fill
        // the row.
        if (!order_status.equalsIgnoreCase("QUEUED")) {
            pickup.setVisibility(View.GONE);
            attempted.setVisibility(View.GONE);
            setImage(report, R.drawable.report_button_long);

        }

        // The adapter receives the gridData and gridAdapterPosition lists, which start empty here;
        // refreshGridOrders clears and refills these same list objects instead of assigning new
        // ones.
        mAdapter = new SimpleAdapter(this, gridData, gridAdapterPosition, username);
        // sections is still empty, so the sectioned adapter starts with no sections until the
        // first refresh.
        dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        mSectionedAdapter = new SectionedGridRecyclerViewAdapter(getApplicationContext(), mRecyclerView, mAdapter);
        mSectionedAdapter.setSections(sections.toArray(dummy));
        mRecyclerView.setAdapter(mSectionedAdapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting defers the first load to the UI thread's message queue after onCreate returns,
        // so the refresh spinner can be shown on a laid-out view.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshGridOrders();
            }
        });


        pickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The adapter's selection is read at click time, so it reflects whatever the user
                // has ticked so far.
                selectedOrders = mAdapter.selectedOrders;
                if (selectedOrders.size() > 0) {
                    if (isConnectedToInternet()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GridActivity2.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        alertDialog.setMessage("Are you sure ?");
                        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //make API call
                                String url = getResources().getString(R.string.BASE_URL) + "/api/v3/order/multiple_pickups/";
                                updateLastKnowLocation();
                                // A copy of the selected ids taken now, which the success handler
                                // uses to find the orders to update, independent of later changes
                                // to the adapter's list.
                                final ArrayList<String> selectedOrderIds = new ArrayList<>();
                                selectedOrderIds.addAll(selectedOrders);
                                final JSONObject body = new JSONObject();
                                try {
                                    // The ids are sent as a JSON array; the timestamp comes from
                                    // DataManager's current date-time.
                                    body.put("delivery_ids", new JSONArray(selectedOrders));
                                    body.put("pickedup_datetime", dm.getCurrentDateTime());
                                    // Location is refreshed just above and only sent when known,
                                    // so the body may carry no latitude or longitude.
                                    if (latitude != null) {
                                        body.put("latitude", latitude);
                                    }
                                    if (longitude != null) {
                                        body.put("longitude", longitude);
                                    }
                                } catch (JSONException e) {
                                }
                                // gridData is passed so the success handler can read each selected
                                // order's current status and assignees when deciding its new local
                                // status.
                                makePickUpCall(url, body, gridData, selectedOrderIds);
                            }
                        });

                        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    } else {
                        // With no connection no dialog is shown and nothing is sent.
                        showSnackMessageForNoInternet(parentLayout);
                    }
                } else {
                    // An empty selection gets a failure snackbar instead of a request.
                    String msg = "please select some orders first";
                    showMessage(msg, FAIL);
                }
            }
        });

        attempted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same flow as pickup, but it posts to the attempted endpoint with an
                // "attempted_datetime" stamp.
                selectedOrders = mAdapter.selectedOrders;
                if (selectedOrders.size() > 0) {
                    if (isConnectedToInternet()) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(GridActivity2.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        alertDialog.setMessage("Are you sure ?");
                        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //make API call
                                String url = getResources().getString(R.string.BASE_URL) + "/api/v3/order/multiple_pickup_attempted/";
                                final ArrayList<String> selectedOrderIds = new ArrayList<>();
                                selectedOrderIds.addAll(selectedOrders);
                                updateLastKnowLocation();
                                final JSONObject body = new JSONObject();
                                try {
                                    body.put("delivery_ids", new JSONArray(selectedOrders));
                                    body.put("attempted_datetime", dm.getCurrentDateTime());
                                    if (latitude != null) {
                                        body.put("latitude", latitude);
                                    }
                                    if (longitude != null) {
                                        body.put("longitude", longitude);
                                    }
                                } catch (JSONException e) {
                                }
                                // On success every selected id is set to PICKUPATTEMPTED locally.
                                makePickupAttemptedCall(url, body, selectedOrderIds);
                            }
                        });

                        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    } else {
                        showSnackMessageForNoInternet(parentLayout);
                    }
                } else {
                    String message = "please select some orders first";
                    showMessage(message, FAIL);
                }
            }
        });
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only connectivity is checked here; the selection is checked later, in
                // makeReportedApiCall, after the reason is chosen.
                if (isConnectedToInternet()) {
                    showReportedReasons();
                } else {
                    showSnackMessageForNoInternet(parentLayout);
                }
            }
        });
    }

    public void hideNoOrderMessage() {
        txtOrderStatus.setVisibility(View.GONE);
    }

    /**
     * The text depends on the mode; the view is made visible in either case.
     */
    public void showNoOrderMessage() {
        if (order_status.equalsIgnoreCase("QUEUED")) {
            txtOrderStatus.setText("No orders to pickup");
        } else if (order_status.equalsIgnoreCase("INTRANSIT")) {
            txtOrderStatus.setText("No orders to deliver");
        }
        txtOrderStatus.setVisibility(View.VISIBLE);
    }

    /**
     * This builds the reason picker. The reason is built up in the field reported_reason, which
     * starts empty for each dialog and which the listener overwrites on each radio change.
     * Choosing "others" clears it so the remarks box must supply the whole reason.
     */
    private void showReportedReasons() {
        reported_reason = null;
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.reported_resons);
        dialog.setTitle("Reason");
        final EditText dg_remarks = dialog.findViewById(R.id.dg_remarks);
        final RadioButton option1 = dialog.findViewById(R.id.option1);
        final RadioButton option2 = dialog.findViewById(R.id.option2);
        final RadioButton option3 = dialog.findViewById(R.id.option3);
        final RadioButton button = dialog.findViewById(R.id.others);
        final RadioGroup radioGroup = dialog.findViewById(R.id.reportedRadioGroup);
        // Each radio change overwrites the reason, so only the last choice counts; the others
        // option empties it and moves focus to the remarks box.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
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

                    case R.id.others:
                        reported_reason = "";
                        dg_remarks.requestFocus();
                        isOtherOptionSelected = true;
                        break;
                }
            }
        });

        TextView doneButton = dialog.findViewById(R.id.doneButton);
        TextView cancelButton = dialog.findViewById(R.id.cancelButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes on when a preset reason is set or remarks were typed; when neither holds,
                // the snackbar at the bottom asks for a reason and the dialog stays open.
                if (reported_reason != null && reported_reason != "" || !dg_remarks.getText().toString().isEmpty()) {
                    // With the others option the remarks replace the reason entirely, and empty
                    // remarks keep the dialog open with a prompt.
                    if (isOtherOptionSelected) {
                        if (dg_remarks.getText().toString().isEmpty()) {
                            Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason", Snackbar.LENGTH_LONG);
                            View snackBarView = snackbar.getView();
                            snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                            snackbar.show();
                        } else {
                            reported_reason = dg_remarks.getText().toString();
                            dialog.dismiss();
                            makeReportedApiCall();
                        }

                    } else if (!isOtherOptionSelected) {
                        // A preset option with no remarks is sent unchanged as the preset text.
                        if (dg_remarks.getText().toString().isEmpty()) {
                            // The dialog is dismissed before the request, so failures are reported
                            // by snackbar on the activity.
                            dialog.dismiss();
                            makeReportedApiCall();
                        } else {
                            // With a preset option, any remarks are appended after a space. For
                            // example, picking option1 with remarks "gate closed" sends "<option1
                            // text> gate closed". With no option, the remarks alone are sent.
                            reported_reason = reported_reason == null ? dg_remarks.getText().toString()
                                    : reported_reason + " " + dg_remarks.getText().toString();
                            dialog.dismiss();
                            makeReportedApiCall();
                        }
                    }

                } else {
                    Snackbar snackbar = Snackbar.make(parentLayout, "Please provide a reason", Snackbar.LENGTH_LONG);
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

    private void makeReportedApiCall() {
        // The selection is read after the reason is chosen; with nothing selected the reason is
        // dropped and only a failure message shows.
        selectedOrders = mAdapter.selectedOrders;
        if (selectedOrders.size() > 0) {

            String url = getResources().getString(R.string.BASE_URL) + "/api/v3/order/report/";
            final ArrayList<String> selectedOrderIds = new ArrayList<>();
            selectedOrderIds.addAll(selectedOrders);
            updateLastKnowLocation();
            final JSONObject body = new JSONObject();
            try {
                body.put("delivery_ids", new JSONArray(selectedOrders));
                // Unlike pickup and attempted, this body carries the reason but no timestamp.
                body.put("reported_reason", reported_reason);
                if (latitude != null) {
                    body.put("latitude", latitude);
                }
                if (longitude != null) {
                    body.put("longitude", longitude);
                }
            } catch (JSONException e) {
            }
            makeReportCall(url, body, selectedOrderIds);
        } else {
            String message = "please select some orders first";
            showMessage(message, FAIL);
        }
    }

    /**
     * All feedback goes through the base class snackbar on the root layout, with status choosing
     * the style.
     */
    public void showMessage(String msg, int status) {
        showSnackMessage(parentLayout, msg, status);
    }

    /**
     * The selectedOrders parameter hides the field of the same name, so this method works only
     * with the id snapshot passed in.
     */
    void makePickUpCall(String url, JSONObject body, final ArrayList<GridOrder> gridData, final ArrayList<String> selectedOrders) {
        pDialog.setMessage("Updating ...");
        // The progress dialog stays up until one of the callbacks hides it.
        showDialog();

        // DataManager sends the PUT and reports back through onSuccess or onError.
        dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                final GsonBuilder gsonBuilder = new GsonBuilder();
                final Gson gson = gsonBuilder.create();
                // The response is parsed with Gson; its isSuccess flag, not the HTTP result alone,
                // decides whether local data changes.
                final OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                // The dialog is hidden and the selection mode ended before isSuccess is checked,
                // so both happen even when the server reports failure.
                hideDialog();
                if (mAdapter.mActionMode != null) {
                    mAdapter.mActionMode.finish();
                }
                // When isSuccess is false no message is shown and no local status changes.
                if (object.isSuccess()) {
                    showMessage("Pickup updated successfully.", SUCCESS);

                    EventHelper.sendEvent("UX", "PickUpOrderUpdate"
                            , selectedOrders.size() + " orders picked up from grid view" + " User:" + username + " ,Version:" + getAppVersion());

                    // Only orders whose id is in the snapshot change. A QUEUED order whose trimmed
                    // pickup and delivery numbers match goes straight to OUTFORDELIVERY; one with
                    // no delivery number, or another rider's, becomes INTRANSIT; one whose
                    // delivery number is the user's but whose pickup number differs or is missing
                    // stays as it is. An INTRANSIT order delivered by the user becomes
                    // OUTFORDELIVERY.
                    for (int i = 0; i < gridData.size(); i++) {
                        GridOrder g = gridData.get(i);
                        if (selectedOrders.contains(g.getOrder_id())) {
                            if (g.getStatus().equals("QUEUED")) {

                                if (isPickUpGuyAssigned(g) && isDeliveryGuyAssigned(g) &&
                                        g.getPickupguy_number().trim().equals(g.getDeliveryguy_number().trim())) {
                                    dm.updateOrderStatus(g.getOrder_id(), "OUTFORDELIVERY");

                                } else if (isDeliveryGuyAssigned(g) && !username.equals(g.getDeliveryguy_number().trim())) {
                                    dm.updateOrderStatus(g.getOrder_id(), "INTRANSIT");

                                } else if (!isDeliveryGuyAssigned(g)) {
                                    dm.updateOrderStatus(g.getOrder_id(), "INTRANSIT");

                                }
                            } else if (isDeliveryGuyAssigned(g) && g.getStatus().equals("INTRANSIT") && username.trim().equals(g.getDeliveryguy_number().trim())) {
                                dm.updateOrderStatus(g.getOrder_id(), "OUTFORDELIVERY");

                            }
                        }
                    }
                    // The grid is rebuilt from the updated local data, and RESULT_OK tells the
                    // launching activity that order data changed.
                    refreshGridOrders();
                    setResult(RESULT_OK);
                }
            }

            @Override
            public void onError(String error) {
                hideDialog();
                VolleyLog.d(TAG, "Error: " + error);
                if (mAdapter.mActionMode != null) {
                    mAdapter.mActionMode.finish();
                }
                // On error nothing is changed locally; the user is asked to refresh and retry.
                showMessage("Pickup failed. Please refresh and try again", FAIL);
            }
        });
    }

    void makeReportCall(String url, final JSONObject body, final ArrayList<String> selectedOrders) {
        pDialog.setMessage("Updating ...");
        showDialog();

        dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                final GsonBuilder gsonBuilder = new GsonBuilder();
                final Gson gson = gsonBuilder.create();
                final OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                hideDialog();
                if (mAdapter.mActionMode != null) {
                    mAdapter.mActionMode.finish();
                }
                if (object.isSuccess()) {
                    // Each reported id is marked through DataManager before the grid is rebuilt.
                    for (int i = 0; i < selectedOrders.size(); i++) {
                        dm.updateOrderAsReported(selectedOrders.get(i));
                    }
                    showMessage("Order reported successfully!!!", SUCCESS);
                    refreshGridOrders();
                    setResult(RESULT_OK);
                }
            }

            @Override
            public void onError(String error) {
                hideDialog();
                VolleyLog.d(TAG, "Error: " + error);
                if (mAdapter.mActionMode != null) {
                    mAdapter.mActionMode.finish();
                }
                showMessage("Reporting failed. Please refresh and try again", FAIL);
            }
        });
    }

    void makePickupAttemptedCall(String url, JSONObject body, final ArrayList<String> selectedOrders) {
        pDialog.setMessage("Updating ...");
        showDialog();

        dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                final GsonBuilder gsonBuilder = new GsonBuilder();
                final Gson gson = gsonBuilder.create();
                final OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                hideDialog();
                if (mAdapter.mActionMode != null) {
                    mAdapter.mActionMode.finish();
                }
                if (object.isSuccess()) {
                    for (int i = 0; i < selectedOrders.size(); i++) {
                        // The refresh that follows queries only the QUEUED, INTRANSIT and
                        // OUTFORDELIVERY statuses.
                        dm.updateOrderStatus(selectedOrders.get(i), "PICKUPATTEMPTED");
                    }
                    refreshGridOrders();
                    setResult(RESULT_OK);
                    showMessage("Order attempted successfully.", SUCCESS);
                }
            }

            @Override
            public void onError(String error) {
                hideDialog();
                VolleyLog.d(TAG, "Error: " + error);
                if (mAdapter.mActionMode != null) {
                    mAdapter.mActionMode.finish();
                }
                showMessage("Update failed. Please refresh and try again", FAIL);
            }
        });
    }

    boolean isDeliveryGuyAssigned(GridOrder g) {
        // Only null counts as unassigned; an empty number counts as assigned.
        return g.getDeliveryguy_number() != null;
    }

    boolean isPickUpGuyAssigned(GridOrder g) {
        return g.getPickupguy_number() != null;
    }


    /**
     * Rebuilds the whole grid from local data each time; the DataManager reads return their lists
     * directly, so the spinner is switched on and off within this one call.
     */
    void refreshGridOrders() {
        swipeRefreshLayout.setRefreshing(true);
        // All shared grid state is reset first, so a refresh never appends to the previous
        // contents.
        gridData.clear();
        gridAdapterPosition.clear();
        startPosition = 0;
        sections.clear();
        ArrayList<String> queuedVendorlist = new ArrayList<>();

        // Pickup mode also takes in vendors that have INTRANSIT orders, and delivery mode those
        // with OUTFORDELIVERY orders, skipping duplicates, so the primary status's vendors come
        // first.
        vendorList = dm.getVendorNames(order_status);
        if (order_status.equals("QUEUED")) {
            ArrayList<String> intransitVendorList = dm.getVendorNames("INTRANSIT");
            for (int i = 0; i < intransitVendorList.size(); i++) {
                if (!vendorList.contains(intransitVendorList.get(i))) {
                    vendorList.add(intransitVendorList.get(i));
                }
            }
        }
        if (order_status.equals("INTRANSIT")) {
            ArrayList<String> outofDeliveryVendorList = dm.getVendorNames("OUTFORDELIVERY");
            for (int i = 0; i < outofDeliveryVendorList.size(); i++) {
                if (!vendorList.contains(outofDeliveryVendorList.get(i))) {
                    vendorList.add(outofDeliveryVendorList.get(i));
                }
            }
        }
        if (!vendorList.isEmpty()) {
            for (String vendor : vendorList) {
                ArrayList<GridOrder> orderArrayList;
                int i;
                // In delivery mode a vendor's group is its INTRANSIT orders without another
                // rider's pickup number, plus OUTFORDELIVERY orders whose delivery number is the
                // user's. In pickup mode it is all QUEUED orders plus INTRANSIT orders whose
                // delivery number is the user's.
                if (sortedByCustomer) {
                    if (order_status.equals("INTRANSIT")) {
                        orderArrayList = dm.getVendorOrdersSortByCustomer(vendor, order_status);
                        for (i = 0; i < orderArrayList.size(); i++) {
                            GridOrder g = orderArrayList.get(i);
                            if (isPickUpGuyAssigned(g) && !username.trim().equals(g.getPickupguy_number().trim())) {
                                // Removing shifts later items down one slot, and i-- makes the
                                // loop recheck that slot. For [a, b, c], removing a at i=0 gives
                                // [b, c], and i returns to 0 so b is checked.
                                orderArrayList.remove(g);
                                i--;
                            }
                        }

                        ArrayList<GridOrder> ofdOrders = dm.getVendorOrdersSortByCustomer(vendor, "OUTFORDELIVERY");
                        for (i = 0; i < ofdOrders.size(); i++) {
                            GridOrder g = ofdOrders.get(i);
                            if (isDeliveryGuyAssigned(g) && username.trim().equals(g.getDeliveryguy_number().trim())) {
                                orderArrayList.add(g);
                            }
                        }
                        // The appended orders come from a separate query, so the merged list is
                        // sorted again with the customer comparator.
                        Collections.sort(orderArrayList, GridOrder.GridOrderCustomerComparator);

                    } else {
                        orderArrayList = dm.getVendorOrdersSortByCustomer(vendor, "QUEUED");
                        ArrayList<GridOrder> intransitOrders = dm.getVendorOrdersSortByCustomer(vendor, "INTRANSIT");
                        for (i = 0; i < intransitOrders.size(); i++) {
                            GridOrder g = intransitOrders.get(i);
                            if (isDeliveryGuyAssigned(g) && username.trim().equals(g.getDeliveryguy_number().trim())) {
                                orderArrayList.add(g);
                            }
                        }
                        Collections.sort(orderArrayList, GridOrder.GridOrderCustomerComparator);

                    }
                } else {
                    if (order_status.equals("INTRANSIT")) {
                        orderArrayList = dm.getVendorOrdersSortByID(vendor, order_status);

                        for (i = 0; i < orderArrayList.size(); i++) {
                            GridOrder g = orderArrayList.get(i);
                            if (isPickUpGuyAssigned(g) && !username.trim().equals(g.getPickupguy_number().trim())) {
                                orderArrayList.remove(g);
                                i--;
                            }
                        }

                        ArrayList<GridOrder> ofdOrders = dm.getVendorOrdersSortByID(vendor, "OUTFORDELIVERY");
                        for (i = 0; i < ofdOrders.size(); i++) {
                            GridOrder g = ofdOrders.get(i);
                            if (isDeliveryGuyAssigned(g) && username.trim().equals(g.getDeliveryguy_number().trim())) {
                                orderArrayList.add(g);
                            }
                        }
                        // In id mode the merged list is re-sorted using GridOrder's own natural
                        // ordering.
                        Collections.sort(orderArrayList);

                    } else {
                        orderArrayList = dm.getVendorOrdersSortByID(vendor, "QUEUED");
                        ArrayList<GridOrder> intransitOrders = dm.getVendorOrdersSortByID(vendor, "INTRANSIT");
                        for (i = 0; i < intransitOrders.size(); i++) {
                            GridOrder g = intransitOrders.get(i);
                            if (isDeliveryGuyAssigned(g) && username.trim().equals(g.getDeliveryguy_number().trim())) {
                                orderArrayList.add(g);
                            }
                        }
                        Collections.sort(orderArrayList);

                    }
                }
                // A vendor whose orders were all filtered out gets no section and no header, so a
                // listed vendor may not appear.
                if (!orderArrayList.isEmpty()) {
                    sections.add(new SectionedGridRecyclerViewAdapter.Section(startPosition, vendor, orderArrayList.size()));
                    // The header placeholder goes only into gridAdapterPosition, keeping gridData
                    // and the section start indices header-free.
                    gridAdapterPosition.add(new GridOrder("vendor", "vendor", false));
                    gridData.addAll(orderArrayList);
                    gridAdapterPosition.addAll(orderArrayList);
                    // The next section starts where this vendor's orders end in gridData.
                    startPosition = gridData.size();
                }
            }
            // Vendors can exist while every order is filtered out, so emptiness is judged on
            // gridData and not on the vendor list.
            if (gridData.isEmpty()) {
                showNoOrderMessage();
            } else {
                hideNoOrderMessage();
            }
        } else {
            showNoOrderMessage();
        }
        // A fresh array sized to the new section count is filled by toArray and handed to the
        // sectioned adapter.
        dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        mSectionedAdapter.setSections(sections.toArray(dummy));
        swipeRefreshLayout.setRefreshing(false);
        // Both adapters are notified so that the sections and the underlying order cells redraw
        // together.
        mAdapter.notifyDataSetChanged();
        mSectionedAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grid, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else {
            switch (id) {

                // Sort choices set the flag, send an analytics event and rebuild the grid; the
                // selected menu item itself is not checked.
                case R.id.action_customer:
                    sortedByCustomer = true;
                    AppController.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("UX").setAction("SortByCustomer").setLabel("User:" + username + " ,Version:" + getAppVersion()).build());
                    refreshGridOrders();
                    break;

                case R.id.action_id:
                    sortedByCustomer = false;
                    AppController.getGaTracker().send(new HitBuilders.EventBuilder().setCategory("UX").setAction("SortById").setLabel("User:" + username + " ,Version:" + getAppVersion()).build());
                    refreshGridOrders();
                    break;

                default:
                    // Items this activity does not handle go to the base class, whose result is
                    // returned.
                    handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public void onRefresh() {
        refreshGridOrders();
    }

    @Override
    public void onBackPressed() {
        // The result set by earlier actions stays in place for the caller when the activity
        // closes.
        finish();
        super.onBackPressed();
    }

    @Override
    public void showDialog() {
        // The checks keep show and dismiss from being called twice when several steps call them in
        // sequence.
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

    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isActivityVisible = true;

    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, requestCode + " " + resultCode);
        // Other request codes or results are only logged. A successful transfer ends the selection
        // mode, rebuilds the grid and passes RESULT_OK on to this activity's caller.
        if (requestCode == TRANSFER_CODE && resultCode == RESULT_OK) {
            showMessage("Transferred successfully", SUCCESS);
            if (mAdapter.mActionMode != null) {
                mAdapter.mActionMode.finish();
            }
            refreshGridOrders();
            setResult(RESULT_OK);
        }

    }

}
