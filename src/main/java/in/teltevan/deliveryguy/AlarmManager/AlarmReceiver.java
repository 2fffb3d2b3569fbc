/*
 * Schedules and cancels the app's reminder alarms and, when one fires, hands its intent on to
 * AlarmService under a wake lock. Shift alarms repeat daily: a check-in reminder an hour before
 * start, a check-out reminder an hour after end, and an auto checkout at the next midnight. Order
 * alarms fire once, 15 minutes before pickup and delivery times assigned to the stored username.
 * Each alarm takes a request code from a counter stored under alarm_id, and shift_alarm_id marks
 * where the shift codes end, so cancelling can drop every code or only the order codes. setAlarm
 * must run first on an instance, since it alone assigns the manager used for scheduling.
 */
package in.teltevan.deliveryguy.AlarmManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.Order;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Values for the type extra of each scheduled intent, which travels through onReceive to
     * AlarmService.
     */
    public static final int CHECK_IN_REMINDER = 1;
    public static final int CHECK_OUT_REMINDER = 2;
    public static final int PICKUP_REMINDER = 3;
    public static final int DELIVERY_REMINDER = 4;
    public static final int PICKUP_FROM_DG_REMINDER = 5;
    public static final int AUTO_CHECKOUT = 6;

    /**
     * Used by the cancel methods; mgrAlarm below is used for scheduling and is set only in
     * setAlarm.
     */
    private AlarmManager alarmMgr;
    DataManager dm;
    AlarmManager mgrAlarm;


    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                AlarmService.class.getName());
        // startWakefulService holds a wake lock until the service completes the wakeful intent, so
        // the device stays awake while the alarm is handled. The incoming intent keeps its extras
        // and only its target changes.
        startWakefulService(context, (intent.setComponent(comp)));
    }


    public void setAlarm(Context context) {

        mgrAlarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // BootReceiver is enabled while alarms are set; cancelAlarm disables it again.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);


        // Shift alarms go first, because that method resets the code counter to -1 and records
        // where the shift codes end; the order alarms then number after them.
        setAlarmForCheckInCheckOut(context);
        setAlarmForOrders(context);


    }

    public void setAlarmForCheckInCheckOut(Context context){

        dm=DataManager.getInstance(context);

        //set check in Alarm
        String start_time=dm.readString("start_time");
        String end_time=dm.readString("end_time");

        // Resets the counter, so with both times stored the shift alarms take codes 0 (check-in),
        // 1 (check-out) and 2 (auto checkout). A later alarm scheduled under a reused code
        // replaces the earlier one.
        dm.writeInt("alarm_id",-1);


        String format="HH:mm:ss";

        Calendar check_in=null;
        Calendar check_out=null;

        if (start_time!=null){
            // Only the hour and minute of the stored time are used, on today's date.
            check_in=stringToCalendarObject(start_time,format);
        }

        if (end_time !=null){
            check_out=stringToCalendarObject(end_time,format);
        }

        if (check_in!=null){
            Intent intent=new Intent(context,AlarmReceiver.class);
            intent.putExtra("type",CHECK_IN_REMINDER);
            // Example: a start of 09:30:00 gives a reminder at 08:30. If that time has already
            // passed today, addAlarm moves it to tomorrow.
            check_in.add(Calendar.HOUR,-1);
            addAlarm(context,check_in,intent);
        }

        if (check_out!=null){
            Intent intent=new Intent(context,AlarmReceiver.class);
            intent.putExtra("type",CHECK_OUT_REMINDER);
            // Example: an end of 18:00:00 gives a reminder at 19:00.
            check_out.add(Calendar.HOUR,+1);
            addAlarm(context,check_out,intent);
        }

        //set the time for auto checkout
        Calendar auto_check_out_time=Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day. Seconds
        // and milliseconds keep their present values.
        auto_check_out_time.set(Calendar.HOUR_OF_DAY, 24);
        auto_check_out_time.set(Calendar.MINUTE, 0);


        if (auto_check_out_time!=null){
            Intent intent=new Intent(context,AlarmReceiver.class);
            intent.putExtra("type",AUTO_CHECKOUT);
            addAlarm(context,auto_check_out_time,intent);
        }

        // The order alarms take the codes after the last shift alarm's.
        dm.writeInt("shift_alarm_id",dm.readInt("alarm_id"));
    }

    /**
     * Collects the future pickup and delivery times of orders where the user holds the matching
     * number, one entry per distinct time, then schedules a one-shot reminder 15 minutes before
     * each.
     */
    public void setAlarmForOrders(Context context){

        String OUTFORDELIVERY="OUTFORDELIVERY";
        String QUEUED="QUEUED";
        String INTRANSIT="INTRANSIT";

        dm=DataManager.getInstance(context);

        // A null username makes every test below fail, so no order alarms are set.
        String username=dm.readString("username");

        ArrayList<Order> queuedOrders = dm.getOrdersFromDB(QUEUED);
        ArrayList<Order> ofdOrders = dm.getOrdersFromDB(OUTFORDELIVERY);
        ArrayList<Order> intransitOrders = dm.getOrdersFromDB(INTRANSIT);

        ArrayList<Calendar> pickupCalendar=new ArrayList<>();
        ArrayList<Calendar> deliveryCalendar=new ArrayList<>();
        ArrayList<Calendar> intransitCalendar=new ArrayList<>();

        Calendar system=Calendar.getInstance();

        int i;

        // The Z is a quoted literal, so the time is read in the IST zone set by
        // stringToCalendarObject and not as UTC.
        String format="yyyy-MM-dd'T'HH:mm:ss'Z'";

        for (i=0;i<queuedOrders.size();i++){
            Order o=queuedOrders.get(i);

            Calendar pickup=stringToCalendarObject(o.getPickup_datetime(),format);
            Calendar delivery=stringToCalendarObject(o.getDelivery_datetime(),format);

            // Calendar.equals compares the instant and the calendar settings, so two orders due at
            // the same moment share one reminder. Only times after the moment taken above are
            // kept; the 15-minute shift comes later.
            if (pickup!=null&&pickup.after(system)&&o.getPickupguy_phonenumber()!=null&&username!=null
                    &&o.getPickupguy_phonenumber().trim().equals(username.trim())&&
                    !pickupCalendar.contains(pickup)){

                pickupCalendar.add(pickup);
            }

            // Queued deliveries and out-for-delivery ones share deliveryCalendar, so a time found
            // in both gets a single delivery reminder.
            if (delivery!=null&&delivery.after(system)&&o.getDeliveryguy_phonenumber()!=null
                    &&username!=null&&o.getDeliveryguy_phonenumber().trim().equals(username.trim())&&
                    !deliveryCalendar.contains(delivery)){

                deliveryCalendar.add(delivery);
            }




        }

        // In-transit orders get only a delivery-time reminder, kept in a list of its own. It is
        // typed PICKUP_FROM_DG_REMINDER, and a delivery reminder at the same moment still gets its
        // own alarm.
        for (i=0;i<intransitOrders.size();i++){

            Order o=intransitOrders.get(i);
            Calendar delivery=stringToCalendarObject(o.getDelivery_datetime(),format);

            if (delivery!=null&&delivery.after(system)&&o.getDeliveryguy_phonenumber()!=null
                    &&username!=null&&o.getDeliveryguy_phonenumber().trim().equals(username.trim())&&
                    !intransitCalendar.contains(delivery)){

                intransitCalendar.add(delivery);
            }


        }


        for (i=0;i<ofdOrders.size();i++){

            Order o=ofdOrders.get(i);
            Calendar delivery=stringToCalendarObject(o.getDelivery_datetime(),format);

            if (delivery!=null&&delivery.after(system)&&o.getDeliveryguy_phonenumber()!=null
                    &&username!=null&&o.getDeliveryguy_phonenumber().trim().equals(username.trim())&&
                    !deliveryCalendar.contains(delivery)){

                deliveryCalendar.add(delivery);
            }


        }



        //set pickup alarms here
        for (i=0;i<pickupCalendar.size();i++){

            Calendar c=pickupCalendar.get(i);
            Intent intent=new Intent(context,AlarmReceiver.class);
            intent.putExtra("type",PICKUP_REMINDER);
            // Example: a pickup at 14:00 gets its reminder at 13:45. A time less than 15 minutes
            // away gives a trigger that has already passed, which AlarmManager fires at once.
            c.add(Calendar.MINUTE,-15);
            addAlarmForOrders(context,c,intent);


        }

        //set delivery alarms here
        for(i=0;i<deliveryCalendar.size();i++){

            Calendar c=deliveryCalendar.get(i);
            Intent intent=new Intent(context,AlarmReceiver.class);
            intent.putExtra("type",DELIVERY_REMINDER);
            c.add(Calendar.MINUTE,-15);
            addAlarmForOrders(context,c,intent);



        }

        //set in transit alarms here
        for (i=0;i<intransitCalendar.size();i++){

            Calendar c=intransitCalendar.get(i);
            Intent intent=new Intent(context,AlarmReceiver.class);
            intent.putExtra("type",PICKUP_FROM_DG_REMINDER);
            c.add(Calendar.MINUTE,-15);
            addAlarmForOrders(context,c,intent);

        }




    }





    /**
     * A full date and time keeps its own day, to the second. A time alone keeps only its hour and
     * minute, applied to the current date and time, and seconds stay at the present value.
     * Returns null when parsing fails; a null string is not caught.
     */
    Calendar stringToCalendarObject(String data,String format){


        SimpleDateFormat sdf=new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("IST"));

        Date date=null;

        try {
            date=sdf.parse(data);
        } catch (ParseException e) {

        }

        Calendar c=Calendar.getInstance();
        if (date!=null && format.contains("yyyy")){
            c.setTime(date);
        }
        else if (date!=null){
            // getHours and getMinutes read the parsed instant in the device's default zone.
            c.set(Calendar.HOUR_OF_DAY, date.getHours());
            c.set(Calendar.MINUTE, date.getMinutes());
        }
        else
            c=null;

        return c;
    }

    /**
     * Schedules a daily repeating alarm under the next request code from the counter, then stores
     * that code back.
     */
    void addAlarm(Context context,Calendar calendar,Intent newIntent){

        dm=DataManager.getInstance(context);
        int c=dm.readInt("alarm_id");

        c=c+1;

        Calendar current= Calendar.getInstance();

        // The hour, minute and code travel in the intent; the day shift below leaves the hour and
        // minute unchanged.
        newIntent.putExtra("hour",calendar.get(Calendar.HOUR_OF_DAY));
        newIntent.putExtra("min",calendar.get(Calendar.MINUTE));
        newIntent.putExtra("c",c);

        // A time that has already passed today moves to the same time tomorrow, so the repeating
        // alarm does not fire at once when scheduled.
        if (current.after(calendar)){
            calendar.add(Calendar.DATE,1);
        }

        Log.d("AlarmReceiver","day:"+calendar.get(Calendar.DATE)+" hr:"+calendar.get(Calendar.HOUR_OF_DAY)+
                " min:"+calendar.get(Calendar.MINUTE)+" c:"+c+" intent type:"+newIntent.getIntExtra("type",-1));

        // The code c keeps this alarm's PendingIntent distinct; FLAG_UPDATE_CURRENT replaces the
        // extras of an existing one with the same code.
        PendingIntent pendingIntent=PendingIntent.getBroadcast(context, c, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mgrAlarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);

        // Stored only after scheduling, so the next alarm takes c + 1.
        dm.writeInt("alarm_id",c);



    }

    /**
     * One-shot version of addAlarm with no day shift; callers pass a time already checked to be
     * after the moment of collection.
     */
    void addAlarmForOrders(Context context, Calendar calendar, Intent newIntent){

        dm=DataManager.getInstance(context);
        int c=dm.readInt("alarm_id");
        c=c+1;

        newIntent.putExtra("c",c);
        newIntent.putExtra("hour",calendar.get(Calendar.HOUR_OF_DAY));
        newIntent.putExtra("min",calendar.get(Calendar.MINUTE));



        Log.d("AlarmReceiver","day:"+calendar.get(Calendar.DATE)+" hr:"+calendar.get(Calendar.HOUR_OF_DAY)+
                " min:"+calendar.get(Calendar.MINUTE)+" c:"+c+" intent type:"+newIntent.getIntExtra("type",-1));

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context,c,newIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // exact alarms are only available from API 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgrAlarm.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } else {
            mgrAlarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

        dm.writeInt("alarm_id",c);



    }

    /**
     * Cancels every shift and order alarm, resets the counter to -1 and disables BootReceiver,
     * undoing setAlarm.
     */
    public void cancelAlarm(Context context) {


        dm=DataManager.getInstance(context);
        int c=dm.readInt("alarm_id");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr!= null) {

            // A counter of -1 means nothing is scheduled, and the loop is skipped.
            if (c>=0) {
                // Cancels every request code from 0 up to the counter; the match is on code and
                // target, so the extras need not be rebuilt.
                for(int i=0;i<=c;i++){

                    Intent intent = new Intent(context, AlarmReceiver.class);

                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0);

                    alarmMgr.cancel(pendingIntent);

                }
            }

            // Reset so the next setAlarm numbers its alarms from 0 again.
            dm.writeInt("alarm_id",-1);



            ComponentName receiver = new ComponentName(context, BootReceiver.class);

            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);



        }
    }

    public void cancelOrdersAlarm(Context context){

        dm=DataManager.getInstance(context);
        int c=dm.readInt("alarm_id");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The shift alarms' codes are kept and the counter returns to the last of them, so the
        // next order alarm reuses the code after it.
        int shift=dm.readInt("shift_alarm_id");
        // Example: with shift codes up to 2 and a counter of 5, codes 3, 4 and 5 are cancelled and
        // the counter goes back to 2. When the counter does not exceed the shift mark, nothing
        // happens.
        if (alarmMgr!= null&&c>shift) {

            for(int i=shift+1;i<=c;i++){

                Intent intent = new Intent(context, AlarmReceiver.class);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, intent, 0);

                alarmMgr.cancel(pendingIntent);

            }

            dm.writeInt("alarm_id",shift);

        }


    }

}
