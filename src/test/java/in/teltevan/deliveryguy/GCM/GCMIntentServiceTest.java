/*
 * Checks that the push registration service, once a user is logged in, sends the InstanceID token
 * for the app's sender id to the backend.
 */
package in.teltevan.deliveryguy.GCM;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import in.teltevan.deliveryguy.AppTest;
import in.teltevan.deliveryguy.R;

import static org.junit.Assert.assertEquals;

public class GCMIntentServiceTest extends AppTest {

    @Test
    public void thePushTokenReachesTheServer() throws Exception {
        logIn(RAVI, true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GCMIntentService.class);
        // onHandleIntent is called directly on the built service, and the token then reaches the
        // server asynchronously, so the test waits for it below.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);

        waitFor(() -> server.user(RAVI).has("push_token"));
        assertEquals(InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null),
                server.user(RAVI).get("push_token").getAsString());
    }
}
