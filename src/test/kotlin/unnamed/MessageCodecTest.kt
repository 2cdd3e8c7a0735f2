/*
 * Checks that MessageCodec round-trips its two message classes, alone and nested in lists and
 * maps, and that every other value passes through unchanged to the standard codec.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MessageCodecTest {
    private fun roundTrip(value: Any?) = MessageCodec.decodeMessage(MessageCodec.encodeMessage(value))

    @Test
    fun bothMessagesRoundTrip() {
        assertEquals(IsEnabledMessage(true), roundTrip(IsEnabledMessage(true)))
        assertEquals(ToggleMessage(false), roundTrip(ToggleMessage(false)))
        assertEquals(ToggleMessage(null), roundTrip(ToggleMessage(null)))
        assertEquals(listOf(IsEnabledMessage(false), mapOf("t" to ToggleMessage(true))),
            roundTrip(listOf(IsEnabledMessage(false), mapOf("t" to ToggleMessage(true)))))
        // The message classes are written with type bytes 128 and 129, above the bytes the
        // standard codec uses for its own types.
        assertEquals(128.toByte(), MessageCodec.encodeMessage(IsEnabledMessage(true))!!.get(0))
        assertEquals(129.toByte(), MessageCodec.encodeMessage(ToggleMessage(true))!!.get(0))
    }

    @Test
    fun otherValuesFallThroughToTheStandardCodec() {
        // Covers an Int next to a Long too big for 32 bits, a double, a non-ASCII string, a
        // boolean, null and a map, each of which must keep its type.
        assertEquals(listOf(1, 5_000_000_000L, 1.5, "é", true, null, mapOf("k" to "v")),
            roundTrip(listOf(1, 5_000_000_000L, 1.5, "é", true, null, mapOf("k" to "v"))))
        // 300 bytes is past the standard codec's one-byte size form, and the values wrap through
        // all byte values.
        assertArrayEquals(ByteArray(300) { it.toByte() }, roundTrip(ByteArray(300) { it.toByte() }) as ByteArray)
        assertNull(roundTrip(null))
    }
}
