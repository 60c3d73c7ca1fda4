/*
 * Stand-in for the AppsFlyer SDK (an ad-attribution service whose SDK reports to its maker's
 * servers, which can't be reached here). start() reports the install as organic; the listener is
 * kept public so that a run can deliver attribution data as the attribution server would; logged
 * events are written to the log and kept.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public AppsFlyerConversionListener conversionListener;
    public final List<Map.Entry<String, Map<String, Object>>> loggedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
    }

    public void start(Context context) {
        if (conversionListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            conversionListener.onConversionDataSuccess(data);
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "logEvent " + eventName + " " + eventValues);
        loggedEvents.add(new AbstractMap.SimpleEntry<>(eventName, eventValues));
    }
}
