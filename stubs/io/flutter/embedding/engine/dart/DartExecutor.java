// Stand-in for Flutter's DartExecutor (io.flutter.embedding.engine.dart): no Dart runs here. Its
// binaryMessenger keeps one handler a channel and hands each message sent on a channel to it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor {
  private final Map<String, BinaryMessenger.BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

  private final BinaryMessenger binaryMessenger = new BinaryMessenger() {
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
      if (handler == null) {
        handlers.remove(channel);
      } else {
        handlers.put(channel, handler);
      }
    }

    public void send(String channel, ByteBuffer message, BinaryReply callback) {
      BinaryMessageHandler handler = handlers.get(channel);
      if (handler == null) {
        callback.reply(null);
      } else {
        handler.onMessage(message, callback);
      }
    }
  };

  public BinaryMessenger getBinaryMessenger() {
    return binaryMessenger;
  }
}
