/*
 * Tests the SDK's JSON helpers on Gson types: turning Kotlin maps and lists into JSON, typed reads
 * with defaults, required reads that throw, lenient readers, and the flags of MessageEvents.
 * Inputs are built from JSON strings through json() or from Kotlin collections, and each check
 * compares the value read back.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import com.sendbird.android.utils.coerceToTypedValue
import com.sendbird.android.utils.getAsList
import com.sendbird.android.utils.getOrDefault
import com.sendbird.android.utils.getOrThrow
import com.sendbird.android.utils.toJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonConversionTest {
    private fun json(s: String) = JsonParser.parseString(s).asJsonObject

    @Test
    fun mapsAndCollectionsBecomeJsonWithoutNullsOrUnsupportedValues() {
        // Null entries and values with no JSON form, here plain Any() objects, are dropped, and
        // the Char becomes a one-letter string.
        val map = mapOf(
            "a" to 1,
            "n" to null,
            "o" to Any(),
            "l" to listOf('c', "s", 2, true, null, Any()),
            "m" to mapOf("k" to false)
        )

        assertEquals("""{"a":1,"l":["c","s",2,true],"m":{"k":false}}""", map.toJsonObject().toString())
    }

    @Test
    fun typedReadsFallBackToTheDefaultAndSkipUnconvertibleElements() {
        val obj = json("""{"n":null,"s":"x","arr":[1,"x",3]}""")

        // A missing key, a JSON null and a value of the wrong type all give the default; in
        // arrays, elements that cannot convert are skipped, so [1,"x",3] reads as [1,3].
        assertEquals(7, obj.getOrDefault("missing", 7))
        assertEquals(7, obj.getOrDefault("n", 7))
        assertEquals(7, obj.getOrDefault("s", 7))
        assertEquals(listOf(1, 3), obj.getAsList("arr", emptyList<Int>()))
        assertEquals(listOf(9), obj.getAsList("missing", listOf(9)))
    }

    @Test
    fun requiredValuesThrowMalformedData() {
        // Each case must throw SendBirdException with code 800130; a case that returns reaches
        // fail(), whose AssertionError the catch does not take, so the test fails.
        val cases = listOf<() -> Any>(
            { JsonObject().getOrThrow<String>("k") },
            { JsonPrimitive("x").coerceToTypedValue<Int>() },
            { json("""{"k":{}}""").getAsLongOrThrow("k") }
        )
        cases.forEach {
            try {
                it()
                fail()
            } catch (e: SendBirdException) {
                assertEquals(800130, e.code)
            }
        }
    }

    @Test
    fun lenientReadersConvertPrimitivesAndRejectOtherShapes() {
        val obj = json("""{"num":42,"obj":{},"arr":["a","b"]}""")

        assertEquals("42", obj.getAsStringOrNull("num"))
        assertNull(obj.getAsStringOrNull("obj"))
        // The value under obj is neither a number nor a string: the string reader gives null and
        // the long reader its default.
        assertEquals(5L, obj.getAsLong("obj", 5L))
        assertEquals(listOf("a", "b"), obj.getAsStringArray("arr", emptyList()))
    }

    @Test
    fun messageEventFlagsDefaultToTrueAndSurviveARoundTrip() {
        // Flags absent from the JSON read as true; only update_unread_count is given, as false.
        val events = MessageEvents(json("""{"update_unread_count":false}"""))

        assertTrue(events.shouldSendPushNotification())
        assertFalse(events.shouldUpdateUnreadCount())
        assertTrue(events.shouldUpdateLastMessage())
        // Writing the flags to JSON and reading them back gives the same JSON.
        assertEquals(events.toJson(), MessageEvents(events.toJson()).toJson())
        assertFalse(MessageEvents(true, false, false).hasChangesInChannel())
    }
}
