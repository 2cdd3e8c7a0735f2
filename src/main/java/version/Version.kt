/*
 * Packs major, minor and patch into a single Int with eight bits each, and ordering, equality and
 * hashing all use that code. For example, 5.6.0 packs to 5*65536 + 6*256 = 329216 and 5.7.0 to
 * 329472, so 5.7.0 compares greater. A part outside the range makes the constructor throw
 * IllegalArgumentException.
 */
package version

/**
 * Version made of major, minor and patch components, each in the range 0..255.
 */
class Version(private val major: Int, private val minor: Int, private val patch: Int): Comparable<Version> {
    private val code: Int

    init {
        code = packVersion(major, minor, patch)
    }

    private fun packVersion(major: Int, minor: Int, patch: Int): Int {
        require(major in 0 .. 255 && minor in 0 .. 255 && patch in 0 .. 255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        return major.shl(16) + minor.shl(8) + patch
    }

    /**
     * The largest code is 255*65536 + 255*256 + 255 = 16777215, so this difference cannot
     * overflow.
     */
    override fun compareTo(other: Version): Int = this.code - other.code

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Version) return false
        return this.code == other.code
    }

    override fun hashCode(): Int = this.code

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        val DEFAULT_VERSION = VersionDefaults.create()
    }
}
