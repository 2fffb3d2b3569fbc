package in.teltevan.deliveryguy;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import in.teltevan.deliveryguy.Activity.LaunchActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from its launcher, LaunchActivity, and follows the screens it
 * opens. Run by hand: mvn test -Dtest=AppRun
 */
public class AppRun extends AppTest {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName());
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Opened " + activity.getClass().getSimpleName());
        }
    }
}
