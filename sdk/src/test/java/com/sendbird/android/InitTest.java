/*
 * Checks that a second init with another app id keeps the first, while updateHostUrls replaces the
 * API host, socket host and last-updated value, all read back through SendBird's getters.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void initKeepsTheFirstAppIdAndTheGivenHosts() {
        SendBird.init(RuntimeEnvironment.getApplication(), "APP1");
        SendBird.init(RuntimeEnvironment.getApplication(), "APP2");
        SendBird.updateHostUrls("http://127.0.0.1:1", "ws://127.0.0.1:2", 42L);

        assertEquals("APP1", SendBird.getAppId());
        assertEquals("http://127.0.0.1:1", SendBird.getApiHost());
        assertEquals("ws://127.0.0.1:2", SendBird.getWsHost());
        assertEquals(42L, SendBird.getHostUrlLastUpdatedAt());
    }
}
