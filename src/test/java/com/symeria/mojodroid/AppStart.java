/*
 * Runs the start test through JUnitCore from main, prints each failure's trace to stderr, and
 * exits with 0 on success or 1 on failure. The test builds an AppHost, launches the app, saves a
 * screenshot, and prints the top activity's class and its screen text.
 */
package com.symeria.mojodroid;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (scripts/start.sh): the app started as its users would, on Robolectric as the
 * Android host. Prints the text of the first screen and writes its screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The mojo.screenshot system property chooses the PNG path, with target/screen.png when it
        // is unset. The screenshot is written before the text is printed.
        File png = new File(System.getProperty("mojo.screenshot", "target/screen.png"));
        host.screenshot(png);
        System.out.println("== " + host.current().getClass().getName());
        System.out.print(host.screenText());
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
