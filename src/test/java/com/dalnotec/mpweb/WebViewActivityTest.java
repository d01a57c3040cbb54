/*
 * Checks WebViewActivity on Robolectric and supplies helpers that the other test classes import.
 * start builds the activity through setup and drains the main looper, and web returns the
 * ShadowWebView, which records what the web view loaded, evaluated, reloaded and went back to.
 * Each test drives one path (launch intents, restarts, pull to refresh, downloads, links, load
 * errors, the back key and file inputs) by calling the web view's clients or the activity's
 * callbacks directly, then reads the outcome from the shadows.
 */
package com.dalnotec.mpweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The URL a plain start is expected to load, and the one that refused deep links and refused
     * url extras fall back to.
     */
    static final String APP_URL = "https://www.webapp.example/";

    static ActivityController<WebViewActivity> start(Intent intent) {
        // A null intent is allowed; Robolectric then starts the activity with a default intent for
        // it.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        // Drains the main looper after setup, so work the activity posts while starting, such as
        // the bell update, has run before callers check anything.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static ShadowWebView web(Activity activity) {
        return shadowOf(webView(activity));
    }

    // The page navigates on, then the screen goes away and comes back
    private static String restartAfterNavigating(ActivityController<WebViewActivity> controller) {
        webView(controller.get()).loadUrl(APP_URL + "other");
        // The full stop-and-restart must not load the launch URL again: the expected result is the
        // page's own later navigation, which a second load of the intent's URL would replace.
        controller.pause().stop().restart().start().resume();
        return web(controller.get()).getLastLoadedUrl();
    }

    @Test
    public void firstStartSetsUpAndLoadsTheAppUrl() {
        WebViewActivity activity = start(null).get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The activity creates a notification channel with id messages, named Messages.
        assertEquals("Messages", manager.getNotificationChannel("messages").getName());
        assertNotNull(ShadowDialog.getLatestDialog()); // no Play services here: the prompt shows
        assertTrue(web(activity).getJavascriptInterface("JsInterface") instanceof ScanJsInterface);
        // The user agent string is replaced entirely, not appended to.
        assertEquals("MPWAndroid", webView(activity).getSettings().getUserAgentString());
        assertEquals(APP_URL, web(activity).getLastLoadedUrl());
    }

    @Test
    public void deepLinkOnAProductionHostLoadsOnce() {
        String link = "https://files.webapp.example/doc/1";
        // The host is a subdomain of the app's host, and the link is loaded directly instead of
        // the app URL.
        ActivityController<WebViewActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, web(controller.get()).getLastLoadedUrl());
        // The link is loaded once: the restart keeps the later navigation.
        assertEquals(APP_URL + "other", restartAfterNavigating(controller));
    }

    @Test
    public void deepLinkOnAnotherHostOrSchemeIsRefused() {
        // A foreign host and a javascript: link with no host at all both fall back to the app URL.
        for (String link : new String[]{"https://evil.example/", "javascript:alert(1)"}) {
            assertEquals(APP_URL, web(start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()).getLastLoadedUrl());
        }
        // The url extra that notifications use is held to the same host rule as deep links.
        assertEquals(APP_URL, web(start(new Intent().putExtra("url", "https://evil.example/")).get()).getLastLoadedUrl());
    }

    @Test
    public void notificationUrlLoadsOnce() {
        String url = "https://www.webapp.example/messages/3";
        ActivityController<WebViewActivity> controller = start(new Intent().putExtra("url", url));
        assertEquals(url, web(controller.get()).getLastLoadedUrl());
        // Like a deep link, the notification URL is not loaded again after the restart.
        assertEquals(APP_URL + "other", restartAfterNavigating(controller));
    }

    @Test
    public void everyResumeUpdatesTheBell() {
        ActivityController<WebViewActivity> controller = start(null);
        // The bell update has already run, because start drains the looper.
        assertEquals("javascript:Utility.Messaging.updateBell()", web(controller.get()).getLastEvaluatedJavascript());
        // Evaluating other script first means the next check passes only if the resume ran the
        // bell update again.
        webView(controller.get()).evaluateJavascript("other()", null);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Utility.Messaging.updateBell()", web(controller.get()).getLastEvaluatedJavascript());
    }

    /**
     * Sends one vertical drag to the layout, all stamped with the same time: down at y 10, a short
     * move to 20 so the layout begins tracking, a move to toY and a release there. Returns whether
     * the layout is refreshing afterwards.
     */
    private static boolean pull(SwipeRefreshLayout layout, int toY) throws Exception {
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, toY, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric draws no frames: end the spinner's animation as the next frame would
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected in View, so it can be called only after access is turned on.
        animationEnd.setAccessible(true);
        animationEnd.invoke(layout.getChildAt(1)); // the spinner, after the web view
        return layout.isRefreshing();
    }

    @Test
    public void pullToRefreshReloadsAndThePageCanTurnItOff() throws Exception {
        WebViewActivity activity = start(null).get();
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_container);
        // A drag to y 900 passes the default trigger distance, so refreshing starts and the page
        // is reloaded once.
        assertTrue(pull(layout, 900));
        assertEquals(1, web(activity).getReloadInvocations());
        // Calling onPageFinished directly, as a finished reload would, turns the spinner off.
        web(activity).getWebViewClient().onPageFinished(webView(activity), APP_URL);
        assertFalse(layout.isRefreshing());

        ScanJsInterface page = (ScanJsInterface) web(activity).getJavascriptInterface("JsInterface");
        page.disableSwipeRefresh();
        // Draining the looper lets the change posted from the JavaScript interface reach the
        // layout before the next drag.
        shadowOf(Looper.getMainLooper()).idle();
        // With refresh turned off, even the long drag starts nothing.
        assertFalse(pull(layout, 900));
        page.enableSwipeRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pull(layout, 100)); // a short drag stays below the default distance again
        // The long drag refreshes again once the page has turned refresh back on.
        assertTrue(pull(layout, 900));
    }

    @Test
    public void downloadsGoToTheDownloadManagerOnceStorageIsGranted() {
        WebViewActivity activity = start(null).get();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // The file name comes from the quoted name in the content disposition. Storage is not
        // granted yet, so the download waits for a permission request.
        web(activity).getDownloadListener().onDownloadStart(APP_URL + "files/7", "MPWAndroid", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        // The activity asks for storage with request code 5000; the results below are sent with
        // that code.
        assertEquals(5000, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(5000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal drops the pending download: nothing is enqueued.
        assertEquals(0, shadowOf(downloads).getRequestCount());
        activity.onRequestPermissionsResult(5000, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting enqueues the URL that was waiting, under the name from the content disposition.
        assertEquals(Uri.parse(APP_URL + "files/7"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().toString().endsWith("/report.pdf"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage already granted, the download is enqueued at once without asking. With no
        // content disposition, the test expects the name plan.txt, the URL's last segment.
        web(activity).getDownloadListener().onDownloadStart(APP_URL + "files/plan.txt", "MPWAndroid", null, "text/plain", 10);
        assertEquals(2, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(1)).getDestination().toString().endsWith("/plan.txt"));
    }

    @Test
    public void linksToOtherHostsOpenInAnotherApp() {
        WebViewActivity activity = start(null).get();
        // A link on the app's host stays in the web view: false, and no activity is started.
        assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), APP_URL + "next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A link to another host is claimed (true) and opened by an ACTION_VIEW intent with the
        // same URI.
        assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "https://maps.example/x"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://maps.example/x"), opened.getData());
    }

    @Test
    public void pageErrorShowsAToastAndCloses() {
        WebViewActivity activity = start(null).get();
        // Calls the client's error callback directly, as a failed host lookup would.
        web(activity).getWebViewClient().onReceivedError(webView(activity), -2, "net::ERR_NAME_NOT_RESOLVED", APP_URL);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to contact the server."));
        // The activity finishes after the toast, so the user leaves the app rather than seeing a
        // blank page.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackInThePageHistory() {
        WebViewActivity activity = start(null).get();
        web(activity).pushEntryToHistory(APP_URL);
        // Two history entries let the web view go back, so the back key is consumed by the page.
        web(activity).pushEntryToHistory(APP_URL + "next");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web(activity).getGoBackInvocations());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back); // no history left: the default
        // With one entry left there is nothing to go back to, so the key falls to the default
        // handling and goBack is not called again.
        assertEquals(1, web(activity).getGoBackInvocations());
    }

    @Test
    public void fileInputAsksForStorageThenHandsTheChosenFileToThePage() {
        WebViewActivity activity = start(null).get();
        // One slot per file input keeps the two results apart. The second starts as an empty
        // array, so a later null proves its callback ran.
        Uri[][] chosen = new Uri[2][];
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // The file chooser needs both storage permissions first; params is null because the chrome
        // client never reads it.
        web(activity).getWebChromeClient().onShowFileChooser(webView(activity), files -> chosen[0] = files, null);
        // The permission request uses code 51001, and the chooser is started with 51426.
        assertEquals(51001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(51001, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(51426, chooser.requestCode);
        Uri file = Uri.parse("content://files/1");
        // A result with a single data URI and no clip data becomes a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);

        chosen[1] = new Uri[0];
        web(activity).getWebChromeClient().onShowFileChooser(webView(activity), files -> chosen[1] = files, null);
        activity.onRequestPermissionsResult(51001, permissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Refusing the permissions cancels the file input: its callback gets null, and no chooser
        // opens.
        assertNull(chosen[1]);
    }
}
