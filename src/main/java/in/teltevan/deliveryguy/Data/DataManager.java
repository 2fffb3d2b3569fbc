/*
 * Singleton that fetches orders and the delivery guy's profile over Volley, caches orders in a
 * local database through DatabaseHandler, and keeps session values through PreferencesHelper.
 * Authenticated calls send the token stored under "auth_token" and report back through the
 * callback interfaces declared at the end. getOrders replaces the cached orders with the server's
 * list and then arms an alarm through AlarmReceiver. The vendor and pending-count queries read
 * that cache and match orders against the phone number stored under "username". The first Context
 * passed to getInstance is kept for the life of the instance.
 */
package in.teltevan.deliveryguy.Data;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.AlarmManager.AlarmReceiver;
import in.teltevan.deliveryguy.AppController;
import in.teltevan.deliveryguy.CreateOrder.DGAssociatedVendorModel.Vendor;
import in.teltevan.deliveryguy.Data.Helper.DatabaseHandler;
import in.teltevan.deliveryguy.Data.Helper.PreferencesHelper;
import in.teltevan.deliveryguy.Data.Model.GridOrder;
import in.teltevan.deliveryguy.Data.Model.OfflineOrder;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.Data.Model.OrderJsonResponse;
import in.teltevan.deliveryguy.GetJsonObjectRequest;
import in.teltevan.deliveryguy.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a DataManager singleton class that handles all data requests
 * Holds reference to helpers like DB Manager, Preference Helper
 */

public class DataManager {

    /**
     * Singleton instance
     */
    private static DataManager instance = null;
    /**
     * Endpoint paths, appended to the BASE_URL string resource when each request is built.
     */
    final static String DG_PROFILE = "/api/v2/delivery_guy/profile/";
    final static String ORDERS = "/api/v3/order/";
    final static String CHECK_IN_URL = "/api/v3/deliveryguy/0/check_in/";


    private final Context context;
    private final DatabaseHandler db;
    private final PreferencesHelper preferencesHelper;
    /**
     * GSON object
     */
    private final GsonBuilder gsonBuilder = new GsonBuilder();
    /**
     * Shared Gson that parses order responses and also turns each order back into JSON for its
     * json_data field.
     */
    private final Gson gson = gsonBuilder.create();

    /**
     * One AlarmReceiver serves startAlarmManager, cancelAllAlarms and cancelOrdersAlarms.
     */
    private final AlarmReceiver alarmReceiver = new AlarmReceiver();

    /**
     * Private, so instances come only from getInstance; the database handler is created here once
     * and reused by every query.
     */
    private DataManager(Context c) {
        this.context = c;
        this.db = new DatabaseHandler(context);
        this.preferencesHelper = PreferencesHelper.getInstance(context);
    }

    /**
     * Creates the instance lazily; once it exists the Context argument is ignored, so later
     * callers share the first caller's Context.
     */
    public static DataManager getInstance(Context c) {
        if (instance == null) {
            instance = new DataManager(c);
        }
        return instance;
    }

    /**
     * Fetches all orders with the stored token; on success it replaces the cached orders and then
     * calls back, and the alarm is armed whether or not orders came back.
     */
    public void getOrders(final VolleyCallBack callback) {
        GetJsonObjectRequest orderReq = new GetJsonObjectRequest(preferencesHelper.readString("auth_token"),
                context.getString(R.string.BASE_URL) + ORDERS, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                // Gson maps the whole body, so the success flag, payload and error all come from
                // OrderJsonResponse.
                OrderJsonResponse orderJsonResponse = gson.fromJson(jsonObject.toString(), OrderJsonResponse.class);

                if (orderJsonResponse.isSuccess()) {

                    // An empty list still clears the cache, so orders from an earlier fetch do not
                    // linger after the server reports none.
                    if (orderJsonResponse.getPayload().getData().size() == 0) {
                        startAlarmManager();
                        db.removeOrders();
                        callback.onEmptyOrder();
                    } else {
                        // Old rows are removed before adding, so rows from earlier fetches do not
                        // mix with this list.
                        db.removeOrders();
                        ArrayList <Order> orderArrayList = new ArrayList<>();
                        orderArrayList.addAll(orderJsonResponse.getPayload().getData());

                        for (int i = 0; i < orderArrayList.size(); i++) {
                            Order temp = orderArrayList.get(i);
                            // Index i names the same Order in both lists because addAll keeps
                            // order; for example the third order's own JSON is stored on the third
                            // saved row.
                            temp.setJson_data(gson.toJson(orderJsonResponse.getPayload().getData().get(i)));
                            db.addOrder(temp);
                        }
                        startAlarmManager();
                        callback.onDataReceived(orderArrayList);
                    }

                } else {
                    // A reply with success false passes the server's error message instead of
                    // orders.
                    callback.onError(orderJsonResponse.getError().getMessage());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures pass Volley's exception message to the same onError
                // used for server-side failures.
                callback.onError(error.getMessage());
            }
        });
        // The request runs asynchronously; the listeners above fire later, after getOrders has
        // already returned.
        AppController.getInstance().addToRequestQueue(orderReq);

    }

    /**
     * getOrders calls this after every successful fetch, using the Context held by the singleton.
     */
    public void startAlarmManager() {
        alarmReceiver.setAlarm(context);
    }

    public ArrayList <Order> getOrdersFromDB() {
        return db.getAllOrders();
    }

    public ArrayList <Order> getOrdersFromDB(String status) {
        return db.getAllOrders(status);
    }

    public void clearDB() {
        db.removeAll();
    }

    public String getCurrentDateTime() {
        return db.getCurrentDateTime();
    }

    public void updateOrderAsReported(String id) {
        db.updateOrderAsReported(id);
    }

    public ArrayList <String> getVendorNames(String order_status) {
        return db.getVendorNames(order_status);
    }

    /**
     * Builds the distinct vendors of cached orders whose pickup phone equals the stored username
     * after trimming both; for example two orders from vendor A and one from B give [A, B] in
     * first-seen order.
     */
    public ArrayList <Vendor> getVendorDetails() {
        ArrayList <Order> orders = this.getOrdersFromDB();
        ArrayList <Vendor> vendors = new ArrayList<>();

        String username = this.readString("username");

        for (Order o : orders) {

            // Orders with no pickup phone number are skipped before trim is called on them.
            if(o.getPickupguy_phonenumber()!=null && o.getPickupguy_phonenumber().trim().equals(username.trim())) {
                Vendor v = new Vendor(o.getVendor_name(),o.getVendor_id());

                // contains uses Vendor.equals, so each id and name pair is added only on its first
                // occurrence, through a linear scan per order.
                if (!vendors.contains(v)) {
                    vendors.add(v);
                }
            }
        }
        return vendors;
    }

    public void updateOrderStatus(String id, String order_status) {
        db.updateOrderStatus(id, order_status);
    }

    public ArrayList <GridOrder> getVendorOrdersSortByCustomer(String vendor, String order_status) {
        return db.getVendorOrdersSortByCustomer(vendor, order_status);
    }

    public ArrayList <GridOrder> getVendorOrdersSortByID(String vendor, String order_status) {
        return db.getVendorOrdersSortByID(vendor, order_status);
    }

    public void updateOrder(Order order) {
        db.updateOrder(order);
    }

    public ArrayList <OfflineOrder> getAllOfflineOrders() {
        return db.getAllOfflineOrders();
    }

    public void addOfflineOrder(OfflineOrder order) {
        db.addOfflineOrder(order);
    }

    public void deleteOfflineOrder(String url, String created_at) {
        db.deleteOfflineOrder(url, created_at);
    }

    public void addImage(String fileName) {
        db.addImage(fileName);
    }

    public ArrayList<String> getAllOfflineImages() {
        return db.getAllOfflineImages();
    }

    public void deleteImage(String deleteFileName) {
        db.deleteImage(deleteFileName);
    }

    /**
     * Pass-throughs to PreferencesHelper; keys used in this class include auth_token, username,
     * start_time and end_time.
     */
    public void writeString(String key, String value) {
        preferencesHelper.writeString(key, value);
    }

    public String readString(String key) {
        return preferencesHelper.readString(key);
    }

    public void writeBoolean(String key, boolean value) {
        preferencesHelper.writeBoolean(key, value);
    }

    public boolean readBoolean(String key) {
        return preferencesHelper.readBoolean(key);
    }

    public void writeInt(String key, int value) {
        preferencesHelper.writeInt(key, value);
    }

    public int readInt(String key) {
        return preferencesHelper.readInt(key);
    }

    public void clearSharedPref() {
        preferencesHelper.clear();
    }

    /**
     * Parses the first 19 characters of a server timestamp as IST and returns it in dd MMM,yyyy
     * hh:mm a form, or an empty string when parsing fails; trailing fractions or offsets are cut
     * off before parsing.
     */
    public String formatDate(String time) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("IST"));
        Date newDate = null;
        try
        {
            // Callers must pass at least 19 characters: substring runs inside the try, but only
            // ParseException is caught.
            newDate = format.parse(time.substring(0, 19));
        }
        catch (ParseException e)
        {
        }
        // No time zone is set on this format, so the parsed instant is shown in the device's
        // default zone.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM,yyyy hh:mm a");
        return newDate != null ? displayFormat.format(newDate) : "";
    }


    /**
     * Preference keys under which getDGProfile stores the shift start and end strings.
     */
    public static final String DG_START_TIME = "start_time";
    public static final String DG_END_TIME = "end_time";

    /**
     * Fetches the profile and saves the shift times to preferences; it returns nothing and ignores
     * network errors, so callers read the values later through readString with these keys.
     */
    public void getDGProfile() {
        GetJsonObjectRequest dgProfileReq = new GetJsonObjectRequest(preferencesHelper.readString("auth_token"),
                context.getString(R.string.BASE_URL) + DG_PROFILE, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {

                // An empty JSON object leaves any shift times stored earlier untouched.
                if (jsonObject.length()!=0) {
                    String end_time = null;
                    String start_time = null;
                    try {
                        end_time = jsonObject.getJSONObject("data").getString("shift_end_datetime");
                        start_time = jsonObject.getJSONObject("data").getString("shift_start_datetime");
                    } catch (JSONException e) {
                        end_time = null;
                    }
                    preferencesHelper.writeString(DG_START_TIME, start_time);
                    preferencesHelper.writeString(DG_END_TIME, end_time);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        AppController.getInstance().addToRequestQueue(dgProfileReq);
    }

    public void cancelAllAlarms() {
        alarmReceiver.cancelAlarm(context);
    }

    public void cancelOrdersAlarms() {
        alarmReceiver.cancelOrdersAlarm(context);
    }

    /**
     * Sends a PUT with both coordinates as strings plus the app version; on success the response
     * body is discarded and an empty string is passed on.
     */
    public void dgCheckIn(final VolleyStringCallBack simpleCallBack, Double lat, Double lon, String app_version) {

        String url = context.getString(R.string.BASE_URL) + CHECK_IN_URL;

        JSONObject body = new JSONObject();
        try {
            // String.valueOf turns a null Double into the text "null" instead of failing.
            body.put("latitude", String.valueOf(lat));
            body.put("longitude", String.valueOf(lon));
            body.put("app_version", app_version);
        } catch (JSONException e) {

        }
        JsonObjectRequest dgCheckInRequest = new JsonObjectRequest(Request.Method.PUT, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                simpleCallBack.onSuccess("");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                simpleCallBack.onError(error.getMessage());
            }
        }) {
            // Volley calls getHeaders when it sends the request, so the token is read from
            // preferences at that point.
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap<>();
                headers.put("Authorization", "Token " + preferencesHelper.readString("auth_token"));
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(dgCheckInRequest);
    }

    /**
     * Sends any method, URL and body with the same Token and JSON headers as dgCheckIn, and hands
     * the raw response to the callback.
     */
    public void jsonObjectRequest(int method, String url, JSONObject body, final VolleyJsonCallBack callback) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.getMessage());
            }
        }) {
            @Override
            public Map getHeaders() throws AuthFailureError {
                Map headers = new HashMap<>();
                headers.put("Authorization", "Token " + preferencesHelper.readString("auth_token"));
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Same as jsonObjectRequest but without a getHeaders override, so no Authorization header is
     * attached.
     */
    public void loginRequest(int method, String url, JSONObject body, final VolleyJsonCallBack callback) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public void deleteOrder(ArrayList <String> ids) {
        db.deleteOrder(ids);
    }

    /**
     * Counts unreported orders awaiting pickup by the current user: QUEUED orders where the user
     * is the pickup or the delivery guy, plus INTRANSIT orders where the user is the delivery guy.
     * Phones match case-insensitively without trimming, unlike getVendorDetails.
     */
    public int getPendingPickups() {
        int count = 0;
        ArrayList <Order> pickups = db.getAllOrders("QUEUED");
        for (int i = 0; i < pickups.size(); i++) {
            // Orders whose is_reported is true are left out of the count.
            if(!pickups.get(i).is_reported()){
                if(pickups.get(i).getPickupguy_phonenumber()!=null && pickups.get(i)
                        .getPickupguy_phonenumber().equalsIgnoreCase(readString("username"))){
                    count++;
                }else if (pickups.get(i).getDeliveryguy_phonenumber()!=null && pickups.get(i).getDeliveryguy_phonenumber().equalsIgnoreCase(readString("username"))){
                    count++;
                }
            }
        }

        // INTRANSIT orders count only through the delivery role; their pickup phone is not
        // checked.
        pickups = db.getAllOrders("INTRANSIT");
        for (int i = 0; i < pickups.size(); i++) {
            if(!pickups.get(i).is_reported()){
                if( pickups.get(i).getDeliveryguy_phonenumber()!=null && pickups.get(i).getDeliveryguy_phonenumber().equalsIgnoreCase(readString("username"))){
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Counts unreported OUTFORDELIVERY orders whose delivery phone matches the stored username,
     * ignoring case.
     */
    public int getPendingDeliveries() {
        int count = 0;
        ArrayList <Order> deliveries = db.getAllOrders("OUTFORDELIVERY");
        for (int i = 0; i < deliveries.size(); i++) {
            if(!deliveries.get(i).is_reported()){
                if( deliveries.get(i).getDeliveryguy_phonenumber()!=null && deliveries.get(i).getDeliveryguy_phonenumber().equalsIgnoreCase(readString("username"))){
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * Callback for requests whose raw JSON response the caller parses itself.
     */
    public interface VolleyJsonCallBack {
        public void onError(String error);

        public void onSuccess(JSONObject response);
    }

    /**
     * Callback used by dgCheckIn, which passes an empty string on success.
     */
    public interface VolleyStringCallBack {
        public void onError(String error);

        public void onSuccess(String response);
    }

    /**
     * Callback for getOrders; onDataReceived and onEmptyOrder run only after the local cache has
     * been replaced.
     */
    public interface VolleyCallBack {
        public void onDataReceived(ArrayList <Order> orders);

        public void onEmptyOrder();

        public void onError(String error);
    }

}
