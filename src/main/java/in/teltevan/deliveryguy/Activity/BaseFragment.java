package in.teltevan.deliveryguy.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Shared base for the list fragments: reacts to the "offline_update" broadcast of queued updates
 * being sent (START, STOP) and of orders moved away (REFRESH). Its host is a BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    public BroadcastReceiver offlineUpdate = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("KEY");
            if ("START".equals(key)) {
                showDialog();
            } else if ("STOP".equals(key)) {
                hideDialog();
            } else if ("REFRESH".equals(key)) {
                fetchOrders();
            }
        }
    };

    public void showDialog() {
    }

    public void hideDialog() {
    }

    void fetchOrders() {
    }

    public boolean isConnectedToInternet() {
        return ((BaseActivity) getActivity()).isConnectedToInternet();
    }
}
