/*
 * Started service that reports one position and then stops itself. onStartCommand broadcasts at
 * once when a cached fix exists or no provider is enabled. Otherwise it asks the first enabled
 * provider for a single update on the main looper and broadcasts when that update arrives.
 * broadcast calls stopSelf, so each start ends with one broadcast. TrackService also uses
 * getLastLocation.
 */
package com.obretor.zhwy.task.amap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

/**
 * Finds the phone's position (the last known fix, else one new fix) and broadcasts it with action
 * "0" and the extras latitude and longitude; with no extras when there is none (no provider or no
 * permission).
 */
public class LocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = getLastLocation(this);
            // With no enabled provider the broadcast carries no extras, as in the permission case
            // below.
            if (location != null || manager.getProviders(true).isEmpty()) {
                broadcast(location);
            } else {
                // Only the first enabled provider is asked, and the answer arrives on the main
                // thread.
                manager.requestSingleUpdate(manager.getProviders(true).get(0), new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        broadcast(location);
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
                }, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // A SecurityException from getLastLocation or requestSingleUpdate, thrown when
            // location permission is missing, ends in a broadcast with no extras.
            broadcast(null);
        }
        // If the system kills the service it is not restarted; a new position needs a new start.
        return START_NOT_STICKY;
    }

    private void broadcast(Location location) {
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(String.valueOf(0)).setPackage(getPackageName());
        if (location != null) {
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
        }
        sendBroadcast(intent);
        stopSelf();
    }

    /**
     * The newest last known fix of the enabled providers, or null. Throws SecurityException
     * without a location permission.
     */
    public static Location getLastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the fix with the largest getTime(): of fixes at 1000 and 1500 ms, the one at
            // 1500 wins.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
