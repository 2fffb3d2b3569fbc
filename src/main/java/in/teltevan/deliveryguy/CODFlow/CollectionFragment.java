/*
 * Lists recent cash-on-delivery collections in a pull-to-refresh list. onCreateView creates the
 * list, hands it to a CollectionAdapter and starts fetchOrders, and each swipe calls fetchOrders
 * again. A successful response replaces the list contents, choosing which sections to include from
 * the stored team-lead flag. It then toggles the empty-state text and tells the adapter to redraw.
 * Both outcomes clear the spinner and the refresh indicator.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.BaseFragment;
import in.teltevan.deliveryguy.CODFlow.CollectionResponse.AssociatedDGCollection;
import in.teltevan.deliveryguy.CODFlow.CollectionResponse.CollectionJsonResponse;
import in.teltevan.deliveryguy.CODFlow.CollectionResponse.TLCollection;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CollectionFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shared with mAdapter by reference; fetchOrders changes it in place rather than replacing it,
     * which is how the adapter sees new rows.
     */
    private List<CODModelSelectOrder> orders_list;
    private SwipeRefreshLayout swipeRefreshLayout;
    ContentLoadingProgressBar mLoading;
    public CollectionAdapter mAdapter;

    TextView mNoTransactions;

    public CollectionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_collection, container, false);

        mLoading = v.findViewById(R.id.mLoading);
        mLoading.setVisibility(View.GONE);

        // A fresh list is created with each view, before the adapter that wraps it.
        orders_list = new ArrayList<>();
        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);

        RecyclerView mRecyclerView = v.findViewById(R.id.order_list);
        mNoTransactions = v.findViewById(R.id.mNoTransactions);

        hideNoTransactionText();

        mAdapter = new CollectionAdapter(orders_list, this);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setHasFixedSize(true);
        // LinearLayoutManager lays the cards out as a vertical list.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        swipeRefreshLayout.setOnRefreshListener(this);

        // The first load uses the centered spinner; later loads started by a swipe use the refresh
        // indicator instead.
        mLoading.setVisibility(View.VISIBLE);
        fetchOrders();

        return v;
    }

    void hideNoTransactionText() {
        mNoTransactions.setVisibility(View.GONE);
    }

    void showNoTransactionText() {
        mNoTransactions.setVisibility(View.VISIBLE);
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onRefresh() {
        // Makes sure the indicator shows; both callbacks turn it off.
        swipeRefreshLayout.setRefreshing(true);
        fetchOrders();
    }

    void fetchOrders() {
        // A GET with an empty body; the URL carries no user id, unlike the per-user accounts path.
        String url = getResources().getString(R.string.BASE_URL) + "/api/v3/cod/collections/";

        DataManager.getInstance(getContext()).jsonObjectRequest(Request.Method.GET, url, new JSONObject(), new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // The indicators are cleared before parsing, so they stop whether the response
                // reports success or failure.
                mLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                CollectionJsonResponse collectionJsonResponse = gson.fromJson(result.toString() , CollectionJsonResponse.class);

                if (collectionJsonResponse.isSuccess()) {
                    // Cleared only on success; a failed request leaves the previous rows on
                    // screen.
                    orders_list.clear();

                    if(collectionJsonResponse.getCollectionPayload().getData()!= null) {

                        // A team lead sees two sections: transfers from associated delivery people
                        // first, then their own collections. Each section is appended only when it
                        // is non-null and non-empty. Transfer entries use the four-argument
                        // constructor without a vendor, and delivery entries use the five-argument
                        // one.
                        if(DataManager.getInstance(getContext()).readBoolean("is_teamlead")) {
                            ArrayList<TLCollection> tlCollections = collectionJsonResponse.getCollectionPayload().getData().getTls_collections();
                            ArrayList<AssociatedDGCollection> associatedDGCollections = collectionJsonResponse.getCollectionPayload().getData().getAssociated_dg_collections();

                            if (    associatedDGCollections!=null &&
                                    associatedDGCollections.size() > 0) {
                                for (int i = 0; i < associatedDGCollections.size(); i++) {
                                    AssociatedDGCollection adc = associatedDGCollections.get(i);
                                    orders_list.add(new CODModelSelectOrder(adc.getDg_name(),
                                            adc.getCod_transferred(),
                                            adc.getTransferred_time(),
                                            adc.getDelivery_ids()));
                                }
                            }

                            if (    tlCollections!=null &&
                                    tlCollections.size() > 0) {
                                for (int i = 0; i < tlCollections.size(); i++) {
                                    TLCollection tlc = tlCollections.get(i);
                                    orders_list.add(new CODModelSelectOrder(tlc.getCustomer(), tlc.getVendor(),
                                            tlc.getCod_collected(), tlc.getDelivery_date_time(),
                                            tlc.getDelivery_id()));
                                }
                            }
                        } else {

                            // Everyone else gets only dg_collections, which share the TLCollection
                            // model and the same five-argument mapping.
                            ArrayList<TLCollection> DGCollections = collectionJsonResponse.getCollectionPayload().getData().getDg_collections();
                            if (    DGCollections != null &&
                                    DGCollections.size() > 0) {
                                for (int i = 0; i < DGCollections.size(); i++) {
                                    TLCollection tlc = DGCollections.get(i);
                                    orders_list.add(new CODModelSelectOrder(tlc.getCustomer(), tlc.getVendor(),
                                            tlc.getCod_collected(), tlc.getDelivery_date_time(),
                                            tlc.getDelivery_id()));
                                }
                            }
                        }
                    }

                    // The empty-state text follows the rebuilt list, including when data was null
                    // and nothing was added.
                    if(orders_list.size() == 0) {
                        showNoTransactionText();
                    } else {
                        hideNoTransactionText();
                    }

                    // A single full redraw once all rows have been added.
                    mAdapter.notifyDataSetChanged();

                } else {
                    mLoading.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    // Goes to this callback's own onError, which only clears the indicators, so
                    // the server's message is not shown.
                    onError(collectionJsonResponse.getError().getMessage());
                }
            }

            @Override
            public void onError(String result) {
                mLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
