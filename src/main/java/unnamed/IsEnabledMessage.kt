/*
 * Wraps a nullable enabled flag, converting it to and from a one-element list for the message
 * codec.
 */
package unnamed

data class IsEnabledMessage(
  val enabled: Boolean? = null

) {
  fun toList(): List<Any?> {
    return listOf(
          enabled
    )
  }
  companion object {
    fun fromList(list: List<Any?>): IsEnabledMessage  {
          val enabled = list[0] as Boolean?
      return IsEnabledMessage(enabled)
    }
  }
}
