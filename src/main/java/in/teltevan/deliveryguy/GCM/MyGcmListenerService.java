/*
 * Handles incoming GCM messages of three types: order_assigned, cod_transfer_to_tl and cod_update.
 * onMessageReceived parses the JSON in the data field into the instance fields order_id,
 * tran_status and new_cod. Then sendNotification shows a notification and, through
 * updateMyActivity, broadcasts those fields so that screens can react. The notification and the
 * broadcast happen only while the user is logged in. The fields keep their values from one call to
 * the next, so a message whose parse fails leaves the earlier values in place.
 */
package in.teltevan.deliveryguy.GCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GcmListenerService;

import in.teltevan.deliveryguy.Activity.CheckInActivity;
import in.teltevan.deliveryguy.Activity.OrderListActivity;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Written while parsing and read later by updateMyActivity; a failed or skipped parse leaves
     * the value from an earlier message.
     */
    String order_id;
    boolean tran_status;
    String new_cod;

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String order_data = data.getString("data");
        // type must be present, because equalsIgnoreCase is called on it below; a message without
        // type throws before any notification is shown.
        String type = data.getString("type");

        if(type.equalsIgnoreCase("order_assigned")){
            try {
                JSONObject origData = new JSONObject(order_data);
                // Handling array of integer using JSONArray.
                JSONArray orderIDList = origData.getJSONArray("order_id");
                if(orderIDList.length()==1)
                    order_id=(orderIDList.get(0)).toString();
                if(orderIDList.length()>1){
                    order_id=(orderIDList.get(0)).toString()+", ";
                    // The loop covers only the middle ids; with two ids it does not run, and the
                    // result is "12, 15".
                    for (int i = 1; i < orderIDList.length()-1; i++)
                    {
                        order_id +=(orderIDList.get(i)).toString()+", ";
                    }
                    order_id +=(orderIDList.get(orderIDList.length()-1));
                }
            }
            catch (Exception exc){

            }
        }
        else if(type.equalsIgnoreCase("cod_transfer_to_tl")){
            try {
                JSONObject tlObj = new JSONObject(order_data);
                // Parse errors are swallowed here, leaving tran_status as it was; the notification
                // is still sent.
                tran_status = tlObj.getBoolean("is_transaction_successful");
            }
            catch (Exception exc){

            }
        }
        else if(type.equalsIgnoreCase("cod_update")){
            try {
                JSONObject order_bundle = new JSONObject(order_data);
                order_id = order_bundle.getString("delivery_id");
                new_cod = order_bundle.getString("new_cod");
            }
            catch (Exception exc){

            }
        }

        // Reached for every type, including ones that match none of the branches above.
        sendNotification(message,type);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, String type) {
          DataManager dataManager = DataManager.getInstance(getApplicationContext());
        // Nothing is shown or broadcast unless isUserLoggedIN is set; a checked-in user is taken
        // to OrderListActivity, otherwise to CheckInActivity.
        if(dataManager.readBoolean("isUserLoggedIN")) {

            Intent intent;

            if (dataManager.readBoolean("isAlreadyCheckedIn")){
                intent = new Intent(this, OrderListActivity.class);
            }
            else{
                intent = new Intent(this, CheckInActivity.class);
            }
            // CLEAR_TOP brings an existing instance of the target activity to the front and closes
            // the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With FLAG_ONE_SHOT, the pending intent built with request code 0 can be used only
            // once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            // Plays the app's raw notification_tones resource instead of the system default sound.
            Uri defaultSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_tones);
            // The vibration pattern alternates off and on durations in milliseconds, starting with
            // no delay: a 100 ms buzz, then seven rounds of a 1000 ms pause and a 300 ms buzz.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle("TelteVan")
                    .setContentText(message)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.navigationBarColor))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri).setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setVibrate(new long[]{0,100,1000,300,1000,300,1000,300,1000,300,1000,300,1000,300,1000,300});

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The fixed id 0 means each new message replaces any notification that is still
            // showing.
            notificationManager.notify(0, notificationBuilder.build());
            // Sent only in the logged-in branch, after the notification is shown.
            updateMyActivity(getApplicationContext(),type);
        }
    }

    /**
     * Broadcasts one of three actions carrying the values parsed in onMessageReceived; any other
     * type sends nothing.
     */
    void updateMyActivity(Context context,String type) {
        if(type.equalsIgnoreCase("order_assigned")){
            Intent intent = new Intent("Notification_Received");
            intent.putExtra("order_id", order_id);
            context.sendBroadcast(intent);
        }
        else if(type.equalsIgnoreCase("cod_transfer_to_tl")){
            Intent intent = new Intent("Transfer_To_TL");
            intent.putExtra("status", tran_status);
            context.sendBroadcast(intent);
        }
        else if(type.equalsIgnoreCase("cod_update")){
            Intent intent = new Intent("COD_UPDATE");
            intent.putExtra("order_id", order_id);
            intent.putExtra("new_cod", new_cod);
            context.sendBroadcast(intent);
        }
    }


    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        // Both branches return ic_notification, so the icon is the same on every SDK level.
        return useWhiteIcon ? R.drawable.ic_notification : R.drawable.ic_notification;
    }
}
