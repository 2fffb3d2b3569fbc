/*
 * Shows a delivery person's pending cash-on-delivery balance and salary deduction, and opens the
 * screens that move or review that cash. onCreate binds the views, hides them behind a spinner and
 * calls getPendingCODAmount, whose callback rounds both amounts, fills the text views and reveals
 * the layout. showElements then removes whichever action does not fit the stored team-lead flag.
 * The transfer and deposit buttons read the balance back from mBalance's text, so they depend on
 * that request having filled it. When a launched screen returns RESULT_OK, onActivityResult
 * repeats the hide-and-fetch cycle to refresh the figures.
 */
package in.teltevan.deliveryguy.CODFlow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.BaseActivity;
import in.teltevan.deliveryguy.CODFlow.DGAccountsModel.DGAccountsJsonResponse;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import org.json.JSONObject;

public class CODActivity extends BaseActivity {
    private static final String TAG = "CODActivity";

    TextView mBalance, mDeductionAmount;
    TextView mTransaction, mCollectFromDG;
    TextView mAmountLabel, mDeductionAmountLabel;
    View mLine1, mLine2, mLine3, mLine4;
    Button mBankDeposit, mTransferToTL;

    ContentLoadingProgressBar mLoading;
    /**
     * Set at the start of getPendingCODAmount and cleared in both callbacks; the transfer and
     * deposit handlers ignore taps while it is true.
     */
    boolean isLoading;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cod_activity);
        // toolbar is an inherited field, and the action bar is set up only when the layout
        // actually contains one.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("COD");
        }

        // Views must be bound before hideElements and the request callbacks touch them.
        initializeUI();

        hideElements();

        getPendingCODAmount();
    }

    /**
     * Fetches balances for the dg_id saved in DataManager; the body is an empty JSONObject because
     * the call is a GET. Both callbacks hide the spinner, but only a success with non-null data
     * reveals the layout, so a successful empty response leaves the content hidden.
     */
    void getPendingCODAmount() {
        isLoading = true;
        JSONObject jsonBody = new JSONObject();

        String url = getResources().getString(R.string.BASE_URL) + "/api/v3/deliveryguy/" +
                DataManager.getInstance(getApplicationContext()).readString("dg_id") + "/accounts";

        DataManager.getInstance(this).jsonObjectRequest(Request.Method.GET, url, jsonBody, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // Gson maps the raw JSON onto the response model classes.
                DGAccountsJsonResponse accountResponse = gson.fromJson(result.toString(), DGAccountsJsonResponse.class);

                mLoading.setVisibility(View.GONE);
                isLoading = false;
                if (accountResponse.isSuccess()) {
                    if (accountResponse.getPayload().getData() != null) {
                        showElements();

                        // Rounds to two decimals: 123.456 * 100.0 = 12345.6, Math.round gives
                        // 12346, and dividing by 100.0 gives 123.46. String.valueOf can still
                        // print a single decimal, e.g. 50.0.
                        double balance = Math.round(accountResponse.getPayload().getData().getCod_balance()*100.0) /100.0 ;
                        double deduction = Math.round(accountResponse.getPayload().getData().getSalary_deduction()*100.0) /100.0 ;

                        mBalance.setText(String.valueOf(balance));
                        mDeductionAmount.setText(String.valueOf(deduction));
                    }
                } else {
                    // Calls this callback's own onError, so a server-side failure is only logged,
                    // just like a network failure.
                    onError(accountResponse.getError().getMessage());
                }
            }

            @Override
            public void onError(String result) {
                Log.d(TAG, result);
                mLoading.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    /**
     * Binds every view and wires the four action buttons. txtInternetStatus and parentLayout are
     * inherited fields, and parentLayout is the anchor for every snackbar shown here.
     */
    void initializeUI() {
        mBalance = findViewById(R.id.mBalance);
        mDeductionAmount = findViewById(R.id.mDeductionAmount);
        mTransaction = findViewById(R.id.mTransaction);
        mCollectFromDG = findViewById(R.id.mCollectFromDG);

        mAmountLabel = findViewById(R.id.mAmountLabel);
        mDeductionAmountLabel = findViewById(R.id.mDeductionAmountLabel);
        mLine1 = findViewById(R.id.mLine1);
        mLine2 = findViewById(R.id.mLine2);
        mLine3 = findViewById(R.id.mLine3);
        mLine4 = findViewById(R.id.mLine4);

        mBankDeposit = findViewById(R.id.mBankDeposit);
        mTransferToTL = findViewById(R.id.mTransferToTL);

        mLoading = findViewById(R.id.mLoading);

        txtInternetStatus = findViewById(R.id.time);
        parentLayout = findViewById(R.id.root_view);


        // Team-lead action: opens DGSummary for a result under DG_SUMMARY. Like the other actions
        // it checks connectivity first and otherwise shows the no-internet snackbar.
        mCollectFromDG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnectedToInternet()) {
                    Intent dgSummary = new Intent(CODActivity.this, DGSummary.class);
                    startActivityForResult(dgSummary, DG_SUMMARY);
                } else {
                    showSnackMessageForNoInternet(parentLayout);
                }
            }
        });

        mTransaction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isConnectedToInternet()) {
                    Intent transactionHistory = new Intent(CODActivity.this, TransactionHistoryActivity.class);
                    startActivity(transactionHistory);
                } else {
                    showSnackMessageForNoInternet(parentLayout);
                }
            }
        });

        mTransferToTL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early while the balance request is still in flight.
                if(!isLoading) {
                    // do nothing
                } else {
                    return;
                }
                double value = 0;
                try {
                    // The balance comes from the displayed text, not the response; blank or
                    // non-numeric text throws and falls back to 0.
                    value = Double.parseDouble(mBalance.getText().toString());
                }catch (NumberFormatException ne){
                    value = 0;
                }
                // Only a positive balance opens order selection; zero or a negative value shows
                // the failure snackbar instead.
                if(value > 0) {

                    if (isConnectedToInternet()) {
                        // The extra set to true opens order selection in transfer-to-team-lead
                        // mode. SELECT_ORDER_FOR_TRANSFER tells this result apart from the bank
                        // deposit one.
                        Intent selectOrder = new Intent(CODActivity.this, SelectOrder.class);
                        selectOrder.putExtra("select_order_for_transfer", true);
                        startActivityForResult(selectOrder, SELECT_ORDER_FOR_TRANSFER);
                    } else {
                        showSnackMessageForNoInternet(parentLayout);
                    }
                }
                else{
                    showSnackMessage(parentLayout, "No COD amount to transfer", FAIL);
                }
            }
        });

        mBankDeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same in-flight guard and balance parsing as the transfer button.
                if(!isLoading) {
                    // do nothing
                } else {
                    return;
                }
                double value = 0;
                try {
                    value = Double.parseDouble(mBalance.getText().toString());
                } catch (NumberFormatException ne) {
                    value = 0;
                }
                if (value > 0) {
                    if (isConnectedToInternet()) {
                        // Same order selection screen with the extra set to false for bank
                        // deposit, under SELECT_ORDER_FOR_DEPOSIT.
                        Intent selectOrder = new Intent(CODActivity.this, SelectOrder.class);
                        selectOrder.putExtra("select_order_for_transfer", false);
                        startActivityForResult(selectOrder, SELECT_ORDER_FOR_DEPOSIT);
                    } else {
                        showSnackMessageForNoInternet(parentLayout);
                    }
                } else {
                    showSnackMessage(parentLayout, "No COD amount to transfer", FAIL);
                }

            }
        });
    }

    /**
     * Loading state: shows the spinner and removes every content view, buttons included, so no
     * action can be tapped until showElements runs. txtInternetStatus is hidden here, and
     * showElements does not show it again.
     */
    void hideElements() {
        mLoading.setVisibility(View.VISIBLE);

        mAmountLabel.setVisibility(View.GONE);
        mDeductionAmountLabel.setVisibility(View.GONE);
        mDeductionAmount.setVisibility(View.GONE);
        mBalance.setVisibility(View.GONE);
        mTransaction.setVisibility(View.GONE);
        mCollectFromDG.setVisibility(View.GONE);

        mLine1.setVisibility(View.GONE);
        mLine2.setVisibility(View.GONE);
        mLine3.setVisibility(View.GONE);
        mLine4.setVisibility(View.GONE);

        mBankDeposit.setVisibility(View.GONE);
        mTransferToTL.setVisibility(View.GONE);

        txtInternetStatus.setVisibility(View.GONE);
    }

    /**
     * Reveals all content, then trims it by role: a team lead loses Transfer to TL, and anyone
     * else loses Collect from DG together with mLine3.
     */
    void showElements() {
        mLoading.setVisibility(View.GONE);

        mAmountLabel.setVisibility(View.VISIBLE);
        mBalance.setVisibility(View.VISIBLE);
        mDeductionAmountLabel.setVisibility(View.VISIBLE);
        mDeductionAmount.setVisibility(View.VISIBLE);
        mTransaction.setVisibility(View.VISIBLE);
        mCollectFromDG.setVisibility(View.VISIBLE);

        mLine1.setVisibility(View.VISIBLE);
        mLine2.setVisibility(View.VISIBLE);
        mLine3.setVisibility(View.VISIBLE);
        mLine4.setVisibility(View.VISIBLE);

        mBankDeposit.setVisibility(View.VISIBLE);
        mTransferToTL.setVisibility(View.VISIBLE);

        boolean is_team_lead = DataManager.getInstance(this).readBoolean("is_teamlead");
        if(is_team_lead) {
            mTransferToTL.setVisibility(View.GONE);
        } else {
            mCollectFromDG.setVisibility(View.GONE);
            mLine3.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * requestCode is not checked, so RESULT_OK from any of the three screens started here
     * refreshes the balance. Any other code except COD_TRANSACTION_FAILED, such as a cancel,
     * leaves the screen unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5 is the result code used for a failed transaction
        if(resultCode == RESULT_OK){
            // Hiding first brings the spinner back and disables the buttons while the new figures
            // load.
            hideElements();
            getPendingCODAmount();
            showSnackMessage(parentLayout, "Transaction completed successfully", SUCCESS);
        } else if (resultCode == COD_TRANSACTION_FAILED) {
            showSnackMessage(parentLayout, "Transaction failed. Please retry.", FAIL);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
