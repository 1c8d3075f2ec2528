package com.sendbird.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Callbacks are posted to the main looper, which Robolectric runs only when a test idles it.
 */
final class TestUtil {
    interface Condition {
        boolean met() throws Exception;
    }

    private TestUtil() {
    }

    /**
     * Runs the main looper until the condition holds; fails after about ten seconds. It counts
     * sleeps rather than reading the clock, which Robolectric keeps still.
     */
    static void await(Condition condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Idling first lets the callbacks posted so far run before each check. 500 tries with
            // a 20 ms sleep each give about ten seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Condition not met in time");
    }

    /**
     * A URL on this machine where nothing listens.
     */
    static String unreachableUrl() throws IOException {
        // Port 0 takes a free port. The socket is closed on return, so nothing listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
