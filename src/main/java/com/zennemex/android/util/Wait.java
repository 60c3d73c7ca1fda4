/*
 * Offers a blocking sleep and an AsyncTask wait that sleeps on a worker thread and then calls back
 * on the main thread.
 */
package com.zennemex.android.util;

import android.os.AsyncTask;

public class Wait {
    public interface Callback {
        void onWait();
    }

    public static void syncWait(int seconds) {
        try {
            // An interrupt ends the sleep early; the exception is printed and the method returns
            // normally.
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private static class WaitTask extends AsyncTask<Void, Void, Void> {
        private int mSeconds;
        private Callback mCallback;

        WaitTask(int seconds, Callback callback) {
            mSeconds = seconds;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            syncWait(mSeconds);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so the callback can touch views.
            mCallback.onWait();
        }
    }

    public static void asyncWait(int seconds, Callback callback) {
        // execute() runs tasks one at a time on a shared serial executor, so overlapping waits
        // queue behind each other.
        new WaitTask(seconds, callback).execute();
    }
}
