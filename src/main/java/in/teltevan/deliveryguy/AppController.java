/*
 * Application subclass that keeps a static reference to itself and creates one Tracker and one
 * Volley RequestQueue on first request. getInstance returns null until onCreate has run. The queue
 * caches to a "volley" folder in the app's cache directory, and all requests added through
 * addToRequestQueue share it.
 */
package in.teltevan.deliveryguy;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.analytics.Tracker;

import java.io.File;

/**
 * The application: holds the one Volley request queue and the analytics tracker.
 */
public class AppController extends Application {

    private static AppController mInstance;
    private static Tracker mTracker;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public static synchronized Tracker getGaTracker() {
        // Static synchronized, so concurrent first calls still create only one tracker.
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on HurlStack directly: Volley.newRequestQueue also links the legacy Apache client.
            mRequestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            // Volley dispatches nothing until start() runs, so the queue is started as soon as it
            // is built.
            mRequestQueue.start();
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
