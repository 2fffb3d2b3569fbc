/*
 * Builds a Volley string request whose headers carry a token authorization only when the caller
 * asks for it. The listener and error listener go straight to StringRequest.
 */
package in.teltevan.deliveryguy;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley string request that sends "Authorization: Token <auth_token>" when isAuthorized is true.
 */
public class CustomStringRequest extends StringRequest {

    private final String auth_token;
    private final boolean isAuthorized;

    public CustomStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener, String auth_token, boolean isAuthorized) {
        super(method, url, listener, errorListener);
        this.auth_token = auth_token;
        this.isAuthorized = isAuthorized;
    }

    /**
     * Builds a fresh map on each call and does not merge super.getHeaders(). When isAuthorized is
     * false the map is empty, and a null token would go out as the text "Token null".
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        if (isAuthorized) {
            headers.put("Authorization", "Token " + auth_token);
        }
        return headers;
    }
}
