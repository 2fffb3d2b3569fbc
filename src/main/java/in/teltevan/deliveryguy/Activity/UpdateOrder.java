/*
 * Gathers delivery details for the order passed as "OrderObject": where it was handed over and,
 * when its COD amount is above zero, the amount collected. Then it opens PODActivity for proof of
 * delivery. onNextPressed requires a place, and for COD orders an amount that parses and equals
 * the order's amount exactly. When PODActivity returns RESULT_OK, its result intent gains
 * cod_amount, remarks and delivered_at extras and is passed back as this screen's result. A
 * "COD_UPDATE" receiver lets updateOrderCODAmount change the expected amount, save the order, and
 * report the new value when the user navigates Up.
 */
package in.teltevan.deliveryguy.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;

public class UpdateOrder extends BaseActivity {

    private static final String TAG =  UpdateOrder.class.getSimpleName();
    /**
     * Request code that links PODActivity's result to onActivityResult.
     */
    private static final int PODActivityForResult = 127;
    /**
     * Set by the radio group to CUSTOMER, RECEPTION, SECURITY or DOOR_STEP. While it is null,
     * onNextPressed will not continue.
     */
    String delivered_at;
    /**
     * Raw text of the amount field, stored once validation reaches parsing; returned as the
     * "cod_amount" extra.
     */
    String cod_amount;
    String remarks;
    ArrayList<String> fileNames;
    String url;
    String receiver;
    String signatureFileName;
    private static final String DELIVERED = "DELIVERED";
    private static final String QUEUED = "QUEUED";
    private static final String INTRANSIT = "INTRANSIT";
    private Order order;
    EditText txtCodAmount;
    private TextView mLabelCodTile;
    private TextView mLabelCodAmount;
    Toolbar mToolbar;
    private RadioGroup radioGroup;
    private RadioButton direct_customer;
    private RadioButton reception;
    private RadioButton security;
    private RadioButton door_step;
    private Spinner deliveryAtSpinner;
    View parentLayout;
    TextInputLayout tilAmount;
    Boolean isPOD;
    /**
     * Set by updateOrderCODAmount. The Up button then returns newCod as "new_cod" with
     * RESULT_CANCELED.
     */
    boolean isCODUpdated;
    double newCod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_order);
        this.order = (Order) getIntent().getSerializableExtra("OrderObject");
        parentLayout = findViewById(R.id.root_view);
        delivered_at = null;
        cod_amount = null;
        remarks = null;
        isCODUpdated = false;
        // -1 means no parsed new amount.
        newCod = -1;
        // Registered once, until onDestroy, so that COD updates also reach this screen while the
        // proof screen covers it.
        registerReceiver(CODUpdate, new IntentFilter("COD_UPDATE"));

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Order #" + this.order.getId());
        }

        this.direct_customer = findViewById(R.id.direct_customer);
        this.reception = findViewById(R.id.reception);
        this.door_step = findViewById(R.id.door_step);
        this.security = findViewById(R.id.security);
        this.radioGroup = findViewById(R.id.radioGroup);
        txtCodAmount = findViewById(R.id.codAmount);
        mLabelCodTile = findViewById(R.id.mLabelCodTitle);
        mLabelCodAmount = findViewById(R.id.mLabelCodAmount);
        tilAmount = findViewById(R.id.text_codAmount);
        tilAmount.setErrorEnabled(true);

        txtCodAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNextPressed();
                    handled = true;
                }
                return handled;
            }
        });

        // Orders with a COD amount of zero or less hide all COD views, and onNextPressed then
        // checks only the delivery place.
        if(order.getCod_amount() <= 0){
            mLabelCodAmount.setVisibility(View.GONE);
            txtCodAmount.setVisibility(View.GONE);
            mLabelCodTile.setVisibility(View.GONE);
        }else{
            mLabelCodAmount.setText("Amount to be collected " + order.getCod_amount());
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.direct_customer:
                        delivered_at = "CUSTOMER";
                        break;
                    case R.id.reception:
                        delivered_at = "RECEPTION";
                        break;
                    case R.id.security:
                        delivered_at = "SECURITY";
                        break;
                    case R.id.door_step:
                        delivered_at = "DOOR_STEP";
                        break;
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                // On Up navigation, the caller still learns of a changed COD amount through the
                // "new_cod" extra, even though the order was not delivered.
                if(isCODUpdated) {
                    Intent cod_amount_modified = new Intent();
                    cod_amount_modified.putExtra("new_cod", newCod);
                    setResult(RESULT_CANCELED, cod_amount_modified);
                }
                onBackPressed();
                break;
            case R.id.action_next:
                onNextPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_order, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request code 127 acts. The intent PODActivity returned carries the
        // extras back to this screen's caller.
        if (resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK) {
                if (requestCode == PODActivityForResult) {
                    if(cod_amount != null) {
                        data.putExtra("cod_amount", cod_amount);
                    }
                    // Empty remarks are not added to the result.
                    if (remarks != null && !remarks.isEmpty()){
                        data.putExtra("remarks", remarks);
                    }
                    if(delivered_at != null){
                        data.putExtra("delivered_at", delivered_at);
                    }
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }

    /**
     * Hides the keyboard, then validates the inputs in order: place first, then the amount for COD
     * orders. Each failure shows a snackbar or a field error, and it opens PODActivity only when
     * all checks pass.
     */
    void onNextPressed(){
        View view = this.getCurrentFocus();
        if (null != view) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if(order.getCod_amount() > 0) {
            if (delivered_at == null || txtCodAmount.getText().length() <= 0) {
                if (delivered_at == null) {
                    // The field error is cleared so that only the missing-place message shows.
                    tilAmount.setError(null);
                    showSnackMessage(parentLayout, "Please provide where did you deliver the order?", FAIL);
                } else if (txtCodAmount.getText().length() == 0) {
                    tilAmount.setError("Please enter cod amount");
                }
            } else {
                cod_amount = txtCodAmount.getText().toString();
                // -1 marks unparsable text, so a typed "abc", or a typed "-1", gets the "correct
                // cod amount" error.
                double cod = -1;
                try{
                    cod = Double.parseDouble(cod_amount);
                }catch (NumberFormatException e){

                }
                // Exact double comparison: with an order amount of 250.0, typing "250" parses to
                // 250.0 and passes, while "250.5" asks the user to contact the operations team.
                if (cod != order.getCod_amount() && cod != -1) {
                    tilAmount.setError(null);
                    showSnackMessage(parentLayout, "Please contact operation team to change cod amount", FAIL);

                }else if(cod == -1){
                    tilAmount.setError("Please enter correct cod amount");
                }
                else {
                    Intent proofOfDelivery = new Intent(this, PODActivity.class);
                    proofOfDelivery.putExtra("title", "POD");
                    // Passes an image prefix derived from the order, so the proof images can be
                    // tied to it.
                    proofOfDelivery.putExtra("imagePrefix", getImagePrefix(order));
                    startActivityForResult(proofOfDelivery, PODActivityForResult);
                }
            }
        }else{
            if (delivered_at == null) {
                showSnackMessage(parentLayout, "Please provide where did you deliver the order?", FAIL);
            } else {
                Intent proofOfDelivery = new Intent(this, PODActivity.class);
                proofOfDelivery.putExtra("title", "POD");
                proofOfDelivery.putExtra("imagePrefix", getImagePrefix(order));
                startActivityForResult(proofOfDelivery, PODActivityForResult);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"inside start()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"inside stop()");
        // Pairs with the registration in onCreate, so the receiver stays active for the screen's
        // whole lifetime.
        unregisterReceiver(CODUpdate);
    }

    @Override
    public void updateOrderCODAmount(String order_id, String cod_amount){
        if(order.getId().equalsIgnoreCase(order_id) ){
            newCod = -1;
            try{
                newCod = Double.parseDouble(cod_amount);
            }catch (NumberFormatException e){

            }
            if(newCod != -1)
            {
                order.setCod_amount(newCod);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // json_data is rebuilt after setting the amount, so the serialized copy saved by
                // updateOrder carries the new value.
                String json = gson.toJson(order);
                order.setJson_data(json);
                isCODUpdated = true;
                mLabelCodAmount.setText("Amount to be collected " + newCod);
                DataManager.getInstance(getApplicationContext()).updateOrder(order);
                showSnackMessage(parentLayout, "COD amount updated to " + newCod + " successfully", SUCCESS);
            }
        }
    }
}
