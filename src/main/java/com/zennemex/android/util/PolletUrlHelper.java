/*
 * Builds page URLs on the configured pollet base and percent-encodes ampersands in URL strings.
 */
package com.zennemex.android.util;

import android.text.TextUtils;

import com.zennemex.android.App;
import com.zennemex.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import timber.log.Timber;

public class PolletUrlHelper {
    public static String createUrl(String url) {
        // Empty or null input becomes "/", and a path without a leading slash gets one. So "home"
        // and "/home" both give pollet_url?app_operation=/home, using the two string resources.
        if (TextUtils.isEmpty(url)) url = "/";
        String head1Char = url.substring(0, 1);
        if (!"/".equals(head1Char)) url = "/" + url;

        return String.format("%s?%s=%s", App.getInstance().getString(R.string.pollet_url), App.getInstance().getString(R.string.app_operation), url);
    }

    public static String urlEncodeAmpersand(String url) {
        try {
            // "&" encodes to "%26", and replaceAll swaps every literal ampersand for it. If the
            // encoding fails, the input comes back unchanged.
            String ampersand = URLEncoder.encode("&", "UTF-8");
            url = url.replaceAll("&", ampersand);
        } catch (UnsupportedEncodingException e) {
            Timber.e("failed: url encode ampersand:%s", url);
        }
        return url;
    }
}
