/*
 * Sets up logging, DeployGate and AppsFlyer when the process starts, and keeps attribution results
 * in public fields for other code to read. The AppsFlyer listener fills conversionData,
 * mediaSource, campaignId, campaign and deepLinkValue whenever its callbacks arrive. MainActivity
 * later reads these fields to build request headers and deep-link URLs, and calls
 * requestCreateAppsFlyerAPI after its own initialize request succeeds. A static instance and a
 * static visibility flag are shared across the whole process.
 */
package com.zennemex.android;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.deploygate.sdk.DeployGate;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zennemex.android.api.AppsFlyer;
import com.zennemex.android.api.PolletApi;
import com.zennemex.android.api.UserAgentInterceptor;
import com.zennemex.android.model.ConversionData;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class App extends Application {
    /**
     * AppsFlyer DEV KEY
     */
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Written only by activityResumed and activityPaused, which MainActivity calls from onResume
     * and onPause; it is static so it can be read without an App reference.
     */
    private static boolean sActivityVisible = false;
    /**
     * Stays null until onCreate runs, so getInstance returns null before that point.
     */
    private static App sInstance;

    /**
     * These fields start as null or empty and are overwritten later from the listener callbacks,
     * so a reader that runs before attribution arrives sees the defaults.
     */
    public ConversionData conversionData;
    public String mediaSource = "";
    public String campaignId = "";
    public String campaign = "";
    public String deepLinkValue = "";

    public static boolean isActivityVisible() {
        return sActivityVisible;
    }

    public static void activityResumed() {
        sActivityVisible = true;
    }

    public static void activityPaused() {
        sActivityVisible = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        Timber.plant(new Timber.DebugTree());

        DeployGate.install(this);

        initAppsFlyer();
    }

    private void initAppsFlyer() {
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                // Every value is turned into text with String.valueOf, so a null value is stored
                // as the text "null" rather than being dropped.
                Map<String, String> data = new HashMap<>();
                for (String key : map.keySet()) {
                    data.put(key, String.valueOf(map.get(key)));
                }
                conversionData = new ConversionData(data);

                Object object = map.get("af_status");
                // Only a String status equal to "Non-organic" updates the campaign fields; any
                // other status leaves their previous values in place.
                if (object instanceof String && ((String) object).equals("Non-organic")){
                    Map<String, Object> m = new HashMap<>();

                    for (String key : map.keySet()) {
                        Object value = map.get(key);
                        if (key.equals("media_source")) {
                            m.put("media_source", value);
                        }
                        if (key.equals("campaign_id")) {
                            m.put("campaign_id", value);
                        } else if (key.equals("campaign")) {
                            m.put("campaign", value);
                        }
                    }

                    // A missing media_source or campaign key becomes an empty string, which later
                    // lets requestCreateAppsFlyerAPI skip the request.
                    mediaSource = m.get("media_source") == null ? "" : m.get("media_source").toString();
                    campaignId = m.get("campaign_id") == null ? null : m.get("campaign_id").toString();
                    campaign = m.get("campaign") == null ? "" : m.get("campaign").toString();
                }
            }
            @Override
            public void onConversionDataFail(String error) {
                Timber.e("error getting conversion data: " + error);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Timber.d("attribute: " + attrName + " = " + attributionData.get(attrName));

                    if ("deep_link_value".equals(attrName)) {
                        // Kept so MainActivity can URL-decode it when the app is opened through
                        // the one-link host.
                        deepLinkValue = attributionData.get(attrName);
                    }
                }
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                Timber.e("error onAttributionFailure : " + errorMessage);
            }
        };

        // The listener is registered in init before start is called, which is what lets the
        // conversion callbacks reach it.
        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, this);
        AppsFlyerLib.getInstance().start(this);
    }

    public static App getInstance() {
        return sInstance;
    }

    public void requestCreateAppsFlyerAPI(String mediaSource, String campaign){
        // The request is skipped only when both values are empty; for example mediaSource "" with
        // campaign "summer" still sends it.
        if(!(mediaSource.isEmpty() && campaign.isEmpty())) {
            Authenticator authenticator = new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    // If the rejected request already carried credentials, returning null stops
                    // OkHttp from retrying, so a bad credential costs one retry instead of
                    // looping.
                    if (response.request().header("Authorization") != null) {
                        return null;
                    }
                    String credential = Credentials.basic("YOUR_BASIC_AUTH_USER", "YOUR_BASIC_AUTH_PASSWORD");
                    return response.request().newBuilder().header("Authorization", credential).build();
                }
            };

            GsonBuilder builder = new GsonBuilder();
            // Maps Java field names such as fooBar to JSON keys such as foo_bar when responses are
            // parsed.
            builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

            Gson gson = builder.create();

            // A new client and a new Retrofit instance are built on every call, with the shared
            // user agent and basic authentication.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor(Setting.getUserAgent()))
                    .authenticator(authenticator)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(getString(R.string.pollet_url))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();

            PolletApi request = retrofit.create(PolletApi.class);
            String polletId = Setting.getPolletId();
            System.out.println("polletId:::::" + polletId);

            // campaignId is read from the instance field set by the listener, while mediaSource
            // and campaign come from the arguments.
            Call<AppsFlyer> call = request.appsFlyer(polletId,mediaSource , campaignId, campaign , "android");
            call.enqueue(new Callback<AppsFlyer>() {
                @Override
                public void onResponse(Call<AppsFlyer> call, retrofit2.Response<AppsFlyer> response) {
                    // The response is logged only when the HTTP call succeeds and the body code is
                    // 200; every other outcome is left silent.
                    if (response.isSuccessful() && response.body().code == 200) {
                        Timber.d("response.body.code:%s", response.body().code);
                        Timber.d("response.body.message:%s", response.body().message);
                    }
                }

                @Override
                public void onFailure(Call<AppsFlyer> call, Throwable t) {
                    Timber.e("Retrofit2_Java onFailure" + t.getMessage());
                }
            });
        }
    }
}
