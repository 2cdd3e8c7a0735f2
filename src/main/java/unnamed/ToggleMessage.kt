/*
 * Carries a nullable enable flag as a one-element list; fromList reads it back from index zero.
 */
package unnamed

data class ToggleMessage(
  val enable: Boolean? = null

) {
  fun toList(): List<Any?> {
    return listOf(
          enable
    )
  }
  companion object {
    fun fromList(list: List<Any?>): ToggleMessage  {
          val enable = list[0] as Boolean?
      return ToggleMessage(enable)
    }
  }
}
