/*
 * Loads the user's COD collections from the server, turns each entry into a CODModelSelectOrder
 * and shows them in a RecyclerView through OrderAdapter. Swipe-to-refresh runs the same fetch
 * again. The select_order_for_transfer flag from the launching intent is only forwarded to the
 * adapter. A stored is_teamlead flag chooses which lists of the response are read. Results that
 * reach onActivityResult as RESULT_OK or COD_TRANSACTION_FAILED are passed back to this screen's
 * caller, and this screen then finishes.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.CODFlow.CollectionResponse.AssociatedDGCollection;
import in.teltevan.deliveryguy.CODFlow.CollectionResponse.CollectionJsonResponse;
import in.teltevan.deliveryguy.CODFlow.CollectionResponse.TLCollection;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
* lists the COD collections of the user
* a TL also sees the collections transferred to him by his DG's
* */

public class SelectOrder extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Built once in onCreate over orders_list, which fetchOrders refills in place before calling
     * notifyDataSetChanged.
     */
    public OrderAdapter mAdapter;

    ContentLoadingProgressBar mLoading;
    /**
     * Filled only by fetchOrders; it is cleared and rebuilt on each successful reply, never
     * swapped for a new list.
     */
    private List<CODModelSelectOrder> orders_list;
    private SwipeRefreshLayout swipeRefreshLayout;
    // following variable will tell if this page is called for OWN TRANSACTION TO TL
    boolean select_order_for_transfer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_order);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Select Order");
        }
        txtInternetStatus = findViewById(R.id.time);
        txtInternetStatus.setVisibility(View.GONE);
        parentLayout = findViewById(R.id.root_view);
        Intent intent = getIntent();
        // Defaults to false when the extra is absent.
        select_order_for_transfer = intent.getBooleanExtra("select_order_for_transfer", false);

        mLoading = findViewById(R.id.mLoading);
        mLoading.setVisibility(View.GONE);
        orders_list = new ArrayList<>();
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        RecyclerView mRecyclerView = findViewById(R.id.order_list);
        mAdapter = new OrderAdapter(orders_list, this, select_order_for_transfer);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The progress bar is shown for the first load only; later loads started by a swipe use
        // the refresh indicator instead.
        mLoading.setVisibility(View.VISIBLE);
        fetchOrders();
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
    public void onRefresh() {
        // The indicator stays on until one of the callbacks in fetchOrders turns it off.
        swipeRefreshLayout.setRefreshing(true);
        fetchOrders();
    }


    void fetchOrders() {
        // mActionMode is static on OrderAdapter, so an action mode left open from an earlier list
        // is finished before the list is reloaded.
        if (OrderAdapter.mActionMode != null)
            OrderAdapter.mActionMode.finish();

        String url = getString(R.string.BASE_URL) + "/api/v3/cod/collections/";
        DataManager.getInstance(this).jsonObjectRequest(Request.Method.GET, url, new JSONObject(), new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                mLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                CollectionJsonResponse object = gson.fromJson(response.toString(), CollectionJsonResponse.class);
                if (object.isSuccess()) {
                    // The list is cleared only on a successful reply, so after a failure the rows
                    // from the last load stay visible. If data is null, the list stays empty after
                    // notifyDataSetChanged.
                    orders_list.clear();
                    if (object.getCollectionPayload().getData() != null) {
                        // if the user is team lead associated_dg_collections and his own tls_collections will be there in data
                        if(DataManager.getInstance(getApplicationContext()).readBoolean("is_teamlead")){
                            ArrayList<TLCollection> tlCollections = object.getCollectionPayload().getData().getTls_collections();
                            ArrayList<AssociatedDGCollection> associatedDGCollections = object.getCollectionPayload().getData().getAssociated_dg_collections();

                            // Team-lead rows come in a fixed order: every associated DG transfer
                            // first, then the lead's own collections. Example: 2 DG transfers and
                            // 3 own collections give 5 rows, with the transfers at positions 0 and
                            // 1. The two kinds use different CODModelSelectOrder constructors:
                            // transfers pass the DG name, amount, time and getDelivery_ids, while
                            // own collections pass customer, vendor, amount, date and a single
                            // getDelivery_id.
                            if (associatedDGCollections != null && associatedDGCollections.size() > 0) {
                                for (int i = 0; i < associatedDGCollections.size(); i++) {
                                    AssociatedDGCollection adc = associatedDGCollections.get(i);
                                    orders_list.add(new CODModelSelectOrder(adc.getDg_name(), adc.getCod_transferred(),
                                            adc.getTransferred_time(), adc.getDelivery_ids()));
                                }
                            }
                            if (tlCollections != null && tlCollections.size() > 0) {
                                for (int i = 0; i < tlCollections.size(); i++) {
                                    TLCollection tlc = tlCollections.get(i);
                                    orders_list.add(new CODModelSelectOrder(tlc.getCustomer(), tlc.getVendor(),
                                            tlc.getCod_collected(), tlc.getDelivery_date_time(), tlc.getDelivery_id()));
                                }
                            }
                        } // if the user is normal dg only dg_collections will be there in data

                        else {
                            // For a user who is not a lead, dg_collections holds TLCollection
                            // entries, so its rows are built with the same five-argument
                            // constructor as a lead's own collections.
                            ArrayList<TLCollection> DGCollections = object.getCollectionPayload().getData().getDg_collections();
                            if (DGCollections != null && DGCollections.size() > 0) {
                                for (int i = 0; i < DGCollections.size(); i++) {
                                    TLCollection tlc = DGCollections.get(i);
                                    orders_list.add(new CODModelSelectOrder(tlc.getCustomer(), tlc.getVendor(),
                                            tlc.getCod_collected(), tlc.getDelivery_date_time(), tlc.getDelivery_id()));
                                }
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Routes the failure to onError, which only hides the loaders again; the list
                    // keeps its previous rows.
                    mLoading.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    onError(object.getError().getMessage());
                }
            }

            @Override
            public void onError(String error) {
                mLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked: any child result of RESULT_OK or COD_TRANSACTION_FAILED
        // is forwarded and closes this screen, while other codes, such as a cancelled child, keep
        // it open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }else if(resultCode == COD_TRANSACTION_FAILED){
            setResult(COD_TRANSACTION_FAILED);
            finish();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }
}
