/*
 * Response body of the initialize call: a code, a message and a pollet id.
 */
package com.zennemex.android.api;

public class Initialize {
    public class Data {
        public String polletId;
    }

    public int code;
    public String message;
    public Data data;
}
