/*
 * Drives the app by hand instead of asserting anything. launch() builds the launcher activity
 * through start(), then polls the main looper, turning each started intent that names a component
 * into the next live activity and only printing intents without one. The loop ends on the first
 * dialog or the first URL loaded into a webView, and the PolletServer is stopped in finally
 * however the run ends.
 */
package com.zennemex.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import pollet.PolletServer;

/**
 * The start, not a test: plays the host's part under Robolectric. Starts the Pollet server
 * stand-in on pollet_url's port, opens the manifest's launcher activity (App is created from the
 * manifest) with the optional deep link -Dlaunch.uri as its data, follows the activities it starts
 * and prints what the app shows once MainActivity has loaded its first page or shown a dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The server listens on the port taken from the pollet_url string resource, so the app's
        // own requests reach it without any change to its URLs.
        PolletServer server = new PolletServer(Uri.parse(app.getString(R.string.pollet_url)).getPort());
        try {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Without -Dlaunch.uri the launch intent keeps no data, as a plain tap on the launcher
            // icon would.
            if (System.getProperty("launch.uri") != null) {
                intent.setData(Uri.parse(System.getProperty("launch.uri")));
            }
            Activity activity = start(intent);
            WebView webView = null;
            Dialog dialog = null;
            // Twenty seconds of real time bound the loop; if neither a page nor a dialog appears
            // by then, whatever was captured last is still printed.
            long deadline = System.currentTimeMillis() + 20_000;
            while (System.currentTimeMillis() < deadline) {
                // Advancing the looper clock by 100 ms on each pass lets posted delays elapse
                // faster than real time.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An intent with no component, such as an implicit VIEW for an outside browser,
                // cannot be built into an activity here, so it is only reported.
                if (next != null && next.getComponent() == null) {
                    System.out.println("[app] intent " + next);
                } else if (next != null) {
                    activity = start(next);
                    // webView is replaced on every started activity and becomes null for one
                    // without a webView view, which turns the page check below off again.
                    webView = activity.findViewById(R.id.webView);
                }
                // getLatestDialog returns the most recent dialog Robolectric has seen, so a dialog
                // from any activity ends the wait.
                dialog = ShadowDialog.getLatestDialog();
                if (dialog != null || (webView != null && shadowOf(webView).getLastLoadedUrl() != null)) {
                    break;
                }
                // The short real sleep gives background threads, such as HTTP calls to the server,
                // time to post their results to the main looper.
                Thread.sleep(10);
            }
            if (webView != null) {
                ShadowWebView shadow = shadowOf(webView);
                System.out.println("[app] WebView URL: " + shadow.getLastLoadedUrl());
                System.out.println("[app] WebView headers: " + shadow.getLastAdditionalHttpHeaders());
                System.out.println("[app] WebView User-Agent: " + webView.getSettings().getUserAgentString());
            }
            if (dialog != null) {
                System.out.println("[app] dialog: " + text(dialog, R.id.message_text) + " ["
                        + text(dialog, R.id.positive_button) + "] [" + text(dialog, R.id.negative_button) + "]");
            }
        } finally {
            // Stopping the server in finally frees the port even when an activity throws or the
            // loop times out.
            server.stop();
        }
    }

    /**
     * Expects a component naming a class on the classpath; setup() drives the activity through
     * create, start and resume before it is returned.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("[app] start " + intent.getComponent().getShortClassName() + " data="
                + intent.getData() + " extras=" + intent.getExtras());
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * A hidden view prints as an empty string, so a dialog with one visible button prints with an
     * empty second pair of brackets.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
