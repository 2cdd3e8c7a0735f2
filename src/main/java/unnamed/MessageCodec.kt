package unnamed

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import k7.q_2

/**
 * Codec that adds IsEnabledMessage (type 128) and ToggleMessage (type 129)
 * to the standard message types.
 */
internal object MessageCodec : q_2() {

  override fun g(type: Byte, buffer: ByteBuffer): Any? {
    return when (type) {
      128.toByte() -> {
        // A payload that does not read back as a list decodes to null instead of throwing.
        return (f(buffer) as? List<Any?>)?.let {
          IsEnabledMessage.fromList(it)
        }
      }
      129.toByte() -> {
        return (f(buffer) as? List<Any?>)?.let {
          ToggleMessage.fromList(it)
        }
      }
      else -> super.g(type, buffer)
    }
  }
  override fun p(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is IsEnabledMessage -> {
        // This type byte must match the one g reads back, or decoding falls through to super.
        stream.write(128)
        p(stream, value.toList())
      }
      is ToggleMessage -> {
        stream.write(129)
        p(stream, value.toList())
      }
      else ->super.p(stream, value)
    }
  }
}
