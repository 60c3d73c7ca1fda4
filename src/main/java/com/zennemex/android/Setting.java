/*
 * Keeps a few app-wide string values in the App instance's default shared preferences and builds a
 * User-Agent line that describes the app, OS, carrier and screen. Every getter and setter goes
 * through getString and setString, so each value sits under one of three fixed keys. getUserAgent
 * combines several sources: the version name and code come from the PackageManager, the SIM
 * operator comes from TelephonyManager, and the pixel and dp sizes come from the default display.
 */
package com.zennemex.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

public class Setting {
    private static final String SP_KEY_UUID = "SP_KEY_UUID";
    private static final String SP_KEY_POLLET_ID = "SP_KEY_POLLET_ID";
    private static final String SP_KEY_DEVICE_TOKEN = "SP_KEY_DEVICE_TOKEN";

    /**
     * Reads the default preferences on each call and returns defaultValue when the key has never
     * been written.
     */
    private static String getString(String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(key, defaultValue);
    }

    private static void setString(String key, String value) {
        // apply() updates the in-memory preferences at once and saves them to disk in the
        // background, so a getString right after it already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString(key, value).apply();
    }

    /**
     * The first call makes a random UUID and stores it. Later calls return that same value until
     * the app's preferences are cleared.
     */
    public static String getUuid() {
        String uuid = getString(SP_KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            setString(SP_KEY_UUID, uuid);
        }
        return uuid;
    }

    /**
     * Gives an empty string, not null, when no id has been saved yet.
     */
    public static String getPolletId() {
        return getString(SP_KEY_POLLET_ID, "");
    }

    public static void setPolletId(String polletId) {
        setString(SP_KEY_POLLET_ID, polletId);
    }

    /**
     * Gives an empty string, not null, when no token has been saved yet.
     */
    public static String getDeviceToken() {
        return getString(SP_KEY_DEVICE_TOKEN, "");
    }

    public static void setDeviceToken(String deviceToken) {
        setString(SP_KEY_DEVICE_TOKEN, deviceToken);
    }

    /********************* User-Agent ********************/

    public static String getUserAgent() {
        // Yields a line such as "Name-Android/1.0 (3; Android 11; 12345; 360x640; 1080x1920;
        // maker; model)": the app version and version code, the OS release, the SIM operator code,
        // the size in dp, the size in px, then the manufacturer and model.
        ScreenSize screenSize = getScreenSize();
        String appName = App.getInstance().getString(R.string.app_name) + "-Android";
        String appVer = getVersionName();
        String appVerCode = String.valueOf(getVersionCode());
        String osVer = "Android " + Build.VERSION.RELEASE;
        String operator = ((TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        String dpScreenSize = String.valueOf(screenSize.dpWidth) + "x" + String.valueOf(screenSize.dpHeight);
        String pxScreenSize = String.valueOf(screenSize.pxWidth) + "x" + String.valueOf(screenSize.pxHeight);

        return appName + "/" + appVer + " " +
                "(" + appVerCode +  "; " +
                osVer + "; " +
                operator + "; " +
                dpScreenSize + "; " +
                pxScreenSize + "; " +
                Build.MANUFACTURER + "; " +
                Build.MODEL + ")";
    }

    /**
     * Returns 0 if the app's own package can't be found.
     */
    private static int getVersionCode() {
        PackageManager manager = App.getInstance().getPackageManager();
        int version = 0;
        try {
            version = manager.getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Returns an empty string if the package lookup throws.
     */
    private static String getVersionName() {
        PackageManager manager = App.getInstance().getPackageManager();
        String version = "";
        try {
            version = manager.getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * getRealSize gives the whole display in pixels, and dividing by density converts it to dp.
     * The division is done in float before rounding, so a 1080x1920 screen at density 2.625 gives
     * 411x731 dp.
     */
    private static ScreenSize getScreenSize() {
        WindowManager windowManager = (WindowManager)App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Only density is taken from these metrics; the pixel size comes from getRealSize below.
        display.getMetrics(displayMetrics);

        Point point = new Point(0, 0);
        display.getRealSize(point);
        int pxWidth = point.x;
        int pxHeight = point.y;
        int dpWidth = Math.round(pxWidth / displayMetrics.density);
        int dpHeight = Math.round(pxHeight / displayMetrics.density);
        return new ScreenSize(pxWidth, pxHeight, dpWidth, dpHeight);
    }
    /**
     * Immutable holder for the four sizes. The no-argument constructor sets all four to zero.
     */
    private static class ScreenSize {
        final int pxWidth;
        final int pxHeight;
        final int dpWidth;
        final int dpHeight;

        ScreenSize() {
            this.pxWidth = 0;
            this.pxHeight = 0;
            this.dpWidth = 0;
            this.dpHeight = 0;
        }

        ScreenSize(int pxWidth, int pxHeight, int dpWidth, int dpHeight) {
            this.pxWidth = pxWidth;
            this.pxHeight = pxHeight;
            this.dpWidth = dpWidth;
            this.dpHeight = dpHeight;
        }
    }
}
