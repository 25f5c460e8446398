package com.velnerix.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Host for the app: Robolectric stands in for the device. It builds and resumes the launcher
 * Activity and keeps the process alive for -Dseconds seconds. Not part of the test run; started
 * with -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("App running on http://127.0.0.1:8080/");
        // Waits -Dseconds seconds, or 60 without it: -Dseconds=300 sleeps 300 000 ms. The app is
        // reachable only until the test returns.
        Thread.sleep(Long.getLong("seconds", 60) * 1000);
    }
}
