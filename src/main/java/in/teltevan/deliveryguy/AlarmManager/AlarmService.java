/*
 * Posts scheduled reminders and performs automatic checkout when an alarm intent arrives, judged
 * from the "type", "hour" and "min" extras. onHandleIntent reads login and check-in state from
 * DataManager and builds a target time in the shared current field. It then either posts a
 * check-in or check-out message, counts the user's orders in a given status due at that hour and
 * minute, or checks the user out. The check methods reset and fill the shared count field, which
 * the switch reads right after, so they must run only after current and username are set.
 */
package in.teltevan.deliveryguy.AlarmManager;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import in.teltevan.deliveryguy.Activity.CheckInActivity;
import in.teltevan.deliveryguy.Activity.OrderListActivity;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.R;
import in.teltevan.deliveryguy.Services.LocationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmService extends IntentService{

     /**
      * code is the reminder type; hour_of_day and min are the alarm's clock time. Each is -1 when
      * its extra is missing.
      */
     int code,hour_of_day,min;
     DataManager dm;
     String username;
     boolean isCheckedIn;
     /**
      * Target time that the check methods compare order times against, and that the messages show.
      */
     Calendar current;
     /**
      * count is written by the check methods; hour and minute hold the target time, with hour
      * rewritten to 12-hour form before it is shown.
      */
     int count,hour,minute;


    public AlarmService() {
        // Name given to the IntentService worker thread; intents are handled one at a time on that
        // thread.
        super("SchedulingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        code = intent.getIntExtra("type", -1);
        hour_of_day = intent.getIntExtra("hour", -1);
        min = intent.getIntExtra("min", -1);

        dm = DataManager.getInstance(this);

        username = dm.readString("username");
        isCheckedIn = dm.readBoolean("isAlreadyCheckedIn");

        Log.d("AlarmReceiver", " return value hr:" + hour_of_day + " min" + min + " c:"+intent.getIntExtra("c", -1));

        current = Calendar.getInstance();
        // If either extra is missing, current keeps the device's present time.
        if(hour_of_day != -1 && min != -1) {
            current.set(Calendar.HOUR_OF_DAY, hour_of_day);
            current.set(Calendar.MINUTE, min);
        }

        // The order reminders look 15 minutes ahead, so an alarm at 10:45 matches orders due at
        // 11:00 and the message shows 11:00.
        if(code == AlarmReceiver.PICKUP_REMINDER || code == AlarmReceiver.DELIVERY_REMINDER
                || code == AlarmReceiver.PICKUP_FROM_DG_REMINDER)
            current.add(Calendar.MINUTE,15);

        // The check-in message names a shift start one hour after the alarm, so an alarm at 8:00
        // reads "9:00AM".
        if(code == AlarmReceiver.CHECK_IN_REMINDER)
            current.add(Calendar.HOUR_OF_DAY,1);

        hour = current.get(Calendar.HOUR_OF_DAY);
        minute = current.get(Calendar.MINUTE);

        // Converts to 12-hour form: 0 becomes 12 AM, 12 stays 12 PM, 15 becomes 3 PM. The minute
        // is zero-padded, so 9:05 prints as "9:05".
        String minutes = String.format("%02d", minute);
        String meridiem;
        if(hour >= 12)
            meridiem = "PM";
        else
            meridiem = "AM";

        if(hour > 12 )
            hour = hour - 12;

        if(hour == 0)
            hour = 12;

        Log.d("AlarmReceiver"," return and converted value hr:" + hour + " min" + minute+" meridiem"+meridiem);

        // Reset so the message cases only ever see a count from the check method called in this
        // run.
        count = 0;
        switch(code){

            case AlarmReceiver.CHECK_IN_REMINDER:
                // Only sent while the user is still not checked in; the check-out reminder below
                // needs the opposite state.
                if(!isCheckedIn) sendNotification("Your shift start at "+hour+":"+minutes+meridiem+". Please check in now");
                break;
            case AlarmReceiver.CHECK_OUT_REMINDER:
                if(isCheckedIn)
                    sendNotification("Your shift ended. Please check out now ");
                break;
            case AlarmReceiver.PICKUP_REMINDER:
                if(checkForPendingQueuedOrders()) {
                    // A true result means at least one order matched, so count is 1 or more here;
                    // the branches only pick singular or plural wording.
                    if(count == 1)
                        sendNotification("You have "+count+" pending pickup at "+hour+":"+minutes+meridiem+". Please make sure you reach on time and if you have already picked up, please update the status or report delay.");
                    else if(count > 1)
                        sendNotification("You have "+count+" pending pickups at "+hour+":"+minutes+meridiem+". Please make sure you reach on time and if you have already picked up, please update the status or report delay.");
                }
                break;
            case AlarmReceiver.DELIVERY_REMINDER:
                if(checkForPendingOutForDeliveryOrders()) {
                    if(count == 1)
                        sendNotification("You have "+count+" pending delivery at "+hour+":"+minutes+meridiem+". Please make sure you reach on time and if you have already delivered it, please update the status or report delay.");
                    else if(count > 1)
                        sendNotification("You have "+count+" pending deliveries at "+hour+":"+minutes+meridiem+". Please make sure you reach on time and if you have already delivered it, please update the status or report delay.");
                }
                break;
            case AlarmReceiver.PICKUP_FROM_DG_REMINDER:
                if(checkForPendingIntransitOrders()){
                    if(count == 1)
                        sendNotification("You have "+count+" pickup pending for "+hour+":"+minutes+meridiem+" delivery. Please update the status or report delay.");
                    else if(count > 1)
                        sendNotification("You have "+count+" pickups pending for "+hour+":"+minutes+meridiem+" deliveries. Please update the status or report delay.");
                }
                break;
            // Auto checkout posts no notification.
            case AlarmReceiver.AUTO_CHECKOUT:
                checkout();
                break;
        }
    }


    /**
     * Loads QUEUED orders and counts those whose pickup phone number equals the logged-in
     * username, ignoring surrounding spaces, and whose pickup time has the same hour and minute as
     * current. The day is never compared, so an order at 11:00 on any date matches a target of
     * 11:00. Returns true when count is at least 1.
     */
    private boolean checkForPendingQueuedOrders(){

        int flag = 0;
        count = 0;
        String QUEUED = "QUEUED";
        ArrayList<Order> orderArrayList = dm.getOrdersFromDB(QUEUED);
        String format ="yyyy-MM-dd'T'HH:mm:ss'Z'";
        for(int i = 0; i < orderArrayList.size(); i++){
            Order o = orderArrayList.get(i);
            // Orders with no pickup phone, or a run with no stored username, are skipped instead
            // of throwing.
            if(o.getPickupguy_phonenumber() != null && username != null){
                if(o.getPickupguy_phonenumber().trim().equals(username.trim()) ){
                    if(o.getPickup_datetime() != null) {
                        Calendar calendar = stringToCalendarObject(o.getPickup_datetime(), format);
                        // A time string that failed to parse gives null and is skipped.
                        if ( calendar != null && current != null && (calendar.get(Calendar.HOUR_OF_DAY) == current.get(Calendar.HOUR_OF_DAY)) && (calendar.get(Calendar.MINUTE) == current.get(Calendar.MINUTE))) {
                            flag = 1;
                            count++;
                        }
                    }
                }
            }
        }

        if(flag == 1)
            return true;
        else
            return false;
    }

    /**
     * Same matching as the QUEUED check, but over OUTFORDELIVERY orders, using the delivery phone
     * number and delivery time.
     */
    private boolean checkForPendingOutForDeliveryOrders(){

        int flag = 0;
        count = 0;
        String OUTFORDELIVERY = "OUTFORDELIVERY";
        ArrayList<Order> orderArrayList = dm.getOrdersFromDB(OUTFORDELIVERY);
        String format ="yyyy-MM-dd'T'HH:mm:ss'Z'";
        for(int i = 0; i < orderArrayList.size(); i++){
            Order o = orderArrayList.get(i);
            if(o.getDeliveryguy_phonenumber() != null && username != null){
                if(o.getDeliveryguy_phonenumber().trim().equals(username.trim()) && o.getDelivery_datetime() != null){
                    if(o.getDelivery_datetime() != null) {
                        Calendar calendar = stringToCalendarObject(o.getDelivery_datetime(), format);
                        if ( calendar != null && current != null && (calendar.get(Calendar.HOUR_OF_DAY) == current.get(Calendar.HOUR_OF_DAY)) && (calendar.get(Calendar.MINUTE) == current.get(Calendar.MINUTE))) {
                            flag = 1;
                            count++;
                        }
                    }
                }
            }
        }

        if(flag == 1)
            return true;
        else
            return false;
    }

    /**
     * Counts INTRANSIT orders assigned to this user by delivery phone number whose delivery time
     * matches current's hour and minute. The message reports them as pickups pending for that
     * delivery time.
     */
    private boolean checkForPendingIntransitOrders(){

        int flag = 0;
        count = 0;
        String INTRANSIT = "INTRANSIT";
        ArrayList<Order> orderArrayList = dm.getOrdersFromDB(INTRANSIT);
        String format ="yyyy-MM-dd'T'HH:mm:ss'Z'";
        for(int i = 0; i < orderArrayList.size(); i++){
            Order o = orderArrayList.get(i);
            if(o.getDeliveryguy_phonenumber() != null && username != null){
                if(o.getDeliveryguy_phonenumber().trim().equals(username.trim()) && o.getDelivery_datetime() != null){
                    Calendar calendar = stringToCalendarObject(o.getDelivery_datetime(), format);
                    if ( calendar != null && current != null && (calendar.get(Calendar.HOUR_OF_DAY) == current.get(Calendar.HOUR_OF_DAY)) && (calendar.get(Calendar.MINUTE) == current.get(Calendar.MINUTE))) {
                        flag = 1;
                        count++;
                    }
                }
            }
        }

        if(flag == 1)
            return true;
        else
            return false;
    }



    /**
     * Parses data with format in the "IST" zone. The quoted 'Z' is matched as literal text, so it
     * does not set the zone. The parsed Date's hour and minute, read through Date.getHours and
     * getMinutes in the device's default zone, are copied onto a Calendar for now. Returns null
     * when parsing fails, which every caller checks.
     */
    Calendar stringToCalendarObject(String data, String format){
        SimpleDateFormat sdf= new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("IST"));
        Date date = null;
        try {
            date = sdf.parse(data);
        } catch (ParseException e) {
        }
        Calendar calendar = Calendar.getInstance();
        if(date != null) {
            calendar.set(Calendar.HOUR_OF_DAY,date.getHours());
            calendar.set(Calendar.MINUTE,date.getMinutes());
        }
        else
            calendar = null;

        return calendar;
    }


    /**
     * Does nothing unless checked in. Otherwise it stops LocationService, clears the check-in
     * flag, zeroes the two stored counters and cancels the scheduled order alarms.
     */
    private void checkout(){

        if(isCheckedIn) {
            stopService(new Intent(getApplicationContext(), LocationService.class));
            dm.writeBoolean("isAlreadyCheckedIn", false);

            dm.writeInt("locationCount", 0);
            dm.writeInt("offlineOrderUpdateCount", 0);

            dm.cancelOrdersAlarms();
        }
    }


    /**
     * Builds and posts the reminder only while the user is logged in.
     */
    private void sendNotification(String msg) {

        if(dm.readBoolean("isUserLoggedIN")) {

            Intent intent;
            // Reads the stored flag afresh instead of the isCheckedIn field. A user who is not
            // checked in is always sent to check in; a checked-in user goes there only for a
            // check-in reminder, otherwise to the order list.
            if (!dm.readBoolean("isAlreadyCheckedIn"))
                intent = new Intent(this, CheckInActivity.class);
            else {
                if (code == AlarmReceiver.CHECK_IN_REMINDER)
                    intent = new Intent(this, CheckInActivity.class);
                else
                    intent = new Intent(this, OrderListActivity.class);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_ONE_SHOT, so the tap intent can be used only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            // Sound comes from the app's raw notification_tones resource, addressed by package
            // name.
            Uri defaultSoundUri = Uri.parse("android.resource://"
                    + getPackageName() + "/" + R.raw.notification_tones);
            // Vibrate pattern alternates off and on durations in milliseconds, starting with a 0
            // ms wait.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle("TelteVan")
                    .setContentText(msg)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.navigationBarColor))
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(msg))
                    .setVibrate(new long[]{0, 100, 1000, 300, 1000, 300, 1000, 300, 1000, 300, 1000, 300, 1000, 300, 1000, 300});

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Fixed id 0, so each new reminder replaces the one still showing.
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    /**
     * Returns R.drawable.ic_notification on every SDK level.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification : R.drawable.ic_notification;
    }


}
