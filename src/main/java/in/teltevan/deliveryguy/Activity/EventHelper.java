/*
 * Sends one analytics event with the given category, action and label. AppController.getGaTracker
 * creates the shared tracker on first use, so no setup call is needed first.
 */
package in.teltevan.deliveryguy.Activity;

import com.google.android.gms.analytics.HitBuilders;

import in.teltevan.deliveryguy.AppController;

/**
 * Sends one analytics event through the app's tracker.
 */
public class EventHelper {

    public static void sendEvent(String category, String action, String label) {
        AppController.getGaTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }
}
