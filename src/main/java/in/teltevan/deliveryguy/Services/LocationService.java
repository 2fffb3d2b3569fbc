/*
 * Requests GPS updates only while the stored isAlreadyCheckedIn flag is true and otherwise stops
 * itself. Each fix does nothing but raise the stored locationCount by one, and onDestroy cancels
 * the updates. DataManager is fetched anew in each call rather than kept in a field.
 */
package in.teltevan.deliveryguy.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import in.teltevan.deliveryguy.Data.DataManager;

/**
 * While the delivery guy is checked in, keeps GPS fixes coming so the last known location stays
 * fresh, counting them in "locationCount".
 */
public class LocationService extends Service implements LocationListener {

    /**
     * Minimum gap between updates in milliseconds: 60 * 1000 = 60000, one minute.
     */
    private static final long MIN_TIME = 60 * 1000;
    /**
     * Minimum movement in metres, 50, before another fix is delivered.
     */
    private static final float MIN_DISTANCE = 50;
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flag is checked on every start, so a start after check-out stops the service instead
        // of tracking.
        if (DataManager.getInstance(getApplicationContext()).readBoolean("isAlreadyCheckedIn")) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            } catch (SecurityException e) {
                stopSelf();
            }
        } else {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service if it is killed, which runs the
        // check-in test above again.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        DataManager dm = DataManager.getInstance(getApplicationContext());
        int count = dm.readInt("locationCount");
        // A reading of -1 is taken as no count yet, so the first fix writes 1; a stored 4 becomes
        // 5.
        if (count == -1) {
            count = 0;
        }
        dm.writeInt("locationCount", count + 1);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when the service stopped without checking in, since the manager is only fetched on
        // the checked-in path.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
