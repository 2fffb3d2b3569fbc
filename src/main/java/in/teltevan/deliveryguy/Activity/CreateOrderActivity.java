/*
 * Collects a queue of delivery entries for one vendor and uploads them as orders in a single
 * request. Entries are typed into a dialog and added to customerArrayList, which feeds the
 * RecyclerView adapter. The done menu item asks for confirmation, sends every entry together with
 * vendor_id, saves the returned orders in the local database and finishes with their ids as the
 * activity result. Back or Up with a non-empty queue asks before throwing the entries away. Two
 * counters record which dialog button added each entry, and both are reported in an analytics
 * event after a successful upload.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Adapter.CustomerAdapter;
import in.teltevan.deliveryguy.AppController;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Helper.DatabaseHandler;
import in.teltevan.deliveryguy.Data.Model.Customer;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.Data.Model.OrderJsonResponse;
import in.teltevan.deliveryguy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrderActivity extends BaseActivity {

    private final String TAG = CreateOrderActivity.class.getSimpleName();
    /**
     * Read from the launching Intent extras "id" and "name", so either is null when the extra is
     * absent; vendor_id goes into the request body, and vendor_name is the toolbar title and part
     * of the discard analytics label.
     */
    String vendor_id;
    String vendor_name;
    String auth_token;
    public RelativeLayout content_layout;
    /**
     * Queue of entries not yet uploaded; its emptiness decides whether placeOrder sends anything
     * and whether Back asks for confirmation.
     */
    ArrayList<Customer> customerArrayList;
    ImageView addOrder;
    SharedPreferences sharedPref;
    Toolbar toolbar;
    DatabaseHandler db;
    /**
     * Only the two dialog buttons add entries, and each increments exactly one of these counters,
     * so their sum equals customerArrayList.size() within one activity instance.
     */
    public int ordersViaAddAnotherButton;
    public int ordersViaDoneButton;

    // Progress dialog
    private ProgressDialog pDialog;

    private RecyclerView.Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order);
        Intent intent = getIntent();
        // The vendor fields are read before the toolbar is set up because vendor_name becomes its
        // title.
        vendor_id = intent.getStringExtra("id");
        vendor_name = intent.getStringExtra("name");
        ordersViaAddAnotherButton=0;
        ordersViaDoneButton=0;
        toolbar = findViewById(R.id.toolbar);

        // getSupportActionBar() is only used after setSupportActionBar, and only when the layout
        // actually contains a toolbar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(vendor_name);
        }
        parentLayout = findViewById(R.id.root_view);
        customerArrayList = new ArrayList<>();

        // The progress dialog cannot be cancelled by the user, so it stays up until hideDialog
        // runs in one of the request callbacks.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        sharedPref = getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        auth_token = sharedPref.getString("auth_token", "no token found");
        // Falls back to the string "null" when nothing is stored; the value appears in the
        // analytics labels.
        username = sharedPref.getString("username", "null");

        db = new DatabaseHandler(this);

        RecyclerView mRecyclerView = findViewById(R.id.order_list);
        // Declares that content changes never resize the RecyclerView, so adding entries does not
        // trigger a full layout of the list itself.
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter is built over customerArrayList, and each add in the dialog handlers is
        // followed by notifyDataSetChanged so the list is redrawn.
        mAdapter = new CustomerAdapter(customerArrayList, this);
        mRecyclerView.setAdapter(mAdapter);

        content_layout = findViewById(R.id.content_layout);

        addOrder = findViewById(R.id.addOrder);

        addOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCustomer();
            }
        });

    }

    /**
     * Checks run in order: an empty queue shows a FAIL message, no connection shows the offline
     * snack, and only otherwise is the YES/NO confirmation shown; nothing is sent until YES.
     */
    void placeOrder() {
        if (!customerArrayList.isEmpty()) {
            if (isConnectedToInternet()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateOrderActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                alertDialog.setMessage("Are you sure ?");

                alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String url = getString(R.string.BASE_URL) + "/api/v3/order/add_deliveries/";
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        ArrayList<Order> orderArrayList = new ArrayList<Order>();
                        JSONObject body = new JSONObject();
                        JSONObject jsonObject = null;
                        JSONArray jsonArray = new JSONArray();
                        // Each Customer is turned into a JSON string by Gson and parsed back into
                        // a JSONObject so it can go into the JSONArray; the keys are Customer's
                        // serialized field names.
                        for (Customer c : customerArrayList) {
                            try {
                                jsonObject = new JSONObject(gson.toJson(c));
                                jsonArray.put(jsonObject);
                            } catch (JSONException e) {
                                // It wont happen
                            }
                        }
                        try {
                            // Request body shape is {"deliveries": [...], "vendor_id": id}; with
                            // org.json, putting a null vendor_id removes the key instead of
                            // sending null.
                            body.put("deliveries", jsonArray);
                            body.put("vendor_id", vendor_id);
                        } catch (JSONException e) {
                            // It wont happen
                        }
                        makeCreateOrderApiCall(url, body);
                    }
                });

                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            } else {
                showSnackMessageForNoInternet(parentLayout);
            }
        }
        else {
            showMessage("Please add some order first", FAIL);
        }
    }

    void showMessage(String msg, int status) {
        showSnackMessage(parentLayout, msg, status);
    }

    /**
     * Shows the progress dialog, then PUTs the body through the shared DataManager; both callbacks
     * hide the dialog, so a failed request leaves the queue intact for another try.
     */
    void makeCreateOrderApiCall(final String url, JSONObject body) {
        pDialog.setMessage("Placing orders ...");
        showDialog();
        DataManager dm = DataManager.getInstance(CreateOrderActivity.this);
        dm.jsonObjectRequest(Request.Method.PUT, url, body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject response) {
                hideDialog();
                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();
                OrderJsonResponse orderResponse = gson.fromJson(response.toString(), OrderJsonResponse.class);

                // The label carries the queue size and the two button counters, e.g. three entries
                // added as two via Add another and one via Done give "created orders:3, via add
                // another button:2, via done button:1".
                EventHelper.sendEvent("UX", "NewOrderFlow",
                        "created orders:"+ customerArrayList.size()+ ", via add another button:"+ordersViaAddAnotherButton+
                                ", via done button:"+ordersViaDoneButton+ ", User:" + username + ", Version:" + getAppVersion());
                ArrayList<String> orderIds = new ArrayList<String>();
                // response.length() counts top-level keys, so an empty JSON object skips storing
                // and ends with an empty id list.
                if (response.length() != 0) {
                    ArrayList<Order> tempList = new ArrayList<Order>();
                    tempList.addAll(orderResponse.getPayload().getData());
                    // For each returned order its id is collected, and the whole order is
                    // serialized back into its json_data field before db.addOrder, so the stored
                    // record carries its full JSON.
                    for (int i = 0; i < tempList.size(); i++) {
                        Order temp = tempList.get(i);
                        orderIds.add(temp.getId());
                        temp.setJson_data(gson.toJson(temp));
                        db.addOrder(temp);
                    }

                }

                // RESULT_OK is returned even when orderIds is empty; the caller finds the ids
                // under the "order_ids" extra.
                Intent createdOrderIds = new Intent();
                createdOrderIds.putStringArrayListExtra("order_ids", orderIds);
                setResult(RESULT_OK, createdOrderIds);
                finish();
            }

            @Override
            public void onError(String error) {
                // The queue is not cleared on error, so the user can press done again to resend
                // the same entries.
                VolleyLog.d(TAG, "Error: " + error);
                showMessage("Adding orders failed, please try again after sometime.", FAIL);
                hideDialog();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // action_done starts the upload, and the Up arrow is routed to onBackPressed so the
        // unsent-orders confirmation also covers it.
        if (id == R.id.action_done) {
            placeOrder();
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a dialog with name, number and pincode fields; "Add another" keeps it open for the
     * next entry while "Done" adds and closes it.
     */
    void addNewCustomer() {
        final Dialog dialog = new Dialog(CreateOrderActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.add_customer);

        final EditText name = dialog.findViewById(R.id.name);
        final EditText number = dialog.findViewById(R.id.number);
        final EditText pincode = dialog.findViewById(R.id.pincode);
        TextView addButton = dialog.findViewById(R.id.add_another);
        TextView doneButton = dialog.findViewById(R.id.done);

        name.requestFocus();

        // The keyboard Next action moves focus from name to number, and the number field's
        // listener moves it on to pincode; returning true consumes the action.
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "actionid " + actionId);
                boolean handled = false;
                // IME_ACTION_NEXT moves focus name -> number -> pincode.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    number.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "actionid " + actionId);
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    pincode.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        pincode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                Log.d(TAG, "actionid " + actionId);
                // IME_ACTION_DONE here only hides the keyboard and adds nothing.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    View view = dialog.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    handled = true;
                }
                return handled;
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cname = name.getText().toString();
                String cnumber = number.getText().toString();
                String cpincode = pincode.getText().toString();
                // A valid entry needs a non-empty name, a number of at least 8 characters and a
                // pincode of exactly 6 characters; only lengths are checked, e.g. "98765432"
                // passes while "9876543" or a pincode "56001" fails.
                if (!cname.isEmpty() && !cnumber.isEmpty() && !cpincode.isEmpty() &&
                        cnumber.length() > 7 && cpincode.length() == 6) {
                    customerArrayList.add(new Customer(cname, cnumber, cpincode));
                    ordersViaDoneButton++;
                    mAdapter.notifyDataSetChanged();
                    dialog.dismiss();
                    Toast.makeText(CreateOrderActivity.this, "Order added to the queue", Toast.LENGTH_SHORT).show();
                    if (customerArrayList.size() > 0) {
                        // Once at least one entry exists, the content background switches to the
                        // windowBackground colour.
                        content_layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.windowBackground));
                    }
                } else if (cname.isEmpty() && cnumber.isEmpty() && cpincode.isEmpty()) {
                    dialog.dismiss();
                } else {
                    // The checks run in field order and only the first problem is shown.
                    if (cname.length() < 1) {
                        Toast.makeText(CreateOrderActivity.this, "Please enter customer name", Toast.LENGTH_SHORT).show();
                    } else if (cnumber.length() < 8) {
                        Toast.makeText(CreateOrderActivity.this, "Please enter correct mobile no", Toast.LENGTH_SHORT).show();
                    } else if (cpincode.length() != 6) {
                        Toast.makeText(CreateOrderActivity.this, "Please enter correct pincode", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        // Uses the same validation as Done, but on success clears the fields and refocuses name
        // for the next entry; with all fields empty it shows the name error instead of closing.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cname = name.getText().toString();
                String cnumber = number.getText().toString();
                String cpincode = pincode.getText().toString();
                if (!cname.isEmpty() && !cnumber.isEmpty()
                        && !cpincode.isEmpty() && cnumber.length() > 7 && cpincode.length() == 6) {
                    customerArrayList.add(new Customer(cname, cnumber, cpincode));
                    ordersViaAddAnotherButton++;
                    mAdapter.notifyDataSetChanged();
                    name.setText("");
                    number.setText("");
                    pincode.setText("");
                    name.requestFocus();
                    Toast.makeText(CreateOrderActivity.this, "Order added to the queue", Toast.LENGTH_SHORT).show();
                    if (customerArrayList.size() > 0) {
                        content_layout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.windowBackground));
                    }
                } else {
                    if (cname.length() < 1) {
                        Toast.makeText(CreateOrderActivity.this, "Please enter customer name", Toast.LENGTH_SHORT).show();
                    } else if (cnumber.length() < 8) {
                        Toast.makeText(CreateOrderActivity.this, "Please enter correct mobile no", Toast.LENGTH_SHORT).show();
                    } else if (cpincode.length() != 6) {
                        Toast.makeText(CreateOrderActivity.this, "Please enter correct pincode", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        dialog.show();
    }

    /**
     * The isShowing guards let showDialog and hideDialog be called repeatedly without showing or
     * dismissing the dialog twice.
     */
    public void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    public void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // With queued entries the user must confirm; YES logs the discarded count and finishes
        // without calling setResult, so the caller receives RESULT_CANCELED.
        if (customerArrayList.size() > 0){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateOrderActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            alertDialog.setMessage("You have not uploaded these orders yet!! Do you want to exit?");

            alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppController.getGaTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UX").setAction("DiscardedOrder").setLabel(customerArrayList.size()+" new created orders of "+vendor_name+" discarded by User:" + username + " ,Version:" + getAppVersion()).build());
                    finish();
                }
            });

            alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
        else{
            // With an empty queue the activity closes straight away.
            finish();
            super.onBackPressed();
        }

    }

}
