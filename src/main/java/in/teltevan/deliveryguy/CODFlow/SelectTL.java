/*
 * Lets the user choose a team lead for the orders passed in the intent, then hands the orders,
 * amount and chosen lead to QRGen. The lead list is fetched once from the server and feeds a
 * spinner whose first entry is a fixed placeholder, so spinner position p maps to TLDetals index
 * p-1. The amount and the spinner stay hidden until that fetch succeeds. The Next menu action
 * checks connectivity and a real selection before launching QRGen. The result code QRGen returns
 * is then passed to this screen's caller.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.TLData.TLDetail;
import in.teltevan.deliveryguy.Data.Model.TLData.TLJsonResponse;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
* select TL and transfer the orders id's to that TL
* */

public class SelectTL extends BaseActivity implements AdapterView.OnItemSelectedListener{


    ContentLoadingProgressBar mLoading;
    Spinner mSpinner;
    /**
     * Spinner labels: index 0 is the placeholder, followed by team lead names in TLDetals order.
     */
    List<String> TLList;
    /**
     * Replaced by the server's list on success; it starts empty, so nothing can be looked up
     * before then.
     */
    ArrayList<TLDetail> TLDetals;
    ArrayAdapter<String> dataAdapter;
    TextView mAmount;
    ArrayList<String> order_ids;
    double total_cod_amount;
    private static final String TAG = "SelectTL";
    /**
     * Position currently chosen in the spinner; it starts at 0, the placeholder, so Next is
     * refused until the user picks a lead.
     */
    int selected_pos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tl);
        toolbar = findViewById(R.id.toolbar);
        parentLayout = findViewById(R.id.root_view);
        TLDetals = new ArrayList<>();
        selected_pos = 0;

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Select TL");
        }
        txtInternetStatus = findViewById(R.id.time);
        txtInternetStatus.setVisibility(View.GONE);
        parentLayout = findViewById(R.id.root_view);
        Intent intent = getIntent();
        // A missing amount reads as 0, which leaves the amount label with its layout text;
        // order_ids is null when the extra is absent and is forwarded to QRGen as it is.
        total_cod_amount = intent.getDoubleExtra("total_cod_amount", 0);
        order_ids = intent.getStringArrayListExtra("order_ids");

        mLoading = findViewById(R.id.mLoading);
        mLoading.setVisibility(View.GONE);
        mAmount = findViewById(R.id.mAmount);
        mSpinner = findViewById(R.id.mSpinner);
        mSpinner.setOnItemSelectedListener(this);

        TLList = new ArrayList<>();
        TLList.add("Select TL");

        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TLList);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Example: 1250.5 displays as "Amount - 1250.5rs", since the double goes through
        // String.valueOf.
        if (total_cod_amount > 0) {
            mAmount.setText("Amount - " + String.valueOf(total_cod_amount) + "rs");
        }
        // Both views stay hidden until getTLInfo succeeds; after a failed fetch they do not appear
        // on this screen.
        hideElements();
        getTLInfo(); // network call to get all tls
    }

    void hideElements() {
        mAmount.setVisibility(View.GONE);
        mSpinner.setVisibility(View.GONE);
    }

    void showElements() {
        mAmount.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.VISIBLE);
    }


    void getTLInfo() {
        mLoading.setVisibility(View.VISIBLE);
        JSONObject body = new JSONObject();
        String url = getString(R.string.BASE_URL) + "/api/v3/deliveryguy/teamleads/";
        DataManager.getInstance(this).jsonObjectRequest(Request.Method.GET, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                mLoading.setVisibility(View.GONE);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                TLJsonResponse object = gson.fromJson(response.toString(), TLJsonResponse.class);
                if (object.isSuccess()) {
                    showElements();
                    // Names are appended after the placeholder in the server's order, and the
                    // adapter is attached only after all of them are added.
                    TLDetals = object.getPayload().getData();
                    for (int i = 0; i < TLDetals.size(); i++) {
                        TLList.add(TLDetals.get(i).getDg_tl_name());
                    }
                    mSpinner.setAdapter(dataAdapter);
                } else {
                    mLoading.setVisibility(View.GONE);
                    // onError only hides the loader, so the views stay hidden and no lead can be
                    // selected.
                    onError(object.getError().getMessage());
                }
            }

            @Override
            public void onError(String error) {
                mLoading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_tl, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }

        // Without a connection Next only shows a snackbar; every path still falls through to
        // super.
        if(id == R.id.action_next){
            if (isConnectedToInternet()) {
                onNextPressed();
            } else {
                showSnackMessageForNoInternet(parentLayout);
            }
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selected_pos = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    void onNextPressed() {
        // Example: with entries ["Select TL", "A", "B"], choosing B gives selected_pos 2, which
        // reads TLDetals index 1.
        if (selected_pos == 0) {
            showSnackMessage(parentLayout, "Please select TL first", FAIL);
        } else {
            // the first spinner entry is the "Select TL" placeholder, therefore getting pos-1
            String selected_tl_id = TLDetals.get(selected_pos-1).getDg_tl_id();
            String selected_tl_name = TLDetals.get(selected_pos-1).getDg_tl_name();
            Log.d(TAG,"id "+selected_tl_id);

            Intent qrGen = new Intent(this, QRGen.class);
            qrGen.putStringArrayListExtra("order_ids", order_ids);
            qrGen.putExtra("total_cod_amount", total_cod_amount);
            qrGen.putExtra("tl_id", selected_tl_id);
            qrGen.putExtra("tl_name",selected_tl_name);
            // GENERATE_QR_CODE is not checked on return; only the result code is passed back.
            startActivityForResult(qrGen, GENERATE_QR_CODE);
        }
    }

    /**
     * Any child result of RESULT_OK or COD_TRANSACTION_FAILED closes this screen with the same
     * code, passing it up to whoever started SelectTL; other results leave the user here to pick
     * again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }else if(resultCode == COD_TRANSACTION_FAILED){
            setResult(COD_TRANSACTION_FAILED);
            finish();
        }
    }

}
