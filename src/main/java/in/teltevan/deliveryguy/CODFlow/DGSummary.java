/*
 * Shows delivery guys with pending cash-on-delivery collections in a pull-to-refresh list, and
 * lets the user scan a QR code to start a collection. onCreate wires the views and the shared
 * dg_lis list with its adapter, then calls fetchDGs; a swipe also calls fetchDGs. Each successful
 * response rebuilds dg_lis in place, keeping only rows with an amount above zero, and refreshes
 * the adapter. The scan button opens QRReader for a result, and onActivityResult passes a success
 * or failure result back to this screen's own caller.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.CODFlow.DGSummaryModel.DGSummaryData;
import in.teltevan.deliveryguy.CODFlow.DGSummaryModel.DGSummaryResponse;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DGSummary extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    DGAdapter mAdapter;
    RelativeLayout buttonLayout;
    /**
     * Backing list handed to DGAdapter once; it is only cleared and refilled, never replaced, so
     * the adapter always sees this same instance.
     */
    private List<DGSummaryData> dg_lis;
    ContentLoadingProgressBar mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dgsummary);

        // toolbar, txtInternetStatus and parentLayout are not declared in this class, so they are
        // inherited from BaseActivity.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("DG Summary");
        }

        txtInternetStatus = findViewById(R.id.time);
        txtInternetStatus.setVisibility(View.GONE);
        parentLayout = findViewById(R.id.root_view);
        dg_lis = new ArrayList<>();
        mLoading = findViewById(R.id.mLoading);
        buttonLayout = findViewById(R.id.buttonLayout);

        Button mScan = findViewById(R.id.mScan);
        mScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a connection the scanner is not opened, and a snackbar is shown on
                // parentLayout instead.
                if (isConnectedToInternet()) {
                    Intent qr_reader = new Intent(DGSummary.this, QRReader.class);
                    startActivityForResult(qr_reader, READ_QR_CODE);
                } else {
                    showSnackMessageForNoInternet(parentLayout);
                }
            }
        });
        // Hidden until the first successful fetch makes it visible.
        buttonLayout.setVisibility(View.GONE);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        RecyclerView mRecyclerView = findViewById(R.id.dg_list);

        mAdapter = new DGAdapter(dg_lis);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        swipeRefreshLayout.setOnRefreshListener(this);
        fetchDGs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until the fetchDGs callback turns it off, on success or on error.
        swipeRefreshLayout.setRefreshing(true);
        fetchDGs();
    }

    void fetchDGs() {
        // GET with an empty JSON body; both callbacks hide mLoading and stop the refresh spinner
        // first.
        String url = getString(R.string.BASE_URL) + "/api/v3/cod/associated_dgs_collections/" ;
        DataManager.getInstance(this).jsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                new DataManager.VolleyJsonCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        mLoading.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        DGSummaryResponse object = gson.fromJson(response.toString(), DGSummaryResponse.class);
                        if (object.isSuccess()) {
                            // Clearing and notifying before the refill makes a refresh replace the
                            // rows rather than append to them.
                            dg_lis.clear();
                            mAdapter.notifyDataSetChanged();
                            buttonLayout.setVisibility(View.VISIBLE);
                            for (int i = 0; i < object.getPayload().getData().size(); i++) {
                                // Only rows whose amount is above zero are shown; for example, 0
                                // is dropped and 150.5 is kept.
                                if (Double.valueOf(object.getPayload().getData().get(i).getCod_amount()) > 0)
                                    dg_lis.add(object.getPayload().getData().get(i));
                            }

                            mAdapter.notifyDataSetChanged();
                        } else {
                            // A reply with success false goes through onError with the server
                            // message, so the spinners stop and the previous list stays shown; the
                            // message itself is not displayed.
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
        // RESULT_OK and COD_TRANSACTION_FAILED from the scan flow are forwarded unchanged and
        // close this screen; any other result keeps it open.
        if (resultCode == RESULT_OK) {
            // requestCode is not checked, so the result of any child activity is handled the same
            // way.
            setResult(RESULT_OK);
            finish();
        } else if (resultCode == COD_TRANSACTION_FAILED) {
            setResult(COD_TRANSACTION_FAILED);
            finish();
        }
    }

}
