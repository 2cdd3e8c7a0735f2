/*
 * Checks Version: its default taken from the Kotlin runtime, the range each component accepts, and
 * ordering, equality, hashing and text form.
 */
package version

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
    @Test
    fun defaultVersionIsTheKotlinRuntimes() =
        assertEquals(KotlinVersion.CURRENT.toString(), Version.DEFAULT_VERSION.toString())

    @Test
    fun componentsMustBeFrom0To255() {
        Version(0, 0, 0)
        Version(255, 255, 255)
        assertThrows(IllegalArgumentException::class.java) { Version(256, 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { Version(1, -1, 0) }
        assertThrows(IllegalArgumentException::class.java) { Version(1, 0, 256) }
    }

    @Test
    fun ordersAndEqualsByAllThreeComponents() {
        assertTrue(Version(1, 2, 3) < Version(1, 3, 0))
        // The major component outweighs the rest: 2.0.0 is greater than 1.255.255.
        assertTrue(Version(2, 0, 0) > Version(1, 255, 255))
        assertEquals(Version(1, 2, 3), Version(1, 2, 3))
        assertEquals(Version(1, 2, 3).hashCode(), Version(1, 2, 3).hashCode())
        assertNotEquals(Version(1, 2, 3), Version(1, 2, 4))
        assertEquals("1.2.3", Version(1, 2, 3).toString())
    }
}
