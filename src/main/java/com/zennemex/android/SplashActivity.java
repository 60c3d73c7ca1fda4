/*
 * Shows a splash layout, then starts MainActivity once the App's conversion data is initialized or
 * a bounded number of checks has passed. A single Handler re-posts one Runnable, and canNext
 * counts failed checks in tryCount, resetting it when it lets the splash move on. The launch
 * intent's data and extras are copied into the new intent, and the splash then finishes.
 */
package com.zennemex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
    /**
     * Serves both as the first delay and as the recheck interval, in milliseconds.
     */
    private static final int SPLASH_DISPLAY_TIME = 1000;
    private static final Class<?> START_NEXT_ACTIVITY = MainActivity.class;

    private int tryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        final Handler handler = new Handler();
        // The first check runs after one second, so the splash shows for at least that long, then
        // it rechecks every second until it moves on or the user leaves it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once the activity is finishing, the loop stops posting, so a closed splash never
                // starts the next screen.
                if (isFinishing()) {
                    return;
                }
                if (!canNext()) {
                    handler.postDelayed(this, SPLASH_DISPLAY_TIME);
                } else {
                    startNextActivity();
                }
            }
        }, SPLASH_DISPLAY_TIME);
    }

    protected void startNextActivity() {
        // Forwards the data URI and extras the splash was launched with to the next activity.
        Intent intent = getIntent();
        Intent mainIntent = new Intent(SplashActivity.this, START_NEXT_ACTIVITY);
        if (intent.getData() != null) {
            mainIntent.setData(intent.getData());
        }
        if (intent.getExtras() != null) {
            mainIntent.putExtras(intent.getExtras());
        }
        startActivity(mainIntent);
        // Finishing removes the splash from the back stack, so Back doesn't return to it.
        finish();
    }

    private boolean canNext() {
        // Checks run at 1 s, 2 s and so on. Six failed checks raise tryCount to 6, so the seventh
        // check, about 7 s after creation, moves on even without conversion data.
        if (tryCount > 5) {
            tryCount = 0;
            return true;
        }
        App application = (App)getApplication();
        // The null check covers the time before the App has set conversionData.
        if (application.conversionData != null && application.conversionData.isInitialized()) {
            tryCount = 0;
            return true;
        }
        tryCount++;
        return false;
    }
}
