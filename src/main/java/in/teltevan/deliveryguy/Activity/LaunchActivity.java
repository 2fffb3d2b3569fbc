/*
 * Picks the first screen from stored state and then finishes itself, so it never stays in the back
 * stack. Without an auth token it opens login, when the user is logged in but not yet checked in
 * it opens check-in, and otherwise it restarts the two background services and opens the order
 * list.
 */
package in.teltevan.deliveryguy.Activity;

import android.content.Intent;
import android.os.Bundle;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Services.BroadcastReceiverService;
import in.teltevan.deliveryguy.Services.LocationService;

public class LaunchActivity extends BaseActivity {

    Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataManager dm = DataManager.getInstance(getApplicationContext());
        // While this flag reads false, the stored auth token is cleared, which forces a fresh
        // login. The flag is then set, so the reset happens only once.
        if (!dm.readBoolean("opening_app_for_the_first_time_after_update")){
            dm.writeString("auth_token", null);
            dm.writeBoolean("opening_app_for_the_first_time_after_update",true);
        }

        String authToken=dm.readString("auth_token");

        // A null token, including the one just cleared above, always leads to LoginActivity.
        if(authToken==null) {
            intent = new Intent(this, LoginActivity.class);
        }
        else {
            boolean isAlreadyCheckedIn = dm.readBoolean("isAlreadyCheckedIn");
            if (!isAlreadyCheckedIn) {
                intent = new Intent(this, CheckInActivity.class);
            } else {
                // Restart the service
                stopService(new Intent(this, LocationService.class));
                startService(new Intent(this, LocationService.class));
                // Restart the service
                stopService(new Intent(this, BroadcastReceiverService.class));
                startService(new Intent(this, BroadcastReceiverService.class));
                intent = new Intent(this, OrderListActivity.class);
            }
        }
        startActivity(intent);
        finish();

    }

}
