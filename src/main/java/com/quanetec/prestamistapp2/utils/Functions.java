/*
 * Static helpers used by the activities and the location service: alerts, the Bluetooth prompt,
 * loading a bitmap from a URL, storing the push token and reporting location. saveLocation and
 * sendLocation block on the network. The UI helpers need a context that can show a window or start
 * an activity.
 */
package com.quanetec.prestamistapp2.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.quanetec.prestamistapp2.CONSTANTS;
import com.quanetec.prestamistapp2.impl.PreferenceManipulator;
import com.quanetec.prestamistapp2.impl.RequestHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Functions {

    /**
     * The dialog has a single OK button, which only closes it.
     */
    public static void showErrorAlert(String mensaje, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(mensaje)
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Asks the user to turn Bluetooth on. Callers may be on a background thread.
     */
    public static void encenderBluetooth(final Activity activity) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise, so a print thread can call this helper.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            }
        });
    }

    /**
     * The image found at that address (http, https or file), or null when it is no image.
     */
    public static Bitmap loadBitmap(String ruta) throws IOException {
        // Accepts any address that java.net.URL can open. The stream is closed even when decoding
        // throws.
        InputStream in = new URL(ruta).openStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    public static void saveTokenFireBase(Context context, String token) {
        new PreferenceManipulator(context).Set("token", token);
    }

    /**
     * Sends the last known location (GPS, else network). Without location permission or a known
     * location nothing is sent. Makes a network call: not for the UI thread.
     */
    public static void saveLocation(Context context, String token) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A last known location may be old. GPS is tried first, and the network provider only when
        // GPS has no location.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            sendLocation(location, token);
        }
    }

    /**
     * Posts a body such as {"latitude":18.47,"longitude":-69.9} to /Comunes/SaveLocation, with the
     * token as the Authorization header. Every failure is logged and swallowed, so callers never
     * see an error.
     */
    public static void sendLocation(Location location, String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
            RequestHandler.POST(CONSTANTS.URL_BASE_API + "/Comunes/SaveLocation", body.toString(), token);
        } catch (Exception e) {
            Log.e("saveLocation", String.valueOf(e.getMessage()));
        }
    }
}
