/*
 * Follows start-up from the splash screen to the first page. SplashActivity waits for conversion
 * data on App and then forwards its launch data to MainActivity, while MainActivity calls the
 * server in order, a maintenance check, then initialize, then the attribution post, before loading
 * pollet_url with extra headers. Replies are queued in the order requests arrive, so each test's
 * enqueue sequence is also its expected call order. Attribution is pushed in by calling the
 * listener held by AppsFlyerLib.getInstance() directly.
 */
package com.zennemex.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zennemex.android.model.ConversionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class StartUpTest extends AppTestBase {
    /**
     * campaign_id is the integer 42 and is_first_launch the boolean true, so the tests below also
     * check that non-string values are turned into the text 42 and read as a first launch.
     */
    private void deliverNonOrganic() {
        Map<String, Object> data = new HashMap<>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "ads");
        data.put("campaign_id", 42);
        data.put("campaign", "spring");
        data.put("is_first_launch", true);
        // The map goes straight to the registered conversion listener, as the SDK's success
        // callback would deliver it.
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(data);
    }

    @Test
    public void splashStartsMainWithTheLaunchDataOnceConversionDataIsReady() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("pollet://mypage")).putExtra("uri", "u");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // App starts with conversion data present, so one second of looper time is enough for the
        // splash to hand over.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pollet://mypage", next.getDataString());
        assertEquals("u", next.getStringExtra("uri"));
        // The splash finishes once it hands over, so it does not stay on the back stack.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWaitsAtMostSevenSecondsWithoutConversionData() {
        // Clearing the data forces the timeout path: after six seconds nothing has started, and
        // the seventh second starts MainActivity anyway.
        app.conversionData = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashLeftByTheUserStopsChecking() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.finish();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());
        // A next scheduled time of zero means no task is left on the looper, so finishing the
        // splash drops its pending checks instead of leaving them to fire.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void attributionKeepsTheCampaignAndTheDeepLinkValueAndLogsFailures() {
        // Before any callback the default data reports an empty campaign type.
        assertEquals("", app.conversionData.getCampaignType());
        // A non-organic status with no media_source or campaign keys leaves both as empty strings,
        // not null.
        AppsFlyerLib.getInstance().conversionListener.onConversionDataSuccess(Map.of("af_status", "Non-organic"));
        assertEquals("", app.mediaSource);
        assertEquals("", app.campaign);
        deliverNonOrganic();
        // The deep_link_value is stored still percent-encoded; it is decoded only when content is
        // loaded.
        AppsFlyerLib.getInstance().conversionListener.onAppOpenAttribution(Map.of("deep_link_value", "%2Fnews"));

        assertEquals("ads", app.mediaSource);
        assertEquals("42", app.campaignId);
        assertEquals("spring", app.campaign);
        assertEquals("%2Fnews", app.deepLinkValue);
        assertEquals("spring", app.conversionData.getCampaignType());
        assertTrue(app.conversionData.isFirstLaunch());

        // A failure is logged with its reason appended to a fixed message.
        AppsFlyerLib.getInstance().conversionListener.onConversionDataFail("timeout");
        assertEquals("error getting conversion data: timeout", last(ShadowLog.getLogs()).msg);
    }

    @Test
    public void conversionDataReadsOnlyTrueAsFirstLaunch() {
        // Missing keys give false and an empty campaign type; the text check ignores case, so TRUE
        // counts as a first launch while yes does not.
        ConversionData empty = new ConversionData(Map.of());
        assertFalse(empty.isFirstLaunch());
        assertEquals("", empty.getCampaignType());
        assertTrue(new ConversionData(Map.of("is_first_launch", "TRUE")).isFirstLaunch());
        assertFalse(new ConversionData(Map.of("is_first_launch", "yes")).isFirstLaunch());
    }

    @Test
    public void handshakeInitializesThenPostsTheAttributionAndLoadsTheContent() throws Exception {
        deliverNonOrganic();
        // Each 401 is answered by the app repeating the request with Basic credentials, so five
        // replies cover three calls: maintenance twice, initialize once, apps-flyer twice.
        server.enqueue(new MockResponse().setResponseCode(401));
        enqueue("{\"is_maintenance\":false}");
        enqueue("{\"code\":200,\"message\":\"ok\",\"data\":{\"pollet_id\":\"p1\"}}");
        server.enqueue(new MockResponse().setResponseCode(401));
        enqueue("{\"code\":200,\"message\":\"ok\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Requiring all five requests before reading them keeps the assertions below from racing
        // the app's background calls.
        waitUntil(() -> webView(activity).getLastLoadedUrl() != null && server.getRequestCount() == 5);

        RecordedRequest maintenance = server.takeRequest();
        assertEquals("/api/maintenance", maintenance.getPath());
        assertNull(maintenance.getHeader("Authorization"));
        assertTrue(server.takeRequest().getHeader("Authorization").startsWith("Basic "));
        RecordedRequest initialize = server.takeRequest();
        assertEquals("/api/initialize", initialize.getPath());
        // pollet_id is sent empty because none is stored yet; the uuid and the Firebase token fill
        // the rest of the form body.
        assertEquals("pollet_id=&uuid=" + Setting.getUuid() + "&platform=android&device_token="
                + FirebaseMessaging.getInstance().getToken().getResult(), initialize.getBody().readUtf8());
        assertEquals(Setting.getUserAgent(), initialize.getHeader("User-Agent"));
        // The fourth request, the attribution post refused with 401, is skipped.
        server.takeRequest();
        RecordedRequest appsFlyer = server.takeRequest();
        assertEquals("/api/apps-flyer", appsFlyer.getPath());
        assertTrue(appsFlyer.getHeader("Authorization").startsWith("Basic "));
        assertEquals(Setting.getUserAgent(), appsFlyer.getHeader("User-Agent"));
        // campaign_id arrives as the text 42, converted from the integer in the map.
        assertEquals("pollet_id=p1&media_source=ads&campaign_id=42&campaign=spring&platform=android",
                appsFlyer.getBody().readUtf8());

        // The pollet_id from initialize is stored and sent as X-Pollet-Id, with the campaign and
        // the first-launch flag as further headers.
        assertEquals("p1", Setting.getPolletId());
        assertEquals(polletUrl, webView(activity).getLastLoadedUrl());
        Map<String, String> headers = webView(activity).getLastAdditionalHttpHeaders();
        assertEquals("p1", headers.get("X-Pollet-Id"));
        assertEquals("spring", headers.get("X-Pollet-Campaign-Type"));
        assertEquals("true", headers.get("X-Pollet-Is-First-Launch"));
    }

    @Test
    public void initializeErrorsAreRetriedThriceThenShownWithARetryButton() throws Exception {
        // Four pairs of maintenance-ok and initialize-500 cover one try and three retries, each
        // retry repeating the maintenance check, which makes eight requests before the dialog.
        for (int i = 0; i < 4; i++) {
            enqueue("{\"is_maintenance\":false}");
            enqueue("{\"code\":500,\"message\":\"busy\"}");
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = waitForDialog();
        assertEquals(8, server.getRequestCount());
        // The server's message text, busy, is shown unchanged.
        assertEquals("busy", text(dialog, R.id.message_text));
        assertEquals(app.getString(R.string.retry), text(dialog, R.id.positive_button));

        // Retry starts again from the maintenance check; a maintenance reply here makes the ninth
        // request the last.
        enqueue("{\"is_maintenance\":true}");
        dialog.findViewById(R.id.positive_button).performClick();
        waitUntil(() -> server.getRequestCount() == 9);
    }

    @Test
    public void maintenanceFailureShowsAServerErrorWhoseButtonFinishes() throws Exception {
        // With the server down the maintenance call cannot connect, and the resulting dialog's
        // confirm button finishes the activity.
        server.shutdown();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.confirm), text(dialog, R.id.positive_button));
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maintenanceErrorStatusShowsTheServerErrorToo() throws Exception {
        // A 500 status on the maintenance call leads to the same confirm dialog as a failed
        // connection.
        server.enqueue(new MockResponse().setResponseCode(500));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.confirm), text(waitForDialog(), R.id.positive_button));
    }

    @Test
    public void maintenanceLoadsTheContentWithoutInitialize() throws Exception {
        MainActivity activity = startMain(new Intent());
        assertEquals(polletUrl, webView(activity).getLastLoadedUrl());
        // Maintenance mode skips initialize: only one request is made and the page loads at
        // pollet_url.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void settingsKeepTheirValuesInTheDefaultPreferences() {
        String uuid = Setting.getUuid();
        assertEquals(uuid, Setting.getUuid());
        Setting.setPolletId("p2");
        Setting.setDeviceToken("t2");
        // All three settings live in the default shared preferences under these keys and nothing
        // else is stored there; the uuid is created once and returned unchanged afterwards.
        assertEquals(Map.of("SP_KEY_UUID", uuid, "SP_KEY_POLLET_ID", "p2", "SP_KEY_DEVICE_TOKEN", "t2"),
                PreferenceManager.getDefaultSharedPreferences(app).getAll());
        // Only the start of the User-Agent is fixed; the rest varies with the device.
        assertTrue(Setting.getUserAgent().startsWith("Pollet-Android/1.0 (1; Android 15; "));
    }
}
