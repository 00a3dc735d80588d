package com.quanetec.prestamistapp2;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, not part of the default test run: launches MainActivity under Robolectric (the app's
 * host) against the API at -Dapi, lets the update check finish and prints what the screen holds.
 * mvn -B test -Dtest=Launcher -Dapi=http://127.0.0.1:8080
 */
public class Launcher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        CONSTANTS.URL_BASE_API = System.getProperty("api", "http://127.0.0.1:8080");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> dialogTitle() != null, 3000);

        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("API: " + CONSTANTS.URL_BASE_API);
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("progressBar: " + (activity.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        System.out.println("webView: " + (webView.getVisibility() == View.VISIBLE ? "visible" : "hidden (until the page finishes)"));
        System.out.println("Dialog: " + (dialogTitle() == null ? "none" : dialogTitle()));
    }
}
