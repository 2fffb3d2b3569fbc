/*
 * Reacts to connectivity broadcasts by telling the app whether any network is connected. When one
 * is, it restarts location tracking for a checked-in user and replays work stored while offline.
 * Saved photos are uploaded to an S3 bucket through TransferUtility, and each one is deleted
 * locally once its transfer completes. Stored order updates are sent again through DataManager,
 * with a pickup and a delivery update of the same order chained so they reach the server in
 * sequence. The shared count field tracks requests still awaiting an answer, and offline_update
 * broadcasts mark the START and STOP of that replay.
 */
package in.teltevan.deliveryguy.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.volley.VolleyLog;

import in.teltevan.deliveryguy.Activity.Util;
import in.teltevan.deliveryguy.Data.DataManager;
import in.teltevan.deliveryguy.Data.Model.OfflineOrder;
import in.teltevan.deliveryguy.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private TransferUtility transferUtility;
    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    public static final String START="START";
    public static final String STOP="STOP";

    Intent isConnectedToInternet;
    Intent offlineUpdate;

    /**
     * Static, so code elsewhere sees the result of the latest onReceive; it is reset to false at
     * the start of each call.
     */
    public static boolean isInternetAvailable;


    private String url;
    Context myContext;
    String fileName;
    String auth_token;
    DataManager dm;
    /**
     * Requests of the current replay still awaiting a success or error answer; STOP is broadcast
     * when it reaches 0.
     */
    public int count;


    OfflineOrder deliveredOrder;
    OfflineOrder intransitOrder;
    /**
     * Set in each loop iteration of updateOfflineOrders when a later entry for the same order was
     * found and removed.
     */
    boolean delivereRequiredFlag;
    boolean intransitRequired;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Reset so that a broadcast arriving with no connected network reports false.
        isInternetAvailable = false;

        myContext=context;

        this.dm = DataManager.getInstance(myContext);
        // Created with KEY START; makeJsonObjReq later puts STOP on this same intent and sends it
        // again.
        offlineUpdate = new Intent("offline_update");
        offlineUpdate.putExtra("KEY",START);
        isConnectedToInternet = new Intent("Internet_Check");


        transferUtility = Util.getTransferUtility(context);

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connectivityManager!=null){
            // A single network in the CONNECTED state is enough to count as internet available.
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        isInternetAvailable = true;
                    }
                }
            }
        }

        if(isInternetAvailable){
            isConnectedToInternet.putExtra("isConnectedToInternet",true);
            myContext.sendBroadcast(isConnectedToInternet);
            auth_token = dm.readString("auth_token");
            if(dm.readBoolean("isAlreadyCheckedIn")) {
                // Stopping before starting means an already running LocationService is restarted,
                // not just started again.
                context.stopService(new Intent(myContext, LocationService.class));
                context.startService(new Intent(myContext, LocationService.class));
            }

            updateOfflineImages();
            updateOfflineOrders();


        }
        else{

            // When offline, only the false check is broadcast; stored work waits for the next
            // connected broadcast.
            isConnectedToInternet.putExtra("isConnectedToInternet",false);
            myContext.sendBroadcast(isConnectedToInternet);

        }

    }

     void updateOfflineImages(){
         ArrayList<String> offlineList = dm.getAllOfflineImages();
         Log.d(TAG, offlineList.toString());

         for (int i=0;i<offlineList.size();i++){
             // get the file path: the pictures folder where PODActivity and OrderDetailsV2 keep it
             final File temp = new File(myContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),offlineList.get(i));

             fileName = offlineList.get(i);
             // Copied into a final local because the fileName field changes each iteration, while
             // the listener runs later.
             final String uploadFileName = fileName;

             // The key is the one the first try used: underscores turned into slashes, so
             // "a_b_c.jpg" is stored under "a/b/c.jpg".
             // Send the Image to Amazon server
             final TransferObserver observer = transferUtility.upload(
                     myContext.getResources().getString(R.string.BUCKET_NAME),      /* The bucket to upload to */
                     fileName.replace('_','/'),     /* The key for the uploaded object */
                     temp /* The file where the data to upload exists */
             );

             observer.setTransferListener(new TransferListener() {
                 @Override
                 public void onStateChanged(int id, TransferState state) {
                     if(state==TransferState.COMPLETED){
                         Intent i = new Intent("Download_Complete");
                         i.putExtra("file_name", uploadFileName+ " Uploaded Successfully!!");
                         myContext.sendBroadcast(i);


                         // On completion the local file and its record are deleted; a failed image
                         // keeps both and is retried at the next connection.
                         File file = new File(observer.getAbsoluteFilePath());

                         // The record is deleted by bare file name, which matches the name stored
                         // in the offline list, since that name was used as the child of the
                         // pictures folder.
                         String filename = file.getName();
                         dm.deleteImage(filename);
                         Log.d(TAG, filename);
                         file.delete();

                     }
                 }

                 @Override
                 public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                 }

                 @Override
                 public void onError(int id, Exception ex) {
                     // Uses the same Download_Complete action as success; the failed extra set to
                     // true tells the two apart.
                     Intent i = new Intent("Download_Complete");
                     i.putExtra("file_name", uploadFileName + " Uploading Failed!!");
                     i.putExtra("failed",true );
                     myContext.sendBroadcast(i);

                 }
             });
         }

         // Read again only for logging; uploads finish later, so this usually still lists the
         // images just queued.
         offlineList = dm.getAllOfflineImages();

         Log.d(TAG, offlineList.toString());

    }

    private  void updateOfflineOrders(){
        final ArrayList<OfflineOrder> offlineOrders = new ArrayList<>();


        // count starts at the full number of entries before pairing, since a removed partner still
        // costs one chained request. For [A INTRANSIT, B, A DELIVERED] it is 3; the A pickup, its
        // chained delivery and B each lower it by one, to 0.
        final ArrayList<OfflineOrder> offlineOrdersList = dm.getAllOfflineOrders();
        // count tracks requests still pending; STOP is sent once it reaches 0.
        count = offlineOrdersList.size();
        // When nothing is stored, no START is broadcast, and no STOP follows either.
        if(count!=0){
            myContext.sendBroadcast(offlineUpdate);
        }

            // A pickup and a later DELIVERED update of the same order are sent in sequence. The
            // pickup is queued with the status it leads to: INTRANSIT, or OUTFORDELIVERY when this
            // delivery guy picked up the order he delivers.
            for(int i=0;i<offlineOrdersList.size();i++){
                OfflineOrder order = offlineOrdersList.get(i);
                delivereRequiredFlag=false;
                intransitRequired=false;

                // Only the id is compared when looking ahead, so the first later entry of the same
                // order is taken, whatever its status.
                if(order.getStatus().equalsIgnoreCase("INTRANSIT") || order.getStatus().equalsIgnoreCase("OUTFORDELIVERY")){
                    for(int j=i+1;j<offlineOrdersList.size();j++) {
                        if(offlineOrdersList.get(j).getId().equalsIgnoreCase(order.getId())){
                            delivereRequiredFlag=true;
                            deliveredOrder= offlineOrdersList.get(j);
                            // Removing index j, which lies past i, keeps earlier indices valid;
                            // the outer loop re-reads the shrinking size.
                            offlineOrdersList.remove(j);
                            break;
                        }
                    }

                    if(delivereRequiredFlag && deliveredOrder!=null)
                    {
                        makeJsonObjReq(order,delivereRequiredFlag,deliveredOrder);
                    }
                    else {

                        makeJsonObjReq(order, false, null);
                    }
                }

                else if(order.getStatus().equalsIgnoreCase("DELIVERED")){
                    // A later entry for the same order is sent first, and this DELIVERED update is
                    // chained after it: [A DELIVERED, A INTRANSIT] sends INTRANSIT, then
                    // DELIVERED.
                    for(int j=i+1;j<offlineOrdersList.size();j++) {
                        if(offlineOrdersList.get(j).getId().equalsIgnoreCase(order.getId())){
                            intransitRequired=true;
                            intransitOrder= offlineOrdersList.get(j);
                            offlineOrdersList.remove(j);
                            break;
                        }
                    }

                    if(intransitRequired && intransitOrder!=null && order!=null)
                    {
                        makeJsonObjReq(intransitOrder,intransitRequired,order);
                    }
                    else {

                        makeJsonObjReq(order, false, null);
                    }
                }

                else {
                    // Any other status is sent alone, with nothing chained.
                    makeJsonObjReq(order, false, null);
                }
            }
    }

    /**
     * Sends one stored update and, only after it succeeds, the chained update; the chained call
     * passes false, so it chains nothing further.
     */
    private void makeJsonObjReq(final OfflineOrder offlineOrder, final boolean deliveryRequiredFlag, final OfflineOrder deliveredOrder) {

        JSONObject body = null;

        // A stored body that is not valid JSON is sent as an empty object.
        try {
            body = new JSONObject(offlineOrder.getBody());
        } catch (JSONException e) {
            body = new JSONObject();
        }


        dm.jsonObjectRequest(2, offlineOrder.getUrl(), body, new DataManager.VolleyJsonCallBack() {
            @Override
            public void onSuccess(JSONObject result) {
                // Chained requests were counted too, so count reaches 0 with the last answer.
                count--;
                if (deliveryRequiredFlag && deliveredOrder!=null) {
                    // The chained update starts before this entry's record is deleted, and its own
                    // callbacks adjust count.
                    makeJsonObjReq(deliveredOrder,false,null);
                }
                // This local shadows the pending counter, hence the
                // NetworkChangeReceiver.this.count check below. It holds the running total of
                // replayed updates kept in DataManager, where a stored -1 is treated as 0.
                int count = 0;
                if (dm != null) {
                    count = dm.readInt("offlineOrderUpdateCount");
                }
                if (count == -1) {
                    count = 0;
                }
                count = count + 1;
                dm.writeInt("offlineOrderUpdateCount", count);
                if(NetworkChangeReceiver.this.count == 0){

                    offlineUpdate.putExtra("KEY", STOP);
                    myContext.sendBroadcast(offlineUpdate);
                }
                    // Only a successful request removes its stored entry, matched by url and
                    // created_at.
                    dm.deleteOfflineOrder(offlineOrder.getUrl(),offlineOrder.getCreated_at());
            }

            @Override
            public void onError(String error) {
                VolleyLog.d(TAG, "Error: " + error);
                // A failed request stays stored and is sent again at the next connection, as is
                // the update chained after it, which is not sent now.
                count = count - (deliveryRequiredFlag && deliveredOrder!=null ? 2 : 1);
                // Example: with count at 3, a failed paired pickup takes off 2, leaving 1 for the
                // remaining request.
                if(count == 0){
                    offlineUpdate.putExtra("KEY", STOP);
                    myContext.sendBroadcast(offlineUpdate);
                }
            }
        });
    }

}
