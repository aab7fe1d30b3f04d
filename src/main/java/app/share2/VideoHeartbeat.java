/*
 * Prebuilt heartbeat: a header with dataLen 48 and dataType 64, serialized once into 52 bytes and
 * wrapped in a reusable Frame.
 */
package app.share2;

import packet.Frame;

public final class VideoHeartbeat extends PacketHeader {
   public final Frame packet = new Frame();
   public final byte[] heartbeatBytes = new byte[52];

   public VideoHeartbeat() {
      this.dataLen = 48;
      this.dataType = 64;
      this.packet.header = this;
      this.writeTo(this.heartbeatBytes);
   }
}
