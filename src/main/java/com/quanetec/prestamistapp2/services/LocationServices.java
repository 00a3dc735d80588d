/*
 * Runs as a started, unbound service. onStartCommand keeps the token and registers once for GPS
 * updates when location permission exists. onLocationChanged posts each new location to the API on
 * its own thread, and onDestroy unregisters.
 */
package com.quanetec.prestamistapp2.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.quanetec.prestamistapp2.utils.Functions;

/**
 * Started after login with the session token in the "__token" extra: follows the device location
 * and sends each update to the API.
 */
public class LocationServices extends Service implements LocationListener {
    private String token;
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, and in that case the earlier token is
        // kept.
        if (intent != null && intent.hasExtra("__token")) {
            token = intent.getStringExtra("__token");
        }
        // The null check stops repeated start calls from registering twice. Without permission
        // nothing is registered, and a later start call tries again. Updates are requested at 60 s
        // and 10 m minimums.
        if (locationManager == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 10, this);
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The token is copied before the thread starts, so each send uses the token that was
        // current at that location. sendLocation makes a network call, which is why it runs on a
        // separate thread.
        final String sessionToken = token;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Functions.sendLocation(location, sessionToken);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
