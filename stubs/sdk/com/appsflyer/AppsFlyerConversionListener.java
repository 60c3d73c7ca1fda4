/*
 * Stand-in for the AppsFlyer SDK's conversion listener (an ad-attribution service whose SDK reports
 * to its maker's servers, which can't be reached here): the four callbacks that App implements.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
