package in.teltevan.deliveryguy.Services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * Keeps NetworkChangeReceiver registered for connectivity changes while it runs, since newer
 * Android no longer delivers that broadcast to receivers declared in the manifest.
 */
public class BroadcastReceiverService extends Service {

    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
