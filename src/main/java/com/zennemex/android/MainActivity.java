package com.zennemex.android;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zennemex.android.api.Initialize;
import com.zennemex.android.api.MaintenanceResponse;
import com.zennemex.android.api.PolletApi;
import com.zennemex.android.api.PolletApiServiceBuilder;
import com.zennemex.android.customtabs.shared.CustomTabsHelper;
import com.zennemex.android.util.Dialog;
import com.zennemex.android.util.PolletUrlHelper;
import com.zennemex.android.util.Wait;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import timber.log.Timber;

public class MainActivity extends Activity {
    private static final int RETRY_INTERVAL_SECONDS = 1;
    /**
     * Counted against mNumberOfRetries, so initialize can be attempted four times in total (one
     * first try plus three retries) before the dialog appears.
     */
    private static final int MAX_RETRY_NUM = 3;
    /**
     * Compared with String.equals against the intent data host, so the match is case-sensitive.
     */
    private static final String ONE_LINK_HOST = "pollet.onelink.me";
    private WebView mWebView;
    private LoadingAnimationView mLoadingAnimationView;
    /**
     * Reset to 0 only when the user taps retry in the dialog; a successful request does not reset
     * it.
     */
    private int mNumberOfRetries = 0;
    /**
     * Holds the main-frame URL that failed, saved before about:blank replaces it, so the retry
     * button can reload that URL.
     */
    private String mErrorUri;
    private final int PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The POST_NOTIFICATIONS permission only exists from API 33 (TIRAMISU), so older devices
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionToPostNotifications();
        }

        initLoadingAnimationView();
        // initWebView must run before initFcm, because the network chain that initFcm starts ends
        // in loadUrl, which uses mWebView.
        initWebView();
        initFcm();
    }


    // AndroidのVersion13からプッシュ通知するにはユーザーの許可を取る必要があります
    private void requestPermissionToPostNotifications() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.POST_NOTIFICATIONS
                    },
                    PERMISSION_REQUEST_CODE_POST_NOTIFICATIONS);
        }
    }

    /**
     * Reached through the bridge method storeReview; the in-app review flow is launched only if
     * fetching ReviewInfo succeeds, and failures are ignored.
     */
    private void showRateApp() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(this, reviewInfo);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
    }

    @Override
    protected void onPause() {
        App.activityPaused();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Timber.d("onNewIntent is called.");
        loadUrlFromIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // The script returns 'true' when the page has a back link or a close link.
        // evaluateJavascript hands the result back JSON-encoded (with quotes), which is why the
        // callback uses contains.
        mWebView.evaluateJavascript(""
                        + "(function () {"
                        + "      var backButton = document.querySelector('.link-back>a');"
                        + "      var closeButton = document.querySelector('.link-close>a');"
                        + "      if (backButton != null || closeButton != null) {"
                        + "        return 'true'"
                        + "      } else {"
                        + "        return 'false'"
                        + "      }"
                        + "})();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // Goes back in WebView history only when the page shows such a link and
                        // history exists; otherwise it asks the page bridge to close, which shows
                        // a confirm dialog. super.onBackPressed is never called.
                        if (value.contains("true")) {
                            if (mWebView.canGoBack()) {
                                mWebView.goBack();
                            } else {
                                mWebView.evaluateJavascript("android.closeApp();", null);
                            }
                        } else {
                            mWebView.evaluateJavascript("android.closeApp();", null);
                        }
                    }
                });
    }

    private void initLoadingAnimationView() {
        mLoadingAnimationView = findViewById(R.id.loadingAnimationView);
        mLoadingAnimationView.setVisibility(View.VISIBLE);
    }

    private void initFcm() {
        // Notification channels exist only from API 26; this one uses id and name "Pollet" at low
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel(
                    "Pollet",
                    "Pollet",
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                        final String deviceToken;
                        // A failed token fetch still continues with an empty token, so startup is
                        // not blocked by messaging.
                        if (!task.isSuccessful()) {
                            deviceToken = "";
                        } else {
                            deviceToken = task.getResult();
                        }

                        requestPolletAPI(deviceToken);
                    }
                });
    }

    /**
     * Runs the startup chain (maintenance check, then initialize) and is also the entry point for
     * every retry.
     */
    private void requestPolletAPI(final String deviceToken) {
        final PolletApi api = PolletApiServiceBuilder.build(
                getString(R.string.pollet_url));
        final String polletId = Setting.getPolletId();
        final String uuid = Setting.getUuid();
        final String OS = "android";

        Timber.d("requestPolletAPI deviceToken:%s", deviceToken);
        Timber.d("requestPolletAPI polletId:%s", polletId);
        Timber.d("requestPolletAPI uuid:%s", uuid);

       Call<MaintenanceResponse> maintenanceCall = api.maintenance();

        maintenanceCall.enqueue(new Callback<MaintenanceResponse>() {
            @Override
            public void onResponse(Call<MaintenanceResponse> call, Response<MaintenanceResponse> response) {
                if (response.isSuccessful()) {
                    final MaintenanceResponse maintenanceResponse = response.body();
                    // A null body is treated the same as "not in maintenance"; during maintenance
                    // initialize is skipped and content loads directly.
                    if(null == maintenanceResponse || !maintenanceResponse.isMaintenance() )
                    {
                        Call<Initialize> initializeCall = api.initialize(polletId,uuid, OS, deviceToken);
                        initializeCall.enqueue(new Callback<Initialize>(){
                            @Override
                            public void onResponse(Call<Initialize> call, Response<Initialize> response) {
                                // Success needs both an HTTP 2xx response and a body code of 200;
                                // anything else goes to the retry path.
                                if (response.isSuccessful() && response.body().code == 200) {
                                    Timber.d("response.body.code:%s", response.body().code);
                                    Timber.d("response.body.message:%s", response.body().message);
                                    Timber.d("response.body.data.polletId:%s", response.body().data.polletId);

                                    // The returned id is saved before loadContent, because loadUrl
                                    // sends it in the X-Pollet-Id header.
                                    Setting.setPolletId(response.body().data.polletId);

                                    App application = (App) getApplication();
                                    // If attribution has not arrived yet, both values are still
                                    // empty and the App method sends nothing.
                                    application.requestCreateAppsFlyerAPI(application.mediaSource, application.campaign);

                                    loadContent();
                                } else {
                                    // The generic message is used unless the server body supplies
                                    // its own message.
                                    String message = getString(R.string.unknown_error_message);
                                    if (null != response.body() && null != response.body().message) {
                                        message = response.body().message;
                                    }
                                    onErrorRequestPolletAPI(deviceToken, message);
                                }
                            }

                            @Override
                            public void onFailure(Call<Initialize> call, Throwable t) {
                                Timber.d("onFailure: %s", t.toString());
                                String message = getString(R.string.unknown_error_message);
                                onErrorRequestPolletAPI(deviceToken, message);
                            }
                        });

                    }else{
                        loadContent();
                    }
                } else {
                    // A non-2xx maintenance response goes to the same handler as a network
                    // failure, which shows a dialog that finishes the activity; it is not retried.
                    onFailure(call, new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<MaintenanceResponse> call, Throwable t) {
                Timber.d("onFailure: %s", t.toString());
                Dialog.show(MainActivity.this,
                        "サーバーエラーが発生しました。しばらくしてから再試行してください" ,
                        getString(R.string.confirm),
                        false,
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClickPositiveButton() {
                                finish();
                            }
                        });
            }
        });

    }

    /**
     * A URL carried by the launch intent takes priority; the base URL is loaded only when the
     * intent yields nothing.
     */
    private void loadContent() {
        if (loadUrlFromIntent(getIntent())) {
            return;
        } else {
            loadUrl(getString(R.string.pollet_url));
        }
    }

    private void onErrorRequestPolletAPI(final String deviceToken, final String message) {
        // For example, after the fourth failure mNumberOfRetries is already 3, so the dialog is
        // shown instead of another scheduled retry.
        if (mNumberOfRetries < MAX_RETRY_NUM) {
            mNumberOfRetries++;
            Timber.d("Retry API: (" + mNumberOfRetries + " times)");
            // A retry restarts from the maintenance check, not only from initialize.
            Wait.asyncWait(RETRY_INTERVAL_SECONDS, () -> requestPolletAPI(deviceToken));
        } else {
            Dialog.show(MainActivity.this,
                    message,
                    getString(R.string.retry),
                    false,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClickPositiveButton() {
                            // The counter is reset so that a retry the user starts gets the full
                            // three automatic retries again.
                            mNumberOfRetries = 0;
                            requestPolletAPI(deviceToken);
                        }
                    });
        }
    }

    private void initWebView() {
        mWebView = findViewById(R.id.webView);
        // JavaScript is required for evaluateJavascript in onBackPressed and for the "android"
        // bridge.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Multiple-window support is what makes WebView call ChromeClient.onCreateWindow for links
        // that open new windows.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setUserAgentString(Setting.getUserAgent());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("af-event://")) {
                    String eventName = null;

                    String[] array = url.split("\\?");
                    if (array.length > 1) {
                        String params = array[1];
                        Map<String, Object> eventValue = new HashMap<>();
                        for (String s : params.split("&")) {
                            String[] p = s.split("=");
                            String name = p[0];
                            if (p.length > 1) {
                                String value = p[1];
                                if ("eventName".equals(name)) {
                                    eventName = value;
                                } else if ("eventValue".equals(name)) {
                                    JSONObject obj = null;
                                    try {
                                        obj = new JSONObject(value);

                                        JSONArray names = obj.names();
                                        if (names != null) {
                                            for (int i = 0; i < names.length(); i++) {
                                                // Every JSON value is stored as a string by
                                                // getString.
                                                eventValue.put(names.getString(i), obj.getString(names.getString(i)));
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // An event is logged only when the URL has a query part, and eventName
                        // stays null if that parameter is absent.
                        AppsFlyerLib.getInstance().logEvent(getApplicationContext(), eventName, eventValue);
                    }

                    // Returning true stops WebView from trying to load the custom scheme itself.
                    return true;
                }

                Uri uri = Uri.parse(url);
                // Any other URL is kept in WebView unless it asks for the sub-browser.
                return showSubBrowserIfNeeded(uri, MainActivity.this);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Timber.d("onPageStarted url=%s", url);
                super.onPageStarted(view, url, favicon);
                // The loading overlay is shown on each page start and hidden on each page finish.
                mLoadingAnimationView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Timber.d("onPageFinished url=%s", url);
                super.onPageFinished(view, url);
                mLoadingAnimationView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Timber.d("onReceivedError (deprecation) errorCode=" + errorCode + ", desc="
                        + description);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                Timber.d("onReceivedError errorCode=" + error.getErrorCode() + ", desc="
                        + error.getDescription());
                super.onReceivedError(view, request, error);
                // Only main-frame errors with negative codes (the WebViewClient ERROR_*
                // network-level constants) show the error page; HTTP status errors only reach
                // onReceivedHttpError, which just logs them.
                if (request.isForMainFrame() && error.getErrorCode() < 0) {
                    showWebViewError(view, request.getUrl().toString());
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                            WebResourceResponse errorResponse) {
                Timber.d("onReceivedHttpError statusCode=" + errorResponse.getStatusCode()
                        + ", reason=" + errorResponse.getReasonPhrase());
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host,
                                                  String realm) {
                // Basic-auth credentials are supplied only to the host of pollet_url; other hosts
                // get WebView's default handling.
                if (host.equalsIgnoreCase(Uri.parse(getString(R.string.pollet_url)).getHost())) {
                    handler.proceed("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD");
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });
        mWebView.setWebChromeClient(new ChromeClient());

        // Exposed to page scripts as window.android; onBackPressed also calls closeApp through it.
        mWebView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void closeApp() {
                Dialog.show(MainActivity.this,
                        getString(R.string.confirm_finish_app),
                        getString(R.string.yes),
                        getString(R.string.no),
                        true,
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClickPositiveButton() {
                                finish();
                            }
                        });
            }

            @JavascriptInterface
            public void storeReview() {
                showRateApp();
            }
        }, "android");
    }

    private void showWebViewError(WebView view, String failingUrl) {
        // The failed page is swapped for about:blank and its URL is kept before the non-cancelable
        // retry dialog is shown.
        loadBlankErrorPageIfNeeded(view, failingUrl);

        Dialog.show(MainActivity.this,
                getString(R.string.unknown_error_message),
                getString(R.string.retry),
                false,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClickPositiveButton() {
                        // The saved URL is cleared before reloading so a later error stores a
                        // fresh one; if it was null, loadUrl returns early.
                        String errorUri = mErrorUri;
                        mErrorUri = null;
                        loadUrl(errorUri);
                    }
                });
    }

    private void loadBlankErrorPageIfNeeded(WebView view, String failingUrl) {
        if (view == null) {
            mErrorUri = null;
            return;
        }
        mErrorUri = failingUrl;
        view.loadUrl("about:blank");
    }

    private void loadUrl(String url) {
        Timber.d("url:%s", url);
        if (url == null) return;

        App application = (App) getApplication();

        Map<String, String> headers = new HashMap<>();
        // When conversion data has not arrived, the defaults "" and "false" are sent; these
        // headers are only attached to URLs that isPolletUrl accepts.
        headers.put("X-Pollet-Id", Setting.getPolletId());
        if (application.conversionData != null) {
            headers.put("X-Pollet-Campaign-Type", application.conversionData.getCampaignType());
            headers.put("X-Pollet-Is-First-Launch",
                    String.valueOf(application.conversionData.isFirstLaunch()));
        } else {
            headers.put("X-Pollet-Campaign-Type", "");
            headers.put("X-Pollet-Is-First-Launch", "false");
        }

        if (isPolletUrl(url)) {
            mWebView.loadUrl(PolletUrlHelper.urlEncodeAmpersand(url), headers);
        } else {
            mWebView.loadUrl(PolletUrlHelper.urlEncodeAmpersand(url));
        }
    }

    private boolean isPolletUrl(String url) {
        Uri base = Uri.parse(getString(R.string.pollet_url));
        Uri target = Uri.parse(url);
        // Both host and scheme must match, ignoring case; http and https on the same host do not
        // match.
        return base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme());
    }

    /**
     * Returns true when it started a load. It checks the "uri" extra first (only if it is a pollet
     * URL) and then the intent data.
     */
    private boolean loadUrlFromIntent(Intent intent) {
        if (intent == null) return false;
        String url = intent.getStringExtra("uri");
        if (url != null && isPolletUrl(url)) {
            loadUrl(url);
            return true;
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                String urlText = "";
                if(ONE_LINK_HOST.equals(uri.getHost())){
                    String deepLinkValue = ((App)getApplication()).deepLinkValue;
                    try {
                        // The one-link URI itself is not used; the path comes from the
                        // deep_link_value that App stored from attribution.
                        urlText = URLDecoder.decode(deepLinkValue,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    urlText = uri.getHost() + uri.getPath();
                }

                url = PolletUrlHelper.createUrl(urlText);
                String query = uri.getQuery();
                if (query != null) {
                    // The original query is appended unchanged after createUrl builds the URL.
                    url = url + "?" + query;
                }
                loadUrl(url);
                intent.setData(null); //clear Intent in order to avoid loading this url again
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean showSubBrowserIfNeeded(Uri uri, Activity activity) {
        final String paramSubBrowser = "sub-browser";
        String subBrowser = uri.getQueryParameter(paramSubBrowser);
        if (subBrowser != null && subBrowser.equals("1")) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // The browser package chosen by CustomTabsHelper is set on the intent before
            // launching.
            String packageName = CustomTabsHelper.getPackageNameToUse(activity);

            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);

            return true;
        }

        return false;
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Popups without a user gesture go to the default handling, which creates no window.
            if (!isUserGesture){
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            WebView.HitTestResult result = view.getHitTestResult();
            int type = result.getType();

            String url = null;
            // A plain link gives its href through getExtra; an image wrapped in a link needs
            // requestFocusNodeHref, which puts the href in the message data under "url".
            if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                url = result.getExtra();
            }

            if(type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                Handler handler = new Handler();
                Message message = handler.obtainMessage();
                view.requestFocusNodeHref(message);

                url = message.getData().getString("url");
            }

            if(url != null) {
                Uri uri = Uri.parse(url);

                // Links that do not ask for the sub-browser are handed to any app that can view
                // the URI.
                if (!showSubBrowserIfNeeded(uri, MainActivity.this)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                }
            }
            // Returning false means WebView creates no child window; the link has already been
            // opened outside the WebView above.
            return false;
        }
    }
}
