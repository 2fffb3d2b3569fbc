/*
 * Shows one tab of a courier's order list, filtering a list of orders down to those that belong to
 * the tab's status. onCreate maps the tab name to a status. onCreateView builds the list and the
 * swipe-to-refresh control, then asks the hosting OrderListActivity to fetch orders from the
 * network, or from the local database when offline. The activity hands results back through
 * showOrders, showEmptyOrder or hideLoadingWhenThereIsError. Every instance made by newInstance is
 * kept in a static list so that a result from a detail screen can refresh all tabs at once. The
 * host must be an OrderListActivity, because both fetch methods cast getActivity() to it.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Adapter.OrderListAdapter;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = OrderFragment.class.getSimpleName();
    /**
     * Bundle key under which newInstance stores the tab name; onCreate reads it back with the
     * literal "Title", so the two must stay equal.
     */
    public static final String mTitle = "Title";
    private TextView txtOrderStatus;

    public OrderListAdapter mAdapter;
    /**
     * Backing list shared with the adapter; showOrders clears and refills it in place, so
     * replacing the list object would leave the adapter showing a stale list.
     */
    private List<Order> orders_listV2;
    private ProgressDialog pDialog;
    private SwipeRefreshLayout swipeRefreshLayout;

    Context mContext;
    Gson gson;
    GsonBuilder gsonBuilder;
    private String title;
    String auth_token, username;
    public Resources mResources;
    /**
     * Every fragment built by newInstance is added here until it is destroyed, so
     * onActivityResult can reach all tabs.
     */
    static ArrayList<OrderFragment> fragmentList = new ArrayList<>();
    static final int GRID_VIEW = 225;
    static final int ORDER_DETAIL_REQUEST = 1;


    // newInstance constructor for creating fragment with arguments
    public static OrderFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString(mTitle, title);
        OrderFragment orderFragment = new OrderFragment();
        // Registering before returning lets onActivityResult in any tab refresh this one as well.
        fragmentList.add(orderFragment);
        orderFragment.setArguments(args);
        return orderFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are set only by newInstance; a fragment created any other way has none, and
        // this call would then throw.
        title = getArguments().getString("Title");

        //Replace title by the TAB names assigned to their respective status
        if(title != null){
            // Tab names become the status strings that showOrders and showNoOrderMessage switch
            // on; for example "Pickup" becomes "QUEUED". Any other name passes through unchanged,
            // and showOrders then matches no case and shows an empty list.
            if(title.equalsIgnoreCase("PICKUP")){
                title = "QUEUED";
            } else if(title.equalsIgnoreCase("DELIVERY")){
                title = "INTRANSIT";
            } else if(title.equalsIgnoreCase("COMPLETED")){
                title = "DELIVERED";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order, container, false);
        mContext = getActivity().getApplicationContext();
        mResources = this.getResources();
        DataManager dm = DataManager.getInstance(getActivity().getApplicationContext());
        auth_token = dm.readString("auth_token");
        username = dm.readString("username");
        txtOrderStatus = rootView.findViewById(R.id.txtOrderStatus);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        orders_listV2 = new ArrayList<>();
        RecyclerView mRecyclerView = rootView.findViewById(R.id.order_list);
        // The adapter gets this fragment and the mapped status, not the raw tab name.
        mAdapter = new OrderListAdapter(orders_listV2, this, title, username);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        txtOrderStatus.setVisibility(View.GONE);
        // Replaces the application context set above, because a ProgressDialog needs an activity
        // context to show a window.
        mContext = getActivity();
        pDialog = new ProgressDialog(mContext);
        pDialog.setCancelable(false);
        gsonBuilder = new GsonBuilder();
        gson = gsonBuilder.create();
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posting to the refresh layout defers the first load until the view is attached, so the
        // spinner set in the fetch methods can actually appear.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if (isConnectedToInternet()){
                    fetchOrders(); // it's all relative to fragment life cycle
                }
                else{
                    fetchOrdersFromDB();
                }
            }
        });
        return rootView;
    }

    /**
     * Uses the same network-or-database choice as the first load and the pull-to-refresh handler.
     */
    public void refreshList(){
        if (isConnectedToInternet()){
            fetchOrders(); // it's all relative to fragment life cycle
        }
        else{
            fetchOrdersFromDB();
        }
    }

    @Override
    public void showDialog() {
        if (!pDialog.isShowing())
            pDialog.setMessage("Updating orders ...");
            // The dialog is shown only for the tab on screen, so hidden tabs do not each raise
            // one.
            if(isVisible()){
                pDialog.show();
            }
    }

    @Override
    public void hideDialog() {
        // A refresh runs only when a dialog was actually dismissed, which ties each reload to the
        // end of an update that showDialog announced.
        if (pDialog.isShowing()){
            pDialog.dismiss();
            refreshList();
        }
    }



    @Override
    public void onStart(){
        super.onStart();
        // The receiver listens for "offline_update" only while the fragment is started; onStop
        // unregisters it, so these two calls must stay paired.
        getActivity().registerReceiver(offlineUpdate, new IntentFilter("offline_update"));
    }

    @Override
    public void onStop(){
        super.onStop();
        getActivity().unregisterReceiver(offlineUpdate);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        fragmentList.remove(this);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void hideNoOrderMessage(){
        txtOrderStatus.setVisibility(View.GONE);
    }
    /**
     * Expects a mapped status; any other value leaves the previous text but still makes it
     * visible. Nothing happens once the fragment is detached.
     */
    public void showNoOrderMessage(String title){
        if(getActivity()!= null){
            if (title.equalsIgnoreCase("QUEUED")) {
                txtOrderStatus.setText(getActivity().getResources().getString(R.string.empty_pickup_tab_message));
            } else if (title.equalsIgnoreCase("INTRANSIT")) {
                txtOrderStatus.setText(getActivity().getResources().getString(R.string.empty_intransit_tab_message));
            } else if (title.equalsIgnoreCase("DELIVERED")) {
                txtOrderStatus.setText(getActivity().getResources().getString(R.string.empty_delivery_tab_message));
            }
            txtOrderStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        //Whenver the user drags top
        if (isConnectedToInternet()){
            fetchOrders(); // it's all relative to fragment life cycle
        } else{
            fetchOrdersFromDB();
        }
    }





    @Override
    void fetchOrders(){
        // Callbacks can arrive after the fragment is detached; the null check avoids the cast and
        // the fetch in that case.
        if(getActivity() != null){
            // The spinner stays on until the host calls showOrders, showEmptyOrder or
            // hideLoadingWhenThereIsError.
            swipeRefreshLayout.setRefreshing(true);
            ((OrderListActivity)getActivity()).fetchOrders();
        }
    }
    public void fetchOrdersFromDB(){
        if(getActivity()!=null){
            swipeRefreshLayout.setRefreshing(true);
            ((OrderListActivity)getActivity()).fetchOrdersFromDB();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, requestCode + " " + resultCode);

        // With data and the notification flag set, every registered tab refetches from the
        // network; with data but no flag, nothing happens; with null data, every tab reloads from
        // the database.
        if (requestCode == ORDER_DETAIL_REQUEST || requestCode == GRID_VIEW) {
            if (resultCode == Activity.RESULT_OK) {
                if(data!=null){
                    boolean fromNotification = data.getBooleanExtra("notification_received", false);
                    if (fromNotification) {
                        for(int i =0; i<fragmentList.size();i++){
                            fragmentList.get(i).fetchOrders();
                        }
                    }
                } else{
                    Log.d(TAG, "fragment refresh");
                    for(int i =0; i<fragmentList.size();i++){
                        fragmentList.get(i).fetchOrdersFromDB();
                    }
                }
            }
        }
    }

    /**
     * An order counts as assigned when the phone number is present, since callers compare it.
     */
    boolean isDeliveryGuyAssigned(Order order) {
        return order.getDeliveryguy_phonenumber() != null;
    }

    boolean isPickUpGuyAssigned(Order order) {
        return order.getPickupguy_name() != null;
    }



    //This function shows orders after their Acceptance/Rejection if their statuses are valid, i.e if they fall in the title category
    void showOrders(ArrayList<Order> ordersArrayList) {
        // Stops the spinner first, then rebuilds the backing list in place from the host's full
        // list of orders.
        swipeRefreshLayout.setRefreshing(false);
        orders_listV2.clear();

        for (int i = 0; i < ordersArrayList.size(); i++) {
            Order o = ordersArrayList.get(i);
                // title must be non-null here, since a switch on a null String throws.
                switch (title) {
                    case "QUEUED":
                        //Case when pick up and delivery guy are different
                        if (o.getStatus().equalsIgnoreCase("QUEUED") && (!orders_listV2.contains(o))) {
                            orders_listV2.add(o);
                        }

                        //Case when the Delivery guy is pick up guy too
                        if (o.getStatus().equals("INTRANSIT")) {
                            if (isDeliveryGuyAssigned(o)) {
                                if (username.trim().equals(o.getDeliveryguy_phonenumber().trim())) {
                                    orders_listV2.add(o);
                                }
                            }
                        }
                        break;

                    case "INTRANSIT":
                        // INTRANSIT orders: when both phones are known, the order is listed only
                        // if the two couriers differ and the user is the pickup courier; when only
                        // the pickup phone is known, it is always listed.
                        if (o.getStatus().equalsIgnoreCase("INTRANSIT") && (!orders_listV2.contains(o))) {
                            if(o.getPickupguy_phonenumber()!=null && o.getDeliveryguy_phonenumber()!=null){
                                if ((!o.getDeliveryguy_phonenumber().trim().equals(o.getPickupguy_phonenumber().trim())) && username.trim().equals(o.getPickupguy_phonenumber().trim())) {
                                    orders_listV2.add(o);
                                }
                            }else if(o.getPickupguy_phonenumber()!=null){
                                orders_listV2.add(o);
                            }
                        }
                        // Example: the user's number is pickup and a different number is delivery.
                        // The order is left out here but listed under DELIVERED, where the user is
                        // not the delivery courier. When both numbers match, it stays in this tab.
                        if (o.getStatus().equalsIgnoreCase("OUTFORDELIVERY") && (!orders_listV2.contains(o))) {
                            if( o.getPickupguy_phonenumber()!=null && o.getDeliveryguy_phonenumber()!=null){
                                if (o.getDeliveryguy_phonenumber().trim().equals(o.getPickupguy_phonenumber().trim())) {
                                    orders_listV2.add(o);
                                } else {
                                    if (!username.trim().equals(o.getPickupguy_phonenumber().trim())) {
                                        orders_listV2.add(o);
                                    }
                                }
                            } else if( o.getPickupguy_phonenumber()==null){
                                orders_listV2.add(o);
                            }
                        }

                        break;

                    case "DELIVERED":
                        // Finished and attempted orders all belong to the completed tab.
                        if ((o.getStatus().equalsIgnoreCase("DELIVERED") || o.getStatus().equalsIgnoreCase("PICKUPATTEMPTED") || o.getStatus().equalsIgnoreCase("DELIVERYATTEMPTED") && (!orders_listV2.contains(o)))) {
                            orders_listV2.add(o);
                        }
                        // An order out for delivery by someone else, or by nobody assigned, counts
                        // as done from the pickup courier's side.
                        if (o.getStatus().equals("OUTFORDELIVERY")) {
                            if (!isDeliveryGuyAssigned(o) || !username.trim().equals(o.getDeliveryguy_phonenumber().trim())) {
                                orders_listV2.add(o);
                            }
                        }
                        break;
                }
            }
        // An empty result shows the tab's own "no orders" message instead of a blank list.
        if (orders_listV2.size() == 0) {
            showEmptyOrder();
            mAdapter.notifyDataSetChanged();
        } else {
            hideNoOrderMessage();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The host can also call this directly; it clears the list, stops the spinner and shows the
     * tab's message.
     */
    void showEmptyOrder(){
        orders_listV2.clear();
        mAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        showNoOrderMessage(title);
    }


    /**
     * Stops the spinner and leaves the current list as it is.
     */
    void hideLoadingWhenThereIsError(){
        swipeRefreshLayout.setRefreshing(false);
    }
}
