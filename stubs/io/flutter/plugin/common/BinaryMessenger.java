// Stand-in for the Flutter engine's BinaryMessenger (io.flutter.plugin.common): the host that
// loads this app is not served here. Messages are delivered in-process, on the calling thread.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
  interface BinaryMessageHandler {
    void onMessage(ByteBuffer message, BinaryReply reply);
  }

  interface BinaryReply {
    void reply(ByteBuffer reply);
  }

  void setMessageHandler(String channel, BinaryMessageHandler handler);

  /** Delivers a message to the handler set on the channel; a channel with none replies null. */
  void send(String channel, ByteBuffer message, BinaryReply callback);
}
