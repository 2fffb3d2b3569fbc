/*
 * A Volley GET request that sends a token Authorization header and delivers the response body as a
 * JSONArray. The body is decoded with the charset from the response headers and cached according
 * to its cache headers. Decoding or JSON failures reach the error listener as a ParseError. An
 * error that carries a body is replaced by a VolleyError whose message is that body's text.
 */
package in.teltevan.deliveryguy;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class GetJsonArrayRequest extends JsonRequest<JSONArray>
{

	private String auth_token;


	public GetJsonArrayRequest(String auth_token,
			String url,
			Response.Listener<JSONArray> listener,
			Response.ErrorListener errorListener)
	{
		// A GET has no body, so null is passed as the request body.
		super(Method.GET, url, null, listener, errorListener);
		this.auth_token = auth_token;

		// Timeout of 10000 ms per attempt, with Volley's default retry count and backoff
		// multiplier.
		setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
		    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * Token "abc" gives "Authorization: Token abc"; a null token gives "Token null".
	 */
	@Override
	public Map getHeaders() throws AuthFailureError
	{
		Map headers = new HashMap();
		headers.put("Authorization", "Token " + auth_token);

		return headers;
	}

	/**
	 * The charset comes from the Content-Type header, with Volley's default charset when none is
	 * given.
	 */
	@Override
	protected Response<JSONArray> parseNetworkResponse(NetworkResponse response)
	{
		Response<JSONArray> result;
		try
		{
			String jsonString = new String(
			                               response.data, HttpHeaderParser.parseCharset(response.headers));
			result=Response.success(
			                        new JSONArray(jsonString),
			                        HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (UnsupportedEncodingException e)
		{
			result=Response.error(new ParseError(e));
		}
		catch (JSONException je)
		{
			result=Response.error(new ParseError(je));
		}
		return result;
	}

	/**
	 * The new error's message is the raw body decoded with the platform charset; it no longer
	 * carries the networkResponse, so status codes are lost downstream.
	 */
	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError)
	{
		if (volleyError.networkResponse!=null && volleyError.networkResponse.data!=null)
		{
			VolleyError error = new VolleyError(new String(volleyError.networkResponse.data));
			volleyError = error;
		}

		return volleyError;
	}
}
