/*
 * Checks with Robolectric that the view with id time on the login screen turns visible when the
 * network goes offline and disappears again when it comes back. Each change calls setOnline and
 * then broadcasts the connectivity action through the application. The BroadcastReceiverService is
 * created before the activity is set up.
 */
package in.teltevan.deliveryguy.Services;

import android.net.ConnectivityManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import in.teltevan.deliveryguy.Activity.LoginActivity;
import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

public class NetworkChangeReceiverTest extends AppTest {

    static void networkChanges(boolean online) {
        setOnline(online);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void theConnectionBannerFollowsTheNetwork() {
        Robolectric.buildService(BroadcastReceiverService.class).create();
        View banner = Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.time);

        networkChanges(false);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        networkChanges(true);
        waitFor(() -> banner.getVisibility() == View.GONE);
    }
}
