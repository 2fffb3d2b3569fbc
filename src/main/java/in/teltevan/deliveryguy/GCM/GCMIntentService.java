/*
 * Runs on the IntentService worker thread to get a GCM token for the configured sender and post it
 * to the server for the delivery guy stored in shared preferences. The result is recorded as the
 * SENT_TOKEN_TO_SERVER flag. It becomes true once the request is handed to the app's request
 * queue, and false if getting the token or queuing the request throws.
 */
package in.teltevan.deliveryguy.GCM;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.iid.InstanceID;

import in.teltevan.deliveryguy.AppController;
import in.teltevan.deliveryguy.CustomStringRequest;
import in.teltevan.deliveryguy.R;

import java.util.HashMap;
import java.util.Map;

public class GCMIntentService extends IntentService {
    /**
     * Used as the worker thread name and also as the lock that makes token work run one call at a
     * time.
     */
    private static final String TAG = "RegIntentService";
    SharedPreferences sharedPref;

    public GCMIntentService() {
        super(TAG);
    }

    String token ;
    private static final String TOKEN_URL="/api/v1/deliveryguy/%s/update_pushtoken/";

    @Override
    protected void onHandleIntent(Intent intent) {

       // Read before the try so that the catch block can record the failure with it.
       sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);

        try {
            // A string constant is interned, so every thread entering this block, in any instance,
            // takes the same lock.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken may block on the network; if it throws an IOException, the send is
                // skipped and the catch below runs.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),"GCM", null);
                Log.d(TAG, token);

                // With no stored auth_token, the literal "no token found" is passed as the auth
                // value.
                sendRegistrationToServer(token,sharedPref.getString("auth_token","no token found"));

                // Remember whether the generated token has been sent to the server.
                SharedPreferences.Editor editor = sharedPref.edit();
                // Set as soon as the request is queued; the listeners ignore the server's answer,
                // so this flag does not confirm that the server stored the token.
                editor.putBoolean("SENT_TOKEN_TO_SERVER", true);
                editor.commit();
            }
        } catch (Exception e) {
            // Any exception in the block, including one from getToken, marks the token as not
            // sent.
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("SENT_TOKEN_TO_SERVER", false);
            editor.commit();
        }

    }

    /**
     * Posts the token as form field push_token for the logged-in delivery guy; both response and
     * error are ignored.
     */
    public void sendRegistrationToServer(final String token,String auth_token) {
        // The URL is BASE_URL plus the path with the stored dg_id; if none is stored,
        // String.format writes the text null into the path.
        final CustomStringRequest strReq = new CustomStringRequest(Request.Method.POST,
                getResources().getString(R.string.BASE_URL)+String.format(TOKEN_URL, sharedPref.getString("dg_id", null)),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        },auth_token,true) {


            // Volley calls getParams to build the POST body, so push_token travels as a form
            // field; token is captured from the final parameter.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("push_token", token);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);

    }
}
