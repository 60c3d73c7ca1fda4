/*
 * Shared base for the app's Robolectric tests. Before each test a MockWebServer starts on the port
 * of pollet_url and after it the server shuts down, so replies queued with enqueue are served in
 * order to the app's requests. waitUntil pumps the main looper while background work finishes, and
 * startMain and waitForDialog build on it to reach a loaded page or a shown dialog.
 */
package com.zennemex.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Plays the Pollet server on pollet_url's port and waits for the app's HTTP callbacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected App app;
    protected String polletUrl;
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh server and
     * queued replies never carry over.
     */
    protected MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        polletUrl = app.getString(R.string.pollet_url);
        // Binding to the fixed port from the resource is what lets the app reach the server
        // unchanged.
        server.start(Uri.parse(polletUrl).getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected void enqueue(String json) {
        // Each call adds one reply with status 200, used by the next request to arrive.
        server.enqueue(new MockResponse().setBody(json));
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The 15-second limit is real time; once it passes, the final assertTrue fails the test
        // instead of letting it hang.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // idle runs the tasks already due on the main looper, so callbacks posted from HTTP
            // threads reach the activity between sleeps.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens MainActivity with the server in maintenance, so the content loads at once. */
    protected MainActivity startMain(Intent intent) throws InterruptedException {
        enqueue("{\"is_maintenance\":true}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil(() -> webView(activity).getLastLoadedUrl() != null);
        // Clearing the started-activity queue means later getNextStartedActivity checks only see
        // intents fired after the page loaded.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    protected static ShadowWebView webView(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    protected static Dialog waitForDialog() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    protected static <T> T last(List<T> list) {
        // Throws on an empty list, which fails the calling test.
        return list.get(list.size() - 1);
    }

    protected static String text(Dialog dialog, int id) {
        // Reads the text whether or not the view is visible.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
