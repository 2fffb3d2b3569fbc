/*
 * Runs the main order screen: a three-tab ViewPager of OrderFragment pages, plus menu actions that
 * open other screens, send bulk pickups, check out or log out. The activity fetches orders and
 * hands them to every tab that has a view. Results from the grid, order-creation and QR-scan
 * screens come back through onActivityResult, which forwards them to a tab, reloads orders from
 * the local database, or sends a pickup for the scanned ids. Network calls go through DataManager
 * callbacks under a non-cancelable ProgressDialog. The notification receiver is registered only
 * between onResume and onPause.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;

import in.teltevan.deliveryguy.CODFlow.CODActivity;
import in.teltevan.deliveryguy.CreateOrder.DGAssociatedVendorModel.Vendor;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.JsonResponse;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.R;
import in.teltevan.deliveryguy.Services.LocationService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home screen: the Pickup, Delivery and Completed tabs of orders, and a menu that opens the
 * grid, COD, new orders and parcel scanning, and checks out or logs out.
 */
public class OrderListActivity extends BaseActivity {

    /**
     * Each title is also the argument to OrderFragment.newInstance, and the array length sets both
     * the page count and the offscreen limit.
     */
    private static final String[] TABS = {"Pickup", "Delivery", "Completed"};
    private ProgressDialog pDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        dm = DataManager.getInstance(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Orders");
        }
        parentLayout = findViewById(R.id.root_view);
        txtInternetStatus = findViewById(R.id.time);
        // The connectivity banner is set once, from the state at creation.
        if (isConnectedToInternet()) {
            hideNoInternetMessage();
        } else {
            showNoInternetMessage();
        }

        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        ViewPager viewPager = findViewById(R.id.pager);
        // A limit of TABS.length − 1 (2) keeps all three pages alive, so shownFragments usually
        // finds every tab, not just the visible page and its neighbour.
        viewPager.setOffscreenPageLimit(TABS.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when no fragment exists for a position;
                // after recreation, restored fragments are reused instead.
                return OrderFragment.newInstance(TABS[position]);
            }

            @Override
            public int getCount() {
                return TABS.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TABS[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * The tabs whose views exist, so they can show orders.
     */
    ArrayList<OrderFragment> shownFragments() {
        // Fragments without a view are skipped because showing orders needs their views.
        // OrderFragments are gathered from the fragment manager rather than from the adapter.
        ArrayList<OrderFragment> fragments = new ArrayList<>();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OrderFragment && fragment.getView() != null) {
                fragments.add((OrderFragment) fragment);
            }
        }
        return fragments;
    }

    /**
     * Every shown tab receives the same full list. On error, tabs only stop their loading state
     * and keep whatever they were showing.
     */
    public void fetchOrders() {
        dm.getOrders(new DataManager.VolleyCallBack() {
            @Override
            public void onDataReceived(ArrayList<Order> orders) {
                for (OrderFragment fragment : shownFragments()) {
                    fragment.showOrders(orders);
                }
            }

            @Override
            public void onEmptyOrder() {
                for (OrderFragment fragment : shownFragments()) {
                    fragment.showEmptyOrder();
                }
            }

            @Override
            public void onError(String error) {
                for (OrderFragment fragment : shownFragments()) {
                    fragment.hideLoadingWhenThereIsError();
                }
            }
        });
    }

    /**
     * Reads the local database without a network call. An empty result shows the empty state in
     * each tab instead of an empty list.
     */
    public void fetchOrdersFromDB() {
        ArrayList<Order> orders = dm.getOrdersFromDB();
        for (OrderFragment fragment : shownFragments()) {
            if (orders.isEmpty()) {
                fragment.showEmptyOrder();
            } else {
                fragment.showOrders(orders);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_order_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true, and unknown ids fall through to super. Both grid entries
        // open GridActivity2 with the same request code, GRID_VIEW, and differ only in the "tab"
        // extra.
        switch (item.getItemId()) {
            case R.id.action_grid_pickup:
                startActivityForResult(new Intent(this, GridActivity2.class).putExtra("tab", "Pickup"), OrderFragment.GRID_VIEW);
                break;
            case R.id.action_grid_delivery:
                startActivityForResult(new Intent(this, GridActivity2.class).putExtra("tab", "Delivery"), OrderFragment.GRID_VIEW);
                break;
            case R.id.action_cod:
                startActivity(new Intent(this, CODActivity.class));
                break;
            case R.id.action_create_order:
                selectVendorForNewOrder();
                break;
            case R.id.action_scan_parcels:
                startActivityForResult(new Intent(this, QRReaderUtility.class), SCAN_QR_TO_SELECT_ORDERS);
                break;
            case R.id.action_check_out:
                checkOut();
                break;
            case R.id.action_logout:
                logOut();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    void selectVendorForNewOrder() {
        // With no vendors the method stops with a message instead of opening an empty chooser.
        final ArrayList<Vendor> vendors = dm.getVendorDetails();
        if (vendors.isEmpty()) {
            showSnackMessage(parentLayout, "No vendor to create orders for", FAIL);
            return;
        }
        // names[i] matches vendors[i], so the dialog's which index maps back to the chosen vendor.
        String[] names = new String[vendors.size()];
        for (int i = 0; i < vendors.size(); i++) {
            names[i] = vendors.get(i).getVendor_name();
        }
        AlertDialog.Builder vendorDialog = new AlertDialog.Builder(this);
        vendorDialog.setTitle("Create orders for");
        vendorDialog.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(OrderListActivity.this, CreateOrderActivity.class);
                intent.putExtra("id", vendors.get(which).getVendor_id());
                intent.putExtra("name", vendors.get(which).getVendor_name());
                // A RESULT_OK for this request code makes onActivityResult reload orders from the
                // database.
                startActivityForResult(intent, CreateOrderForVendor);
            }
        });
        vendorDialog.show();
    }

    /**
     * Picks up the parcels scanned in QRReaderUtility, as the grid's bulk pickup does.
     */
    void pickUpScannedOrders(ArrayList<String> orderIds) {
        // The location is refreshed first. Latitude and longitude are added only when non-null, so
        // the body may lack both.
        updateLastKnowLocation();
        JSONObject body = new JSONObject();
        try {
            // The scanned ids become a JSON array under "delivery_ids", for example ["12","15"]
            // for two parcels.
            body.put("delivery_ids", new JSONArray(orderIds));
            body.put("pickedup_datetime", dm.getCurrentDateTime());
            if (latitude != null) {
                body.put("latitude", latitude);
            }
            if (longitude != null) {
                body.put("longitude", longitude);
            }
        } catch (JSONException e) {
        }
        pDialog.setMessage("Updating ...");
        showDialog();
        // Success needs both a completed request and JsonResponse.isSuccess() on the body;
        // otherwise the failure message below is shown.
        dm.jsonObjectRequest(Request.Method.PUT, getString(R.string.BASE_URL) + MULTIPLE_PICKUPS, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                hideDialog();
                if (new Gson().fromJson(response.toString(), JsonResponse.class).isSuccess()) {
                    showSnackMessage(parentLayout, "Pickup updated successfully.", SUCCESS);
                    // Orders are fetched again so the tabs reflect the new pickups.
                    fetchOrders();
                } else {
                    // onError ignores its argument, so null here simply reuses the failure path.
                    onError(null);
                }
            }

            @Override
            public void onError(String error) {
                hideDialog();
                showSnackMessage(parentLayout, "Pickup failed. Please refresh and try again", FAIL);
            }
        });
    }

    void checkOut() {
        // When offline, nothing is sent and no local state changes.
        if (!isConnectedToInternet()) {
            showSnackMessageForNoInternet(parentLayout);
            return;
        }
        pDialog.setMessage("Checking out ...");
        showDialog();
        dm.jsonObjectRequest(Request.Method.PUT, getString(R.string.BASE_URL) + CHECK_OUT_URL, new JSONObject(), new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                hideDialog();
                // On success the shift state is reset in this order: location service stopped,
                // check-in flag cleared, both counters set to 0, order alarms canceled, then back
                // to the check-in screen.
                stopService(new Intent(getApplicationContext(), LocationService.class));
                dm.writeBoolean("isAlreadyCheckedIn", false);
                dm.writeInt("locationCount", 0);
                dm.writeInt("offlineOrderUpdateCount", 0);
                dm.cancelOrdersAlarms();
                startActivity(new Intent(OrderListActivity.this, CheckInActivity.class));
                finish();
            }

            @Override
            public void onError(String error) {
                hideDialog();
                // On failure nothing is reset, so the user stays checked in and can retry.
                showSnackMessage(parentLayout, "Check out failed. Please try again", FAIL);
            }
        });
    }

    void logOut() {
        // Log-out needs no network. It stops the location service, cancels all alarms, clears the
        // database and preferences, then opens login.
        stopService(new Intent(getApplicationContext(), LocationService.class));
        dm.cancelAllAlarms();
        dm.clearDB();
        dm.clearSharedPref();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Tells of an order assigned by a push message, then fetches the orders again.
     */
    @Override
    public void showNewOrderDialog() {
        // order_id is the inherited field, read when the dialog is built.
        AlertDialog.Builder newOrderDialog = new AlertDialog.Builder(this);
        newOrderDialog.setTitle("New order");
        newOrderDialog.setMessage("Order #" + order_id + " is assigned to you");
        newOrderDialog.setPositiveButton("OK", null);
        newOrderDialog.show();
        // The fetch starts immediately, without waiting for OK.
        fetchOrders();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // GRID_VIEW results are forwarded whatever their resultCode, and only to the first shown
        // tab. The other two cases act only on RESULT_OK.
        if (requestCode == OrderFragment.GRID_VIEW) {
            ArrayList<OrderFragment> fragments = shownFragments();
            if (!fragments.isEmpty()) {
                fragments.get(0).onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == RESULT_OK && requestCode == CreateOrderForVendor) {
            fetchOrdersFromDB();
        } else if (resultCode == RESULT_OK && requestCode == SCAN_QR_TO_SELECT_ORDERS) {
            // A null or empty list sends no request.
            ArrayList<String> selectedOrders = data.getStringArrayListExtra("selected_orders");
            if (selectedOrders != null && !selectedOrders.isEmpty()) {
                pickUpScannedOrders(selectedOrders);
            }
        }
    }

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
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps the calls paired; broadcasts
        // sent while paused are not received here.
        registerReceiver(notificationReceiver, new IntentFilter("Notification_Received"));
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(notificationReceiver);
    }
}
