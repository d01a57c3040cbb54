/*
 * Walks the activity chain one step at a time: each activity is created, started and resumed
 * through setup before the intent it started is read, and the walk ends at the first activity that
 * starts nothing. The manifest's launcher is found through the package manager, so this run
 * follows whatever the manifest names rather than a fixed class.
 */
package com.dalnotec.mpweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on Robolectric, the Android host here (a start, not a test; the default test run
 * leaves it out): opens the launcher activity that the manifest names, follows each activity that
 * one starts, and prints them and the page the web view loads. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If no activity in this package answers MAIN with the LAUNCHER category, resolveActivity
        // gives null and the run stops here with a NullPointerException.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        // The resolved component is written into the intent so the first pass reads its class name
        // the same way later passes read it from a started intent.
        intent.setClassName(launcher.packageName, launcher.name);
        while (intent != null) {
            // Only explicit intents can be followed. An intent with no component, such as an
            // ACTION_VIEW link, makes getComponent() null, and a class that is not an Activity
            // fails asSubclass.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("Started " + type.getName());
            WebView webView = activity.findViewById(R.id.webview);
            // An activity without the webview id gets null from findViewById and prints only its
            // start line.
            if (webView != null) System.out.println("Loaded " + shadowOf(webView).getLastLoadedUrl());
            // Takes one intent that this activity started, or null, which ends the loop; any
            // further intents it started are not followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
