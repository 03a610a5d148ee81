package com.melravo.example;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric, which plays the device, against the stand-in server
 * (-Dpam.serverUrl, by default http://127.0.0.1:8080).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        System.setProperty("pam.debug", "true");
        System.setProperty("pam.serverUrl", System.getProperty("pam.serverUrl", "http://127.0.0.1:8080"));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // The app's main loop, until the ad has closed or failed.
        for (int i = 0; i < 3000 && !ExampleActivity.finished; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
