/*
 * Response body of the apps-flyer call: a code, a message and a pollet id.
 */
package com.zennemex.android.api;

public class AppsFlyer {
    public class Data {
        public String polletId;
    }

    public int code;
    public String message;
    public Data data;
}
