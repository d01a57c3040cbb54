package com.dalnotec.mpweb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import im.delight.android.webview.AdvancedWebView;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the web app and turns push messages, barcode scans and downloads into calls on the page's
 * JavaScript.
 */
public class WebViewActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, AdvancedWebView.Listener {

    // Whitelisted host domains. Any URL opened within the web view not using one of these domains will open in an external app
    private static final List<String> devHosts =
            Arrays.asList("192.168.1.121", "dev-files.example");
    private static final List<String> stagingHosts =
            Arrays.asList("staging.example", "staging-files.example");
    /**
     * Only this list is used: it goes to the web view in onCreate and is checked by
     * isAllowedIntentUrl. Entries must be lowercase because hosts are lowercased before comparing.
     */
    private static final List<String> productionHosts =
            Arrays.asList("www.webapp.example", "files.webapp.example");

    private AdvancedWebView webView;

    // Save the token once it has been fetched
    private String fcmToken = null;

    // Save download link
    private String downloadUrl;
    private String downloadFileName;

    private SwipeRefreshLayout swipeRefreshLayout;

    // Dispatch to main thread
    private final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());

    // Escapes a value for use inside a double-quoted javascript string
    private static String escapeJs(String value) {
        // quote() wraps the value in quotes and escapes quotes, backslashes and control
        // characters. Stripping the outer pair gives text to place between quotes. For example,
        // a"b becomes "a\"b", then a\"b. A null value becomes empty.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    // Only web pages on the whitelisted hosts may be opened from an incoming intent
    private static boolean isAllowedIntentUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Rejects schemes such as javascript: or file:, which onStart would otherwise pass to
        // loadUrl.
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;
        // Exact host match only. Subdomains of a listed host fail, and any port is ignored because
        // getHost excludes it.
        return host != null && productionHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    private void updateBell() {
        postJavascript("javascript:Utility.Messaging.updateBell()");
    }

    // Reports the current notification status to the page
    private void sendNotificationStatus() {
        String status = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled() + "";
        postJavascript("javascript:Utility.Messaging.notificationStatus(\"" + status + "\")");
    }

    /**
     * All five arguments are escaped and passed as strings, including ids.
     */
    private void displayMessage(String title, String body, String url, String fromUserId, String messageId) {
        // Calls a javascript function to display the message
        postJavascript("javascript:Utility.Messaging.displayMessage(\"" + escapeJs(title) + "\", \"" + escapeJs(body) + "\", " +
                "\"" + escapeJs(url) + "\", \"" + escapeJs(fromUserId) + "\", \"" + escapeJs(messageId)  + "\")");
    }

    // Uses the filename from the Content-Disposition, URL, or a generic name if all else fails
    private String resolveFileName(String url, String contentDisposition) {

        // Suggested filename from server
        if (contentDisposition != null) {
            // Needs exactly one filename= in the header. For example, attachment; filename="a.pdf"
            // splits into two parts and yields a.pdf. Zero or several matches fall through to the
            // URL.
            String[] disposition = contentDisposition.split("filename=");

            if (disposition.length == 2) {
                return disposition[1].replaceAll("\"", "");
            }
        }

        // Attempt to guess the filename from the url
        String fileName = URLUtil.guessFileName(url, null, null);
        // The generic name is used only when nothing can be guessed from the URL.
        if (fileName.length() > 0) return fileName;
        return "mpweb-download";
    }

    /**
     * Registered only while the activity is started. A token refreshed while stopped is not
     * forwarded from here.
     */
    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Send the token to the server via javascript as soon as we get one
            sendTokenToServer(intent.getStringExtra("token"));
        }
    };

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pass the message to the page
            displayMessage(
                    intent.getStringExtra("title"),
                    intent.getStringExtra("body"),
                    intent.getStringExtra("url"),
                    intent.getStringExtra("fromUserId"),
                    intent.getStringExtra("messageId")
            );
        }
    };

    private void disablePullToRefresh() {
        // A pull distance this large cannot be reached, so refresh is effectively off while the
        // listener stays attached.
        swipeRefreshLayout.setDistanceToTriggerSync(99999999);
    }

    private void enablePullToRefresh() {
        // Undoes the unreachable distance set by disablePullToRefresh: the default distance equals
        // the spinner's end offset, which this app never changes.
        swipeRefreshLayout.setDistanceToTriggerSync(swipeRefreshLayout.getProgressViewEndOffset());
    }

    private void runJavascript(String javascript) {
        Log.d("WebViewActivity/runJS", javascript);
        // evaluateJavascript must run on the UI thread. Callers go through postJavascript for that
        // reason.
        webView.evaluateJavascript(javascript, null);
    }

    private void loadPage(String url) {
        Log.d("WebViewActivity/loadUrl", url);
        webView.loadUrl(url);
    }

    private void setupNotifications() {
        // Verify if this device has Google Play Services installed and updated
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int resultCode = api.isGooglePlayServicesAvailable(this, 21);

        // Prompt user to update Google Play Services if out of date
        if (resultCode != ConnectionResult.SUCCESS) {
            api.makeGooglePlayServicesAvailable(this);
        }

        // Create Notification Channel on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get notification channel details from resources
            CharSequence name = getString(R.string.default_notification_channel_name);
            String description = getString(R.string.default_notification_channel_description);

            // Create the channel
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Runs on every onCreate. Creating a channel whose id already exists keeps the user's
            // settings for it.
            manager.createNotificationChannel(channel);
        }
    }

    private void postJavascript(String javascript) {
        // Queued onto the view's UI thread, so this is callable from JavaScript interface threads
        // and receivers.
        webView.post(() -> runJavascript(javascript));
    }

    private void sendTokenToServer(String token) {
        // Trigger a method in a JavaScript function that will register the token with the server
        postJavascript("javascript:Utility.Messaging.sendTokenToServer(\"" + token + "\")");
    }

    /* ************************************************************************** */
    /* ************************************************************************** */
    /* Interface Methods ******************************************************** */
    /* ************************************************************************** */
    /* ************************************************************************** */

    // Handle download links
    @Override
    public void onDownloadRequested(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Kept in fields because, without permission, the download resumes later in
        // onRequestPermissionsResult case 5000.
        downloadUrl = url;
        downloadFileName = resolveFileName(url, contentDisposition);
        checkStoragePermissionAndDownload();
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) { }

    // Connection error
    @Override
    public void onPageError(int errorCode, String errorMessage, String url) {
        Toast.makeText(this, "Unable to contact the server. Please check your connection and try again. " + errorMessage, Toast.LENGTH_LONG).show();
        // Any load error closes the activity after the toast.
        finish();
    }

    // Open third-party links in another browser
    @Override
    public void onExternalPageRequest(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    // Done loading page
    @Override
    public void onPageFinished(String url) {
        // Stops the spinner started by a pull to refresh.
        swipeRefreshLayout.setRefreshing(false);
    }

    // Pull to refresh
    @Override
    public void onRefresh() {
        webView.reload();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void checkStoragePermissionAndDownload() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            AdvancedWebView.handleDownload(this, downloadUrl, downloadFileName);
        } else {
            // Request permission if we don't have it
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5000);
        }
    }

    public void disableSwipeRefresh() {
        // Calls arrive from ScanJsInterface off the main thread, so the view change is posted to
        // the main looper.
        handler.post(this::disablePullToRefresh);
    }

    public void enableSwipeRefresh() {
        handler.post(this::enablePullToRefresh);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        Log.d("WebViewActivity", "onActivityResult");
        Log.d("WebViewActivity", String.valueOf(requestCode));
        super.onActivityResult(requestCode, resultCode, intent);

        // Scan results are matched by this request code. 51426 and 51425 go to the web view.
        if (requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            String message;
            if (scanResult != null) {
                // A null value here ends handling without any toast.
                if (scanResult.getContents() == null) return;

                //get internal barcodes
                SharedPreferences shPref = this.getPreferences(Context.MODE_PRIVATE);
                String javascript = "";

                // The prefix is checked before the saved scan method, so prefixed barcodes route
                // the same whatever method was saved. Length over 5 keeps the remainder non-empty.
                // For example, fmpWO123 calls App.WorkOrders.scan("123"), while fmpWO alone falls
                // through to the saved method.
                if (scanResult.getContents().length() > 5 && "fmpWO".equals(scanResult.getContents().substring(0, 5))) {
                    javascript = "javascript:App.WorkOrders.scan(\"" + escapeJs(scanResult.getContents().substring(5)) + "\")";
                } else if (scanResult.getContents().length() > 5 && "fmpPO".equals(scanResult.getContents().substring(0, 5))) {
                    javascript = "javascript:App.PurchaseOrders.scan(\"" + escapeJs(scanResult.getContents().substring(5)) + "\")";
                } else if (ScanJsInterface.SCAN_TASK_PART.equals(shPref.getString(ScanJsInterface.SCAN_METHOD, ""))) {
                    // The saved id is inserted as a bare argument, so it must be a JavaScript
                    // literal such as a number. It is empty if never saved.
                    javascript = "javascript:App.WorkOrders.scanTaskPart(" + shPref.getString(ScanJsInterface.ASSIGNED_TASK_ID, "") + ", \"" + escapeJs(scanResult.getContents()) + "\")";
                } else if (ScanJsInterface.SCAN_PURCHASE_ORDER_INVENTORY.equals(shPref.getString(ScanJsInterface.SCAN_METHOD, ""))) {
                    javascript = "javascript:App.PurchaseOrders.scanPurchaseOrderInventory(" + shPref.getString(ScanJsInterface.PURCHASE_ORDER_ID, "") + ", \"" + escapeJs(scanResult.getContents()) + "\")";
                } else if (ScanJsInterface.SCAN_INSPECTION.equals(shPref.getString(ScanJsInterface.SCAN_METHOD, ""))) {
                    javascript = "javascript:App.Inspections.scanKey(\"" + escapeJs(scanResult.getContents()) + "\")";
                } else if (ScanJsInterface.SCAN_INVENTORY_KEY.equals(shPref.getString(ScanJsInterface.SCAN_METHOD, ""))) {
                    javascript = "javascript:App.Inventories.scanKey(" + shPref.getString(ScanJsInterface.INVENTORY_ID, "") + ", \"" + escapeJs(scanResult.getContents()) + "\")";
                } else if (ScanJsInterface.SCAN_INVENTORY.equals(shPref.getString(ScanJsInterface.SCAN_METHOD, ""))) {
                    javascript = "javascript:App.Inventories.scan(\"" + escapeJs(scanResult.getContents()) + "\")";
                } else if (ScanJsInterface.SCAN_EQUIPMENT_KEY.equals(shPref.getString(ScanJsInterface.SCAN_METHOD, ""))) {
                    javascript = "javascript:App.Equipments.scanKey(" + shPref.getString(ScanJsInterface.EQUIPMENT_ID, "") + ", \"" + escapeJs(scanResult.getContents()) + "\")";
                } else if (ScanJsInterface.SCAN_EQUIPMENT.equals(shPref.getString(ScanJsInterface.SCAN_METHOD, ""))) {
                    javascript = "javascript:App.Equipments.scan(\"" + escapeJs(scanResult.getContents()) + "\")";
                }

                // A saved method with no branch here, such as SCAN_INTERNAL_BARCODE, leaves this
                // empty and shows "not recognized".
                if (javascript.length() > 0) {
                    // Loading a javascript: URL runs the script in the current page instead of
                    // navigating.
                    loadPage(javascript);
                    return;
                } else {
                    message = "Barcode " + scanResult.getContents() + " not recognized.";
                }
            } else {
                message = "No scan data received.";
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        } else if (requestCode == 51426 || requestCode == 51425) {
            // Handle file uploads
            webView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("WebViewActivity", "onCreate");

        super.onCreate(savedInstanceState);

        // Set up notification channels
        setupNotifications();

        // Prepare view
        setContentView(R.layout.activity_web_view);

        // Configure pull to refresh
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );

        // Set up the web view and the hosts opening within it
        webView = findViewById(R.id.webview);
        webView.setListener(this, this);
        webView.setBackgroundResource(R.drawable.background_splash);
        webView.setBackgroundColor(Color.TRANSPARENT);

        //add javascript interface for scan methods
        webView.addJavascriptInterface(new ScanJsInterface(this), "JsInterface");

        webView.addPermittedHostnames(WebViewActivity.productionHosts);

        // Specify the user agent
        webView.getSettings().setUserAgentString("MPWAndroid");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back button navigation; otherwise tapping back exits the application
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            // Consuming the key stops the activity from closing while page history remains.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 51001: {
                // Both requested permissions must be granted; otherwise cancelFileChooser() is
                // called.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    webView.showFileChooser();
                } else {
                    webView.cancelFileChooser(); // Permissions are NOT granted!
                }
                break;
            }

            // Download file
            case 5000: {
                // A denial does nothing further and gives the user no message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AdvancedWebView.handleDownload(this, downloadUrl, downloadFileName);
                }

                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The bell refreshes on every resume, including returns from the scanner and from other
        // apps.
        updateBell();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("WebViewActivity", "onStart!");

        // Start listening for new tokens and messages
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("newToken"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("messageReceived"));

        // Get the intent that started this activity
        Intent intent = getIntent();
        String javascript = null;

        // The flag is stored on the activity's own Intent, so a later onStart does not reload the
        // same deep link.
        if (!intent.hasExtra("intent_processed") && intent.getData() != null) {
            Uri url = intent.getData();

            // Set processed flag to true.
            intent.putExtra("intent_processed", 0);

            javascript = url.toString();
            Log.d("WebViewActivity", "URL found: " + url.toString());
        } else if (!intent.hasExtra("intent_processed") && intent.hasExtra("url")) {
            // Marked processed like data URIs, so a later onStart does not load it again.
            intent.putExtra("intent_processed", 0);
            javascript = intent.getStringExtra("url");
            Log.d("WebViewActivity", "FCM URL found: " + javascript);
        } else if (webView.getOriginalUrl() == null) {
            // Load default URL on first app load
            javascript = getResources().getString(R.string.app_url);
        }

        // Only URLs taken from the intent are checked. On rejection, the default page loads on
        // first start; otherwise the current page stays.
        if (javascript != null && (intent.getData() != null || intent.hasExtra("url")) && !isAllowedIntentUrl(javascript)) {
            Log.w("WebViewActivity", "Ignoring URL: " + javascript);
            javascript = webView.getOriginalUrl() == null ? getResources().getString(R.string.app_url) : null;
        }

        if (javascript != null) {
            // Load the URL
            webView.loadUrl(javascript);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop listening for new tokens and messages
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    // Load the FCM token and send to server via javascript
    public void fetchMessagingToken() {
        sendNotificationStatus();

        // Once a token is cached, later calls only report notification status.
        if (fcmToken != null) return;

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // fcmToken stays null on failure, so the next call retries. Calls made before one
                // completes each start their own request.
                if (!task.isSuccessful()) {
                    Log.w("WebViewActivity", "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                // Log
                String msg = getString(R.string.msg_token_fmt, token);
                Log.d("WebViewActivity", msg);

                sendTokenToServer(token);
                // Set only after sending, so a successful fetch is sent exactly once.
                fcmToken = token;
            }
        });
    }
}
