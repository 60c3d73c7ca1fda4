/*
 * Checks what MainActivity does once its WebView runs: which URL it loads for push uris and deep
 * links, how its WebViewClient handles af-event links, sub-browser links, HTTP auth and load
 * errors, how its WebChromeClient handles new windows, and what the JavaScript object named
 * android and the back key do. Each test first loads content through startMain, then calls the
 * client, the chrome client or the bridge object found through the Robolectric WebView shadow and
 * reads back loaded URLs, started intents, dialogs and logged AppsFlyer events.
 */
package com.zennemex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.appsflyer.AppsFlyerLib;
import com.zennemex.android.util.PolletUrlHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

public class WebContentTest extends AppTestBase {
    @Test
    public void contentLoadsThePushUriAndLaterDeepLinksWithPolletHeaders() throws Exception {
        MainActivity activity = startMain(new Intent().putExtra("uri", polletUrl + "news?a=1&b=2"));
        // The push uri is loaded because its host matches pollet_url, with & written as %26 in the
        // loaded URL; no pollet_id is stored yet, so X-Pollet-Id is the empty string.
        assertEquals(polletUrl + "news?a=1%26b=2", webView(activity).getLastLoadedUrl());
        assertEquals("", webView(activity).getLastAdditionalHttpHeaders().get("X-Pollet-Id"));

        // A pollet scheme deep link arriving later becomes pollet_url with app_operation set to
        // its path and query, here /mypage/detail?x=1, left unencoded.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pollet://mypage/detail?x=1")));
        assertEquals(polletUrl + "?app_operation=/mypage/detail?x=1", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void contentIgnoresAPushUriOfAnotherHost() throws Exception {
        // A push uri on another host is ignored and plain pollet_url is loaded instead.
        MainActivity activity = startMain(new Intent().putExtra("uri", "https://example.com/"));
        assertEquals(polletUrl, webView(activity).getLastLoadedUrl());
    }

    @Test
    public void contentLoadsTheDecodedDeepLinkValueOfAOneLink() throws Exception {
        // A OneLink launch loads the stored deep_link_value, percent-decoded from
        // %2Fcampaign%2Fabc to /campaign/abc, as app_operation.
        app.deepLinkValue = "%2Fcampaign%2Fabc";
        MainActivity activity = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pollet.onelink.me/x")));
        assertEquals(polletUrl + "?app_operation=/campaign/abc", webView(activity).getLastLoadedUrl());
    }

    @Test
    public void createUrlForcesALeadingSlash() {
        // A null path gives app_operation=/, and mypage without a slash gets one added in front.
        assertEquals(polletUrl + "?app_operation=/", PolletUrlHelper.createUrl(null));
        assertEquals(polletUrl + "?app_operation=/mypage", PolletUrlHelper.createUrl("mypage"));
    }

    @Test
    public void navigationLogsEventsOpensSubBrowserAndShowsLoading() throws Exception {
        MainActivity activity = startMain(new Intent());
        WebView view = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // af-event URLs are consumed with true: eventName becomes the event name and the JSON in
        // eventValue its values, the number 100 arriving as the text 100.
        assertTrue(client.shouldOverrideUrlLoading(view, "af-event://?eventName=buy&eventValue={\"price\":100}"));
        Map.Entry<String, Map<String, Object>> event = last(AppsFlyerLib.getInstance().loggedEvents);
        assertEquals("buy", event.getKey());
        assertEquals(Map.of("price", "100"), event.getValue());

        // Registering a browser with a Custom Tabs service gives CustomTabsHelper a package to
        // pick, so the sub-browser link below opens in it.
        installCustomTabsBrowser("com.browser");
        // A sub-browser query parameter sends the URL out as a VIEW intent aimed at com.browser
        // and is consumed; the same host without it returns false and stays in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/?sub-browser=1"));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.com/?sub-browser=1", tab.getDataString());
        assertEquals("com.browser", tab.getPackage());
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));

        View loading = activity.findViewById(R.id.loadingAnimationView);
        // The loading view is shown when a page starts and set INVISIBLE, not GONE, when it
        // finishes.
        client.onPageStarted(view, polletUrl, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(view, polletUrl);
        assertEquals(View.INVISIBLE, loading.getVisibility());

        String[] credentials = new String[2];
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials[0] = username;
                credentials[1] = password;
            }

            @Override
            public void cancel() {
                credentials[0] = "cancelled";
            }
        };
        // example.com with realm other is cancelled, while localhost with realm pollet gets
        // credentials.
        client.onReceivedHttpAuthRequest(view, handler, "example.com", "other");
        assertEquals("cancelled", credentials[0]);
        client.onReceivedHttpAuthRequest(view, handler, "localhost", "pollet");
        // Only checks that some password was supplied, not its value.
        assertTrue(credentials[1] != null);
    }

    @Test
    public void afEventWithBadJsonStillLogsTheName() throws Exception {
        MainActivity activity = startMain(new Intent());
        WebView view = activity.findViewById(R.id.webView);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "af-event://?eventName=open&eventValue={bad");
        Map.Entry<String, Map<String, Object>> event = last(AppsFlyerLib.getInstance().loggedEvents);
        assertEquals("open", event.getKey());
        assertEquals(Map.of(), event.getValue());
    }

    @Test
    public void mainFrameNetworkErrorShowsBlankAndRetryReloadsWithoutPolletHeaders() throws Exception {
        MainActivity activity = startMain(new Intent());
        WebView view = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // An error on a subframe request is ignored: no dialog, and the page stays at pollet_url.
        client.onReceivedError(view, request("https://example.com/frame", false), error(WebViewClient.ERROR_CONNECT));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(polletUrl, shadowOf(view).getLastLoadedUrl());

        // A main frame error blanks the WebView with about:blank and shows the generic error
        // dialog; retry reloads the failed URL, and since the last additional headers read back as
        // null, the reload goes without the X-Pollet headers.
        client.onReceivedError(view, request("https://example.com/page", true), error(WebViewClient.ERROR_CONNECT));
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        Dialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.unknown_error_message), text(dialog, R.id.message_text));
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("https://example.com/page", shadowOf(view).getLastLoadedUrl());
        assertNull(shadowOf(view).getLastAdditionalHttpHeaders());
    }

    @Test
    public void newWindowOnAUserGestureOpensTheLinkOutside() throws Exception {
        MainActivity activity = startMain(new Intent());
        WebView view = activity.findViewById(R.id.webView);
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/link"));

        // Without a user gesture onCreateWindow returns false and starts nothing.
        assertFalse(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false, null));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With a gesture the URL of the tapped anchor, read from the hit test result, opens in an
        // outside VIEW intent.
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/link", intent.getDataString());

        // A hit test of unknown type with no URL starts nothing, even with a gesture.
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeAppAsksAndYesFinishes() throws Exception {
        MainActivity activity = startMain(new Intent());
        // The object registered under the name android is called by reflection, as page JavaScript
        // would call it.
        Object android = webView(activity).getJavascriptInterface("android");
        android.getClass().getMethod("closeApp").invoke(android);
        Dialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.confirm_finish_app), text(dialog, R.id.message_text));
        assertEquals(app.getString(R.string.no), text(dialog, R.id.negative_button));
        // The positive answer finishes the activity; the negative button reads no.
        dialog.findViewById(R.id.positive_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storeReviewAsksThePlayStoreForTheReviewFlow() throws Exception {
        MainActivity activity = startMain(new Intent());
        Object android = webView(activity).getJavascriptInterface("android");
        android.getClass().getMethod("storeReview").invoke(android);
        // Passes once any service binding appears after storeReview; which service was bound is
        // not checked.
        waitUntil(() -> !shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void backKeyGoesBackWhenThePageHasABackLinkAndHistory() throws Exception {
        MainActivity activity = startMain(new Intent());
        ShadowWebView view = webView(activity);
        // With history available, back first runs JavaScript looking for a .link-back>a element,
        // and its result decides what happens next.
        view.setCanGoBack(true);
        activity.onBackPressed();
        assertTrue(view.getLastEvaluatedJavascript().contains(".link-back>a"));
        // The callback gets a JSON string, so true arrives wrapped in quotes; that value makes the
        // WebView go back once.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertEquals(1, view.getGoBackInvocations());
    }

    @Test
    public void backKeyWithoutABackLinkClosesTheApp() throws Exception {
        MainActivity activity = startMain(new Intent());
        ShadowWebView view = webView(activity);
        view.setCanGoBack(true);
        activity.onBackPressed();
        // A quoted false result does not go back; instead android.closeApp() is run in the page,
        // which asks whether to finish.
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"false\"");
        assertEquals(0, view.getGoBackInvocations());
        assertEquals("android.closeApp();", view.getLastEvaluatedJavascript());
    }

    private void installCustomTabsBrowser(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), info);
        ComponentName service = new ComponentName(packageName, packageName + ".CustomTabs");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("android.support.customtabs.action.CustomTabsService"));
    }

    /**
     * Only the URL and the main-frame flag vary; the other getters return fixed values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Carries the chosen error code and a fixed description.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "error"; }
        };
    }
}
