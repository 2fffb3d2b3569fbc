/*
 * Wakeful broadcast receiver whose onReceive acts on no intent: it starts no service and keeps
 * nothing it receives.
 */
package in.teltevan.deliveryguy.GCM;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
