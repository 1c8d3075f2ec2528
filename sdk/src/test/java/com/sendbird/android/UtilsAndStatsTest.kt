/*
 * Tests three internal helpers directly, without a server. First, the socket-connect stats that
 * WebSocketStatCollector keeps in StatPrefs. Second, TimeoutLock's wait, both when it runs out and
 * when it is released. Third, AtomicLongEx's conditional setters.
 */
package com.sendbird.android

import com.sendbird.android.internal.stat.StatPrefs
import com.sendbird.android.internal.stat.WebSocketStatCollector
import com.sendbird.android.shadow.com.google.gson.JsonParser
import com.sendbird.android.utils.AtomicLongEx
import com.sendbird.android.utils.TimeoutLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UtilsAndStatsTest {
    @Test
    fun socketConnectResultsAreKeptInStatPrefs() {
        val app = RuntimeEnvironment.getApplication()
        SendBird.init(app, "APP1") // InitTest expects this id if it runs later.
        val collector = WebSocketStatCollector()

        // One connection start and then two LOGI outcomes, a success (null) and a failure. The
        // test expects exactly two ws:connect entries, one per outcome.
        collector.onWebSocketConnectionStarted(null)
        collector.onLogiReceived(null)
        collector.onLogiReceived(SendBirdException("Expired", 400302))

        // Only the socket stats: an API call a test before left running may still add its own.
        val stats = StatPrefs(app).stats.map { JsonParser.parseString(it).asJsonObject }
            .filter { it["stat_type"].asString == "ws:connect" }
        assertEquals(2, stats.size)
        val ok = stats.single { it["data"].asJsonObject["success"].asBoolean }
        val failed = stats.single { !it["data"].asJsonObject["success"].asBoolean }
        val okData = ok["data"].asJsonObject
        assertEquals("wss://ws-${SendBird.getAppId()}.sendbird.com", okData["host_url"].asString)
        assertTrue(okData["latency"].asLong >= 0)
        assertFalse(okData.has("error_code"))
        val failedData = failed["data"].asJsonObject
        // A failed connect is expected to record -1 as its latency, together with the exception's
        // code and message.
        assertEquals(-1L, failedData["latency"].asLong)
        assertEquals(400302, failedData["error_code"].asInt)
        assertEquals("Expired", failedData["error_description"].asString)
    }

    @Test
    fun timeoutLockTimesOutUnlessReleased() {
        val idle = TimeoutLock("idle", 50, TimeUnit.MILLISECONDS)
        val start = System.nanoTime()
        try {
            idle.await()
            fail()
        } catch (e: TimeoutLock.TimeoutException) {
            // No one releases this lock, so await must throw, and not before its 50 ms have
            // passed.
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50))
        }

        val released = TimeoutLock("released", 10, TimeUnit.SECONDS)
        // Another thread releases the lock after 20 ms. The 5 s bound, half the 10 s timeout,
        // shows that await returned on release and not on timeout.
        Thread { Thread.sleep(20); released.release() }.start()
        val waitStart = System.nanoTime()
        released.await()
        assertTrue(System.nanoTime() - waitStart < TimeUnit.SECONDS.toNanos(5))
    }

    @Test
    fun atomicLongExMovesOnlyTheAskedWay() {
        val latest = AtomicLongEx(10)
        latest.setIfBigger(5)
        // 5 is not bigger than 10, so the value stays 10.
        assertEquals(10, latest.get())
        latest.setIfBigger(20)
        assertEquals(20, latest.get())

        // Starting at Long.MAX_VALUE lets the first setIfSmaller take, and then 500 is not smaller
        // than 300.
        val oldest = AtomicLongEx(Long.MAX_VALUE)
        oldest.setIfSmaller(300)
        oldest.setIfSmaller(500)
        assertEquals(300, oldest.get())

        // The first value replaces the initial 0; after that only smaller ones do.
        val base = AtomicLongEx(0)
        base.setIfSmallerOrHasInitialValue(500)
        base.setIfSmallerOrHasInitialValue(700)
        // 700 is neither smaller than 500 nor the initial value, so 500 stays.
        assertEquals(500, base.get())
        base.setIfSmallerOrHasInitialValue(300)
        assertEquals(300, base.get())
    }
}
