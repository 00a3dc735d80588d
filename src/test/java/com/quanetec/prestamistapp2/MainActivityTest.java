/*
 * Drives MainActivity under Robolectric and checks what it sets up and how it reacts. start()
 * builds a fresh activity and answers the first activity it started, so later
 * getNextStartedActivity calls see only what the test causes. The tests call the WebView clients
 * and the activity callbacks directly, then read back the loaded URL, the started intents, the
 * views and the dialogs. The update check runs against a local PortalApiServer, and the server's
 * log shows when the request arrived.
 */
package com.quanetec.prestamistapp2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import portal.PortalApiServer;

public class MainActivityTest extends AppTestBase {
    /**
     * The page the app opens first. Going back onto it, or onto /entrar, closes the app.
     */
    static final String LOGIN = "https://app.portal.example/login";

    /**
     * Each start() replaces these, so a test that starts again works on the new activity.
     */
    MainActivity activity;
    WebView webView;

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // the user answers the start-up permission prompt
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    }

    @Test
    public void startLoadsLoginWithBridgeAndAsksPermissions() {
        start();
        assertEquals(LOGIN, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        // The WebView stays hidden behind the progress bar until a page finishes loading.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 0 is the start-up request; the geolocation prompt uses 1001.
        assertEquals(0, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    String updateCheckWith(String published) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Port 0 lets the server pick a free port, which its start() returns. The log records each
        // request the server serves.
        PortalApiServer server = new PortalApiServer(0, published, new PrintStream(log, true));
        CONSTANTS.URL_BASE_API = "http://127.0.0.1:" + server.start();
        try {
            start();
            // The test waits for the request first and then up to 1 s more for a dialog. A missing
            // dialog therefore means the app chose not to show one, not that the answer was still
            // on its way.
            assertTrue(waitFor(() -> log.toString().contains("GetAppVersion?os=android"), 10000));
            waitFor(() -> dialogTitle() != null, 1000);
            return dialogTitle() == null ? null : dialogTitle().toString();
        } finally {
            server.stop();
        }
    }

    @Test
    public void updateCheckOffersOnlyAHigherVersion() throws Exception {
        // The app reports version 3.6, so a published 3.7 offers the update, and the positive
        // button opens this package's store page.
        assertEquals("Actualización Disponible", updateCheckWith("3.7"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.quanetec.prestamistapp2", store.getDataString());

        // Clearing the first dialog keeps it from being read as the result of the second check, in
        // which an equal version, 3.6, shows nothing.
        ShadowAlertDialog.reset();
        assertNull(updateCheckWith("3.6"));
    }

    @Test
    public void failedUpdateCheckShowsNothing() throws Exception {
        // resetHost points the API at a closed port, so the check fails, and 500 ms of looper time
        // lets that failure play out.
        start();
        waitFor(() -> false, 500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void portalLinksStayOthersOpenOutside() {
        start();
        ShadowWebView web = shadowOf(webView);
        // A page on the portal host loads inside the WebView and starts no activity.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.portal.example/prestamos");
        assertEquals("https://app.portal.example/prestamos", web.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Even on the portal host, a /reports/ path is handed to another app.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.portal.example/reports/1");
        assertEquals("https://app.portal.example/reports/1", shadowOf(activity).getNextStartedActivity().getDataString());
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/", outside.getDataString());
        // With the portal host only in the query string, the link still goes outside, so the match
        // is not a plain text search of the whole URL.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/?next=app.portal.example");
        assertEquals("https://example.org/?next=app.portal.example", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes the next link
        // With no app able to take the whatsapp link, the call still answers true and the WebView
        // stays on its last page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "whatsapp://send?text=hola"));
        assertEquals("https://app.portal.example/prestamos", web.getLastLoadedUrl());
    }

    @Test
    public void progressFollowsPageAndFinishShowsWebView() {
        start();
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, LOGIN);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backWalksHistoryButLeavesAtLoginOrEntrar() {
        start();
        activity.onBackPressed();
        assertTrue("no history leaves", activity.isFinishing());

        start();
        // The history is login, a, b, with b current. The first back goes to a (index 1). A second
        // back would land on login, so the app finishes instead.
        shadowOf(webView).pushEntryToHistory(LOGIN);
        shadowOf(webView).pushEntryToHistory("https://app.portal.example/a");
        shadowOf(webView).pushEntryToHistory("https://app.portal.example/b");
        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        assertEquals(1, webView.copyBackForwardList().getCurrentIndex());
        activity.onBackPressed();
        assertTrue("back onto login leaves", activity.isFinishing());

        start();
        // The same rule holds for /entrar: going back from a would land on it, so the app
        // finishes.
        shadowOf(webView).pushEntryToHistory("https://app.portal.example/entrar");
        shadowOf(webView).pushEntryToHistory("https://app.portal.example/a");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The platform's parse of a chooser result; Robolectric has no WebView provider to do it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // On RESULT_OK with data this gives one URI from the intent's data; in any other case
            // it gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultGoesBackToThePage() {
        start();
        // A one-element holder lets the callback lambda pass the URIs back.
        Uri[][] received = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, value -> received[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, target.getAction());
        assertEquals("image/*", target.getType());

        Uri picked = Uri.parse("content://media/images/7");
        // The result is delivered for the chooser intent, and the picked URI reaches the page's
        // callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);
    }

    @Test
    public void geolocationAnswersAtOnceOrAfterTheRequest() {
        start();
        Object[] answer = new Object[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer[0] = origin + " " + allow;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        // Without permission the prompt is not answered yet. The app asks with code 1001 and
        // answers once the result comes back, where 0 means granted.
        chrome.onGeolocationPermissionsShowPrompt("https://app.portal.example", callback);
        assertNull(answer[0]);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals("https://app.portal.example true", answer[0]);

        // Once permission has been granted, the callback is answered at once for any origin.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer[0] = null;
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
        assertEquals("https://other.example true", answer[0]);
    }

    @Test
    public void bridgeGivesAppVersion() throws Exception {
        start();
        // 3.6 is the version that the update check compares the published version against.
        assertEquals("3.6", ((MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).getAppVersion());
    }
}
