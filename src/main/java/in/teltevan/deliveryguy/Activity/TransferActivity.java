/*
 * Lets the user hand the orders in the "order_ids" intent extra to another delivery person chosen
 * from a list fetched from the server. onCreate wires up the cancel button, the search filter and
 * the list taps, then calls getAllDGGuys. That method loads delivery_guys and fills the adapter
 * through updateTheListView. A confirmed tap maps the chosen name back to a DGData, refuses the
 * user's own id, and calls transferOrder. On success transferOrder deletes the orders locally,
 * sets RESULT_OK, broadcasts a refresh and finishes; failures offer a retry dialog only while
 * isActivityVisible is true.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.DGData;
import in.teltevan.deliveryguy.Data.Model.DGJsonResponse;
import in.teltevan.deliveryguy.Data.Model.OrderJsonResponse;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends Activity {

    private final String TAG = TransferActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    /**
     * Relative path appended to the BASE_URL string resource in transferOrder; the body is sent
     * with PUT.
     */
    private static final String TRANSFER = "/api/v3/order/tl_transfer_orders/";
    /**
     * Filled by getAllDGGuys. The adapter holds only names, so a confirmed tap is mapped back to
     * its entry here by comparing names.
     */
    ArrayList<DGData> delivery_guys;
    /**
     * Sent as delivery_ids and deleted from local storage after a successful transfer; its size
     * also picks singular or plural wording in the confirmation.
     */
    ArrayList<String> order_ids;
    ListView dg_list;
    EditText search_text;
    /**
     * Set in onStart and onResume, cleared in onPause and onStop. Both error callbacks check it
     * before building an AlertDialog, so no error dialog is shown while the screen is hidden.
     */
    boolean isActivityVisible;
    SharedPreferences sharedPref;
    DataManager dm;
    Button cancelButton;

    /**
     * Value put under "KEY" in the "offline_update" broadcast sent after a successful transfer.
     */
    public static final String REFRESH = "REFRESH";

    /**
     * Holds display names only. The search box filters it, so list positions refer to the filtered
     * names, not to indexes in delivery_guys.
     */
    ArrayAdapter<String> arrayAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_transfer);
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a transfer request is running;
        // hideDialog or the lifecycle methods close it.
        pDialog.setCancelable(false);
        dm = DataManager.getInstance(this);
        delivery_guys = new ArrayList<>();
        Intent intent = getIntent();
        order_ids = intent.getStringArrayListExtra("order_ids");
        // Kept hidden until getAllDGGuys shows it when its request starts.
        findViewById(R.id.loadingPanel).setVisibility(View.GONE);
        dg_list = findViewById(R.id.dg_list);
        search_text = findViewById(R.id.search_text);
        cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransferActivity.this.finish();
            }
        });
        arrayAdapter =
                new ArrayAdapter<>(this, android.R.layout.select_dialog_singlechoice);
        dg_list.setAdapter(arrayAdapter);
        dg_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Copied into a final local because the nested YES listener needs it, and that
                // listener's own parameter shadows i.
                final int pos = i;
                String dg_name = arrayAdapter.getItem(i);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(TransferActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                if(order_ids.size() > 1) {
                    alertDialog.setMessage("Do you want to transfer these orders to " + dg_name + "?");
                } else{
                    alertDialog.setMessage("Do you want to transfer this order to " + dg_name + "?");
                }
                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Reads the name again by position from the adapter, which still reflects
                        // any active search filter.
                        String dg_name = arrayAdapter.getItem(pos);
                        DGData transferToDG = null;
                        // Case-insensitive name match with no early exit, so if two entries share
                        // a name, the later one in the list wins.
                        for(int j = 0; j < delivery_guys.size(); j++){
                            if(dg_name.equalsIgnoreCase(delivery_guys.get(j).getDg_name())){
                                transferToDG = delivery_guys.get(j);
                            }
                        }
                        // When no entry matches the name, the tap does nothing and shows no
                        // message.
                        if(transferToDG != null && delivery_guys.size() > 0){
                            // Compares the picked id with the stored "dg_id" as integers; parseInt
                            // throws NumberFormatException if either value is not numeric.
                            if(Integer.parseInt(transferToDG.getDg_id()) != Integer.parseInt(DataManager.getInstance(getApplicationContext()).readString("dg_id"))){
                                transferOrder(transferToDG);
                            } else {
                                Toast.makeText(getApplicationContext(), "You can not transfer order to yourself", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                alertDialog.show();
            }
        });
        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                (TransferActivity.this).arrayAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The list is fetched on every onCreate, so a recreated activity loads it again.
        getAllDGGuys();
    }

    /**
     * Shows the progress dialog and sends one PUT whose body is {"dg_id": target id,
     * "delivery_ids": [order_ids]}. The retry button in the error dialog calls this again with the
     * same target.
     */
    public void transferOrder(final DGData transferToDG) {
        String url = getString(R.string.BASE_URL) + TRANSFER;
        pDialog.setMessage("Transferring to " + transferToDG.getDg_name() + " ...");
        showDialog();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("dg_id", transferToDG.getDg_id());
            jsonObject.put("delivery_ids", new JSONArray(order_ids));
        } catch (JSONException e) {

        }

        dm.jsonObjectRequest(Request.Method.PUT, url, jsonObject, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {

                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                // The response is parsed into OrderJsonResponse, and its success flag decides
                // which path runs.
                OrderJsonResponse object = gson.fromJson(response.toString(), OrderJsonResponse.class);
                if(object.isSuccess()){
                    // Local orders are removed before the refresh broadcast goes out and the
                    // screen finishes.
                    dm.deleteOrder(order_ids);
                    TransferActivity.this.hideDialog();
                    TransferActivity.this.setResult(RESULT_OK);
                    Intent orderUpdate = new Intent("offline_update");
                    orderUpdate.putExtra("KEY", REFRESH);
                    sendBroadcast(orderUpdate);
                    finish();
                }
                else
                {
                    // A reply with success false goes through the same onError path as a network
                    // failure, carrying the server's error message.
                    onError(object.getError().getMessage());
                }
            }

            @Override
            public void onError(String error) {

                VolleyLog.d(TAG, "Error: " + error);
                TransferActivity.this.hideDialog();
                // Records an analytics event for each failed attempt, including the user name, the
                // target name, the app version and the error text.
                EventHelper.sendEvent("Functionality", "Transfer", "Transfer failed User:" + TransferActivity.this.dm.readString("username") + " ,TransferringTo:" + transferToDG.getDg_name() + " ,Version:" + getAppVersion() + " ,Error:" + error);
                if(isActivityVisible) {
                    AlertDialog.Builder dgGuysListDialog = new AlertDialog.Builder(TransferActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    dgGuysListDialog.setMessage("Error Occurred!!");
                    dgGuysListDialog.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry resends the same order list to the same delivery person.
                            transferOrder(transferToDG);
                        }
                    });

                    dgGuysListDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
                    dgGuysListDialog.show();
                }
            }
        });
    }

    /**
     * Clears delivery_guys, shows the loading panel, and GETs BASE_URL + "/api/v3/deliveryguy/" +
     * stored dg_id + "/tl_associated_dgs/" with an empty JSON body. On success it appends
     * payload.data and refreshes the list; on error it offers a retry that calls this method
     * again.
     */
    private void getAllDGGuys() {

        // Cleared first so that a retry does not append a second copy of the entries.
        delivery_guys.clear();
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        String url = getString(R.string.BASE_URL) +
                "/api/v3/deliveryguy/" +
                dm.readString("dg_id") +
                "/tl_associated_dgs/";
        JSONObject jsonObject = new JSONObject();
        dm.jsonObjectRequest(Request.Method.GET, url, jsonObject, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject object) {

                findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                DGJsonResponse dgJsonResponse = gson.fromJson(object.toString(), DGJsonResponse.class);
                // Entries from payload.data are appended in server order, and that order becomes
                // the list order.
                delivery_guys.addAll(dgJsonResponse.getPayload().getData());
                updateTheListView();
            }

            @Override
            public void onError(String error) {

                findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                VolleyLog.d(TAG, "Error: " + error);
                if(isActivityVisible) {
                    AlertDialog.Builder dgGuysListDialog = new AlertDialog.Builder(TransferActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    dgGuysListDialog.setMessage("Error Occurred!!");
                    dgGuysListDialog.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            getAllDGGuys();
                        }
                    });

                    dgGuysListDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });

                    dgGuysListDialog.show();
                }
            }
        });
    }

    /**
     * Shows the dialog only if it is hidden, so repeated calls stay harmless.
     */
    public void showDialog() {
        if(!pDialog.isShowing()) {
            pDialog.show();
        }
    }

    public void hideDialog() {
        if(pDialog.isShowing()) {
            pDialog.dismiss();
        }

    }

    /**
     * Appends every name from delivery_guys to the adapter in list order, then redraws it.
     */
    void updateTheListView(){
        for(int i = 0; i < delivery_guys.size(); i++){
            arrayAdapter.add(delivery_guys.get(i).getDg_name());
        }
        arrayAdapter.notifyDataSetChanged();
        hideDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivityVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivityVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityVisible = true;
    }

    /**
     * Returns the package versionName, or the literal string "null" if the package lookup fails;
     * only the failure analytics event uses it.
     */
    public String getAppVersion() {
        String appVersion = "null";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {

        }
        return appVersion;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityVisible = false;
        // Closes any running progress dialog when the screen leaves view.
        if(pDialog.isShowing()){
            pDialog.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(pDialog.isShowing()){
            pDialog.cancel();
        }
    }

}
