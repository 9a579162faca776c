/*
 * Shows the splash layout and closes itself 1500 ms later, on the main thread.
 */
package com.mirabex.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class GameoneSplashActivity extends AppCompatActivity {

    private static final long SPLASH_DELAY_MS = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameone_splash);

        // A no-argument Handler binds to the looper of the thread running onCreate, the main one,
        // so finish runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_DELAY_MS);
    }
}
