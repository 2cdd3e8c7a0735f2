// Stand-in for Flutter's MethodChannel (io.flutter.plugin.common). A call arrives as a message:
// the method name and the arguments, written with StandardMessageCodec; the reply is an envelope:
// 0 and the value, 1 and code, message and details, or no bytes at all for notImplemented. As in
// Flutter, a reply from any thread but the main one throws and is not sent.
package io.flutter.plugin.common;

import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MethodChannel {
  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
      StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
      MethodCall call = new MethodCall((String) codec.readValue(message), codec.readValue(message));
      try {
        handler.onMethodCall(call, new Result() {
          public void success(Object result) {
            onMainThread();
            reply.reply(encode(0, result));
          }

          public void error(String errorCode, String errorMessage, Object errorDetails) {
            onMainThread();
            reply.reply(encode(1, errorCode, errorMessage, errorDetails));
          }

          public void notImplemented() {
            onMainThread();
            reply.reply(null);
          }
        });
      } catch (RuntimeException e) {
        reply.reply(encode(1, "error", e.getMessage(), null));
      }
    });
  }

  /** The Dart side's call: encodes it, sends it on this channel and decodes the reply. */
  public void invokeMethod(String method, Object arguments, Result callback) {
    ByteBuffer message = encode(null, method, arguments);
    messenger.send(name, message, reply -> {
      if (reply == null) {
        callback.notImplemented();
        return;
      }
      reply.order(ByteOrder.LITTLE_ENDIAN);
      StandardMessageCodec codec = StandardMessageCodec.INSTANCE;
      if (reply.get() == 0) {
        callback.success(codec.readValue(reply));
      } else {
        callback.error((String) codec.readValue(reply), (String) codec.readValue(reply), codec.readValue(reply));
      }
    });
  }

  private static void onMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("A reply must be sent on the main thread");
    }
  }

  /** The values one after another, behind the envelope's tag when there is one. */
  private static ByteBuffer encode(Integer tag, Object... values) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    if (tag != null) {
      stream.write(tag);
    }
    for (Object value : values) {
      StandardMessageCodec.INSTANCE.writeValue(stream, value);
    }
    return ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
  }
}
