/*
 * Shows cash-on-delivery transactions in a RecyclerView and fetches them page by page from the
 * dg_transaction_history endpoint. onCreateView builds the list and adapter around one
 * orders_list, requests page 1, and installs a scroll listener that asks for the next page as the
 * user nears the end. Swipe-to-refresh goes back to page 1, whose result replaces the list instead
 * of extending it. The scroll listener, onRefresh and the fetch callbacks all share loading,
 * pageNumber and total_pages. Because total_pages starts at 1, no further page is requested until
 * a response reports the real count.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.CODFlow.TransactionHistoryModel.Transaction;
import in.teltevan.deliveryguy.CODFlow.TransactionHistoryModel.TransactionHistoryResponse;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TransactionHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    private final String TAG = TransactionHistoryFragment.class.getSimpleName();
    public TransactionHistoryAdapter mAdapter;
    /**
     * Backing list for the adapter: rows from each page are appended in arrival order, and it is
     * cleared when page 1 succeeds.
     */
    private List<Transaction> orders_list;
    /**
     * Page count from the last successful response; it caps how far scrolling can page.
     */
    int total_pages;
    /**
     * Highest page requested so far; it is raised before a request and rolled back when that
     * request fails.
     */
    int pageNumber;
    private SwipeRefreshLayout swipeRefreshLayout;
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * True while a request is in flight; the scroll listener does nothing while it is set.
     * onRefresh does not check it.
     */
    boolean loading;
    /**
     * Bottom spinner, shown for the first load and for each page fetch and hidden by both
     * callbacks.
     */
    ContentLoadingProgressBar mLoading;
    public TransactionHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transaction_history, container, false);
        mLoading = view.findViewById(R.id.mLoading);
        mLoading.setVisibility(View.GONE);
        // Created before the adapter so the adapter is built around this list, which later fetches
        // fill.
        orders_list = new ArrayList<>();
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        RecyclerView mRecyclerView  = view.findViewById(R.id.order_list);
        mAdapter = new TransactionHistoryAdapter(orders_list, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The same layout manager as mLayoutManager, cast so findFirstVisibleItemPosition can be
        // called.
        final LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();

        // Paging starts on page 1 and assumes a single page until the server reports total_pages.
        pageNumber = 1;
        total_pages = 1;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                              @Override
                                              public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                  // Read fresh on each scroll event: the children laid
                                                  // out now, the total adapter items and the index of
                                                  // the first visible row.
                                                  visibleItemCount = mLayoutManager.getChildCount();
                                                  totalItemCount = mLayoutManager.getItemCount();
                                                  pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                                                  // load the next page when within 5 items of the end
                                                  if (!loading) {
                                                      // Example: with 20 rows, first visible index 8 and 8
                                                      // children, 8 + 8 + 5 = 21 >= 20, so a fetch starts;
                                                      // with first visible index 5, 18 < 20 and nothing
                                                      // happens.
                                                      if ( (visibleItemCount + pastVisiblesItems+5) >= totalItemCount)
                                                      {
                                                          // Stops at the last page; with total_pages 3, page 3
                                                          // is the last one this requests.
                                                          if( pageNumber < total_pages)
                                                          {
                                                              // Raised before the call, and the call sets loading
                                                              // at once, so later scroll events are skipped until
                                                              // a callback runs.
                                                              pageNumber++;
                                                              mLoading.setVisibility(View.VISIBLE);
                                                              fetchTransactions(pageNumber);
                                                          }
                                                      }

                                                  }
                                              }
                                          });
        swipeRefreshLayout.setOnRefreshListener(this);
        mLoading.setVisibility(View.VISIBLE);
        // This page-1 load is what sets total_pages, so scrolling can only reach further pages
        // after it succeeds.
        fetchTransactions(pageNumber);
        return view;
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
        // The refresh indicator stays visible until one of the callbacks clears it.
        swipeRefreshLayout.setRefreshing(true);
        // Reset so that later scrolling goes on from page 2; total_pages keeps its old value until
        // the response arrives.
        pageNumber = 1;
        fetchTransactions(1);
    }

    /**
     * Sends a GET for one page of history. On success the new rows are added to orders_list, and
     * the list is replaced when page is 1. Both callbacks clear the loading flag and hide both
     * spinners, and a failed page is asked for again by the next scroll.
     */
    void fetchTransactions(final int page)
    {
        // Set before the request is sent, so scroll events that arrive in the meantime do not
        // start another fetch.
        loading = true;
        String url =getString(R.string.BASE_URL);
        // The page goes in as a query parameter; for example, page 3 ends the URL with
        // /dg_transaction_history/?page=3.
        url +="/api/v3/cod/dg_transaction_history/"+"?page="+page;

        // GET with an empty JSON body; results come back through the two callbacks below.
        DataManager.getInstance(getContext()).jsonObjectRequest(Request.Method.GET, url, new JSONObject(), new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {

                // The flag and both spinners are cleared before parsing, whatever the response
                // reports.
                loading = false;
                mLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // Parsed by reflection, so JSON keys must match the snake_case field names of the
                // model classes.
                TransactionHistoryResponse object = gson.fromJson(response.toString(),TransactionHistoryResponse.class);
                if(object.isSuccess())
                {
                    // Updated on every successful page, so the scroll limit follows the server's
                    // current page count.
                    total_pages = object.getPayload().getData().getTotal_pages();

                    // The list is cleared only after page 1 succeeds, so the old rows stay on
                    // screen if a refresh fails.
                    if(page==1)
                    {
                        orders_list.clear();
                    }
                    // Appends with no deduplication, so a page fetched twice shows its rows twice.
                    orders_list.addAll(object.getPayload().getData().getAll_transactions());
                    // A full adapter refresh covers both the append path and the replace path.
                    mAdapter.notifyDataSetChanged();
                }
                else
                {
                    // A failure the server reports takes the same rollback as a transport error;
                    // the message is not used.
                    onError(object.getError().getMessage());
                }
            }

            @Override
            public void onError(String error) {
                loading = false;
                // For example, a failed page 4 leaves pageNumber at 3. A failed page 1 leaves it
                // at 0, which still passes the pageNumber < total_pages check.
                pageNumber = page - 1;
                mLoading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
