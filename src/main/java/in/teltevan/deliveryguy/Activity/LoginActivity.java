/*
 * Login screen that sends the entered number and password to the server and stores the returned
 * session data. A successful reply whose role is "deliveryguy" saves the session fields through
 * DataManager, starts the alarm manager and moves on to CheckInActivity. Any other reply, or a
 * failed request, shows a generic credentials error. On creation the screen also starts
 * BroadcastReceiverService and shows the current connection status.
 */
package in.teltevan.deliveryguy.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.LoginJsonResponse;
import in.teltevan.deliveryguy.R;
import in.teltevan.deliveryguy.Services.BroadcastReceiverService;
import in.teltevan.deliveryguy.TypefaceSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Path appended to the BASE_URL string resource to form the login endpoint.
     */
    private static final String LOGIN_URL = "/api/v3/login/";

    private String auth_token;
    private Button btnLogin;
    private EditText inputNumber;
    private EditText inputPassword;
    Toolbar mToolbar;
    // Progress dialog
    private ProgressDialog pDialog;

    View parentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // The DataManager instance is kept in dm, which checkLogin later uses to send the request
        // and store the session.
        dm = DataManager.getInstance(this);
        // The internet status text view is hidden at first; showNoInternetMessage and
        // hideNoInternetMessage switch it according to connectivity.
        txtInternetStatus = findViewById(R.id.time);
        txtInternetStatus.setVisibility(View.GONE);
        btnLogin = findViewById(R.id.email_sign_in_button);
        inputNumber = findViewById(R.id.number);
        inputPassword = findViewById(R.id.password);


        inputNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // IME_ACTION_NEXT moves from number to password; IME_ACTION_DONE on the password
                // submits.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    inputPassword.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });

        inputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginIn();
                    handled = true;
                }
                return handled;
            }
        });

        SpannableString title = new SpannableString("TelteVan");
        // The span covers the whole title, from 0 to its length, so every character uses the
        // custom typeface.
        title.setSpan(new TypefaceSpan(this, "algerian.ttf"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mToolbar = findViewById(R.id.toolbar);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setTitle(title);
        }

        // Progress dialog
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        parentLayout = findViewById(R.id.root_view);


        // Start the service
        Intent broadcastIntent = new Intent(this, BroadcastReceiverService.class);
        startService(broadcastIntent);

        if (!isConnectedToInternet()) {
            showNoInternetMessage();
        } else {
            hideNoInternetMessage();
        }

        // Login button Click Event
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginIn();

            }
        });

    }

    /**
     * Hides the keyboard first, then checks connectivity, then requires both fields to be
     * non-blank after trimming; the untrimmed values are what gets sent, so " 98765 " goes to the
     * server with its spaces.
     */
    void loginIn() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        if (isConnectedToInternet()) {
            hideNoInternetMessage();
            String number = inputNumber.getText().toString();
            String password = inputPassword.getText().toString();

            if (number.trim().length() > 0 && password.trim().length() > 0) {
                // Check for login
                checkLogin(number, password);
            } else {
                Snackbar snackbar = Snackbar.make(parentLayout, "Please enter the credentials!",
                        Snackbar.LENGTH_SHORT);
                View snackBarView = snackbar.getView();
                snackBarView.setBackgroundColor(getResources().getColor(R.color.buttonRed));
                snackbar.show();

            }

        } else {
            showSnackMessageForNoInternet(parentLayout);
        }
    }

    /**
     * Sends the login details to the server and stores the returned session data.
     */
    private void checkLogin(final String number, final String password) {
        pDialog.setMessage("Logging in ...");
        showDialog();

        // Body is {"username": number, "password": password}, sent as a POST through
        // dm.loginRequest.
        String url = getResources().getString(R.string.BASE_URL) + LOGIN_URL;
        JSONObject body = new JSONObject();
        try {
            body.put("username", number);
            body.put("password", password);
        } catch (JSONException e) {
            // Cant't happen
        }

        dm.loginRequest(Request.Method.POST, url, body,
                new DataManager.VolleyJsonCallBack() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        hideDialog();
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();
                        LoginJsonResponse loginJsonResponse = gson.fromJson(response.toString(), LoginJsonResponse.class);

                        // Both conditions must hold: the success flag, and a role equal to
                        // "deliveryguy" ignoring case. A successful login with any other role
                        // falls into the error branch.
                        if (loginJsonResponse.isSuccess() &&
                                loginJsonResponse.getPayload().getData().getRole().equalsIgnoreCase("deliveryguy")) {
                            // Each session field is written only when the server supplies it, so a
                            // missing field leaves any value stored earlier unchanged.
                            if (loginJsonResponse.getPayload().getData().getAuth_token() != null)
                                dm.writeString("auth_token", loginJsonResponse.getPayload().getData().getAuth_token());
                            if (loginJsonResponse.getPayload().getData().getUsername() != null)
                                dm.writeString("username", loginJsonResponse.getPayload().getData().getUsername());
                            if (loginJsonResponse.getPayload().getData().getId() != null)
                                dm.writeString("dg_id", loginJsonResponse.getPayload().getData().getId());
                            if (loginJsonResponse.getPayload().getData().getShift_start_datetime() != null)
                                dm.writeString("start_time", loginJsonResponse.getPayload().getData().getShift_start_datetime());
                            if (loginJsonResponse.getPayload().getData().getShift_end_datetime() != null)
                                dm.writeString("end_time", loginJsonResponse.getPayload().getData().getShift_end_datetime());
                            if (loginJsonResponse.getPayload().getData().is_teamlead() != null)
                                dm.writeBoolean("is_teamlead", loginJsonResponse.getPayload().getData().is_teamlead());
                            if (loginJsonResponse.getPayload().getData().getDg_name() != null)
                                dm.writeString("dg_name", loginJsonResponse.getPayload().getData().getDg_name());
                            // isUserLoggedIN is stored and the alarm manager started before
                            // CheckInActivity opens, and finish() takes login off the back stack.
                            dm.writeBoolean("isUserLoggedIN", true);
                            dm.startAlarmManager();

                            Intent intent = new Intent(LoginActivity.this, CheckInActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // A server error message is passed to onError, which still shows the
                            // generic credentials snack; the message itself only appears in the
                            // analytics event.
                            if (loginJsonResponse.getError() != null) {
                                onError(loginJsonResponse.getError().getMessage());
                            } else {
                                showSnackMessage(parentLayout, "Please enter the correct credentials!", FAIL);
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        hideDialog();
                        showSnackMessage(parentLayout, "Please enter the correct credentials!", FAIL);
                        // The analytics label includes the number the user entered, the app
                        // version and the error text.
                        EventHelper.sendEvent("LoginLogout", "Login",
                                "Login failed User:" + number + " ,Version:" + getAppVersion()+" ,Error:"+error);
                    }
                });
    }

    /**
     * Guarded like the dialog helpers elsewhere, so repeated calls do not show or dismiss twice.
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
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a still-visible progress dialog when the screen stops, so it is not left
        // attached to a window that is no longer shown.
        if (pDialog.isShowing())
            pDialog.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the progress dialog again on destroy, in case it is still showing at that point.
        if (pDialog.isShowing())
            pDialog.cancel();
    }
}
