package version

internal object VersionDefaults {
    /**
     * The version of the Kotlin runtime in use.
     */
    fun create(): Version = KotlinVersion.CURRENT.let { Version(it.major, it.minor, it.patch) }
}
