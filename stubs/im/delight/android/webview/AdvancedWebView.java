// Stand-in for the AdvancedWebView library, which no registry here serves. Written from its callers
// in WebViewActivity, with only the members they call.
package im.delight.android.webview;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class AdvancedWebView extends WebView {

    /** The listener of the page's events. */
    public interface Listener {
        /** A download that the page asks for. */
        void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
        /** A page started. */
        void onPageStarted(String url, Bitmap favicon);
        /** A page failed to load. */
        void onPageError(int errorCode, String description, String failingUrl);
        /** A link to a host that is not permitted. */
        void onExternalPageRequest(String url);
        /** A page finished. */
        void onPageFinished(String url);
    }

    private static final String[] FILE_PERMISSIONS =
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final List<String> permittedHosts = new ArrayList<>();
    private Activity activity;
    private Listener listener;
    private ValueCallback<Uri[]> fileCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Keeps the activity and the listener, and joins the web view's callbacks to the listener. */
    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String host = Uri.parse(url).getHost();
                // Only exact host matches count here. The library also permits subdomains of a
                // permitted host and permits every host while the list is empty, whereas here an
                // empty list sends every link with a host out as an external page.
                if (host == null || permittedHosts.contains(host.toLowerCase(Locale.ROOT))) return false;
                listener.onExternalPageRequest(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                listener.onPageError(errorCode, description, failingUrl);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                for (String permission : FILE_PERMISSIONS) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, FILE_PERMISSIONS, 51001);
                        return true;
                    }
                }
                showFileChooser();
                return true;
            }
        });
        setDownloadListener(listener::onDownloadRequested);
    }

    /** The hosts whose pages open in this web view. */
    public void addPermittedHostnames(Collection<String> hosts) {
        permittedHosts.addAll(hosts);
    }

    /** Hands the download to the system's DownloadManager, into the public Downloads folder. */
    public static void handleDownload(Context context, String url, String fileName) {
        // Unlike the library's handleDownload, which returns whether the download could be handed
        // over, this returns nothing and lets any failure escape.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    /** The file permissions are granted: opens the chooser for the pending file input. */
    public void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(Intent.createChooser(intent, null), 51426);
    }

    /** The file permissions are refused: cancels the pending file input. */
    public void cancelFileChooser() {
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = null;
    }

    /** Hands the chosen file or files to the pending file input, or cancels it. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // requestCode is ignored here, so any activity result resolves a pending file input; the
        // library acts only on its own file-picker request code.
        if (fileCallback == null) return;
        Uri[] files = null;
        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (intent.getClipData() != null) {
                files = new Uri[intent.getClipData().getItemCount()];
                for (int i = 0; i < files.length; i++) files[i] = intent.getClipData().getItemAt(i).getUri();
            } else if (intent.getData() != null) {
                files = new Uri[]{intent.getData()};
            }
        }
        fileCallback.onReceiveValue(files);
        fileCallback = null;
    }
}
