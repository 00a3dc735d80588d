package com.quanetec.prestamistapp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.quanetec.prestamistapp2.impl.PreferenceManipulator;
import com.quanetec.prestamistapp2.services.LocationServices;
import com.quanetec.prestamistapp2.utils.Functions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import portal.PortalApiServer;

public class SessionTest extends AppTestBase {
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    PortalApiServer server;
    Application app = RuntimeEnvironment.getApplication();
    LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Before
    public void apiServer() throws Exception {
        server = new PortalApiServer(0, "3.6", new PrintStream(received, true));
        CONSTANTS.URL_BASE_API = "http://127.0.0.1:" + server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    MainActivity.WebAppInterface bridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (MainActivity.WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Android");
    }

    @Test
    public void loggedStartsTheServiceKeepsTheTokenAndSendsTheLocation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(18.47, -69.9));
        bridge().logged("tok-1");
        assertTrue(waitFor(() -> received.toString().contains("location {\"latitude\":18.47,\"longitude\":-69.9} token tok-1"), 10000));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationServices.class.getName(), service.getComponent().getClassName());
        assertEquals("tok-1", service.getStringExtra("__token"));
        assertEquals("tok-1", new PreferenceManipulator(app).Get("token"));
    }

    @Test
    public void emptyTokenDoesNothing() throws Exception {
        bridge().logged("");
        waitFor(() -> false, 300);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(new PreferenceManipulator(app).Get("token"));
    }

    @Test
    public void serviceSendsEachUpdateUntilDestroyed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<LocationServices> service = Robolectric.buildService(LocationServices.class,
                new Intent(app, LocationServices.class).putExtra("__token", "tok-2")).create().startCommand(0, 1);
        shadowOf(locationManager).simulateLocation(at(19.45, -70.69));
        assertTrue(waitFor(() -> received.toString().contains("{\"latitude\":19.45,\"longitude\":-70.69} token tok-2"), 10000));

        service.destroy();
        shadowOf(locationManager).simulateLocation(at(1, 2));
        waitFor(() -> false, 300);
        assertFalse(received.toString().contains("\"latitude\":1,"));
    }

    @Test
    public void saveLocationSendsNothingWithoutPermissionOrLocation() {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(18.47, -69.9));
        Functions.saveLocation(app, "tok-3");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Functions.saveLocation(app, "tok-3");
        assertEquals("", received.toString());

        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(18.5, -69.8));
        Functions.saveLocation(app, "tok-3");
        assertTrue(received.toString().contains("{\"latitude\":18.5,\"longitude\":-69.8} token tok-3"));
    }
}
