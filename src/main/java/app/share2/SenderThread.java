/*
 * Streams frames from a PacketQueue over one TCP connection to a fixed remote port, either as
 * plain bytes or encrypted with a session key. run binds to the local address, connects and may
 * load the peer's public key, then loops: when encrypting, it first sends a new key if one is due,
 * then stamps the frame's 52-byte header with send times and a type found by inspecting the
 * payload, and writes it. An IOException, or any failure outside the encryption step, ends the
 * loop, closes the socket and leaves running false, which is how the owner detects a dead sender.
 */
package app.share2;

import android.util.Log;

import androidx.activity.ShareLog;
import androidx.fragment.app.SessionCipher;
import androidx.lifecycle.KeyExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.crypto.ShortBufferException;

import packet.Frame;
import packet.PacketQueue;
import settings.EncoderSettings;

public final class SenderThread extends Thread {
   public Socket socket;
   /**
    * start sets it true; shutdown and the end of run set it false, so restartSenders treats false
    * as a thread that has finished or been told to stop.
    */
   public boolean running = true;
   /**
    * The owner sets it to force a new key before the next frame; run also sets it on entry, so an
    * encrypted link sends a key first.
    */
   public boolean keyPending = true;
   public PacketQueue queue;
   public int remotePort;
   public int localHost;
   public int remoteHost;
   public EncoderSettings config;
   public byte[] outBuffer;

   public final void log(String message) {
      Log.d("EvleMex2-" + this.remotePort, message);
   }

   @Override
   public final void run() {
      this.setName("EvleMex2");
      this.log("SenderThread running");
      KeyExchange keyExchange = new KeyExchange(2);
      SessionCipher sessionCipher = new SessionCipher(1);
      KeySender keySender = new KeySender();
      OutputStream stream = null;

      try {
         this.socket = new Socket();
         // Port 0 lets the system pick the local port; the bind only fixes which local address the
         // connection leaves from.
         InetSocketAddress localAddress = new InetSocketAddress(ShareLog.intToIp(this.localHost), 0);
         this.socket.bind(localAddress);
         InetSocketAddress remoteAddress = new InetSocketAddress(ShareLog.intToIp(this.remoteHost), this.remotePort);
         this.socket.connect(remoteAddress, 1200);
         stream = this.socket.getOutputStream();
         boolean encrypt;
         int timeout;
         // Only mode 2 encrypts, and only if the public key loads; if loading fails, frames go out
         // plain while 12000 is still the poll wait.
         if (this.config.encryptMode == 2) {
            encrypt = keyExchange.loadPublicKey(this.config.keyBuffer);
            timeout = 12000;
         } else {
            encrypt = false;
            timeout = 60000000;
         }

         long lastKeyTime = 0L;
         this.keyPending = true;
         int lastSendTime = 0;

         while (this.running) {
            Frame frame = this.queue.poll(timeout);
            if (encrypt) {
               long now = System.currentTimeMillis();
               // resend the AES key periodically or when requested
               if (now - lastKeyTime > timeout || this.keyPending) {
                  // Example: with timeout 12000, a key sent at t=0 is next sent on the first pass
                  // after t=12000 ms, or earlier if keyPending is set; this check runs even when
                  // poll yielded null.
                  this.keyPending = false;
                  sessionCipher.generateKey();
                  // The key packet reuses the shared output buffer, which is later overwritten
                  // by encrypted frames. The key must be written to the stream before the next frame
                  // is encrypted.
                  int keySize = keySender.encode(keyExchange, sessionCipher, this.outBuffer);
                  // When no key packet is produced, lastKeyTime still advances, so the next
                  // attempt waits a full interval unless keyPending is set again.
                  if (keySize > 0) {
                     this.log("send aes key to wmb, size=" + keySize);
                     stream.write(this.outBuffer, 0, keySize);
                     stream.flush();
                  }
                  lastKeyTime = now;
               }
            }

            if (frame == null) {
               this.log("p == null");
               continue;
            }

            // Frames without data are control frames: shutdown's empty frame has no header and
            // only wakes the loop so it sees running false, and a VideoHeartbeat header sends its
            // prebuilt bytes unencrypted.
            if (frame.data == null) {
               frame.release(false);
               PacketHeader emptyHeader = frame.header;
               if (emptyHeader == null) {
                  this.log("p.payload == null");
                  continue;
               }
               if (emptyHeader instanceof VideoHeartbeat) {
                  VideoHeartbeat heartbeat = (VideoHeartbeat) emptyHeader;
                  Log.d("EvleMex2", "send video hearbeat");
                  byte[] heartbeatBytes = heartbeat.heartbeatBytes;
                  stream.write(heartbeatBytes, 0, heartbeatBytes.length);
                  stream.flush();
               }
               continue;
            }

            PacketHeader header = frame.header;
            header.wmtStartSendTime = (int) System.currentTimeMillis();
            header.wmtLastEndSendTime = lastSendTime;
            if (ShareLog.isIdrFrame(frame.data)) {
               header.frameType = 101;
            } else if (ShareLog.isSps(frame.data)) {
               header.frameType = 103;
            } else if (ShareLog.isPps(frame.data)) {
               header.frameType = 104;
            } else {
               header.frameType = 65;
            }

            if (encrypt) {
               // the payload after the 52-byte header is encrypted into the output buffer
               try {
                  // The encrypted payload is written after the 52-byte header in the output
                  // buffer. The length field excludes its own 4 bytes. For example, a ciphertext of
                  // 1000 bytes gives a length of 1000 + 52 - 4 = 1048, and 1052 bytes are sent.
                  header.dataLen = sessionCipher.cipher.doFinal(frame.data, 52, frame.length - 52, this.outBuffer, 52) + 52 - 4;
                  header.dataType = 9;
                  header.writeTo(this.outBuffer);
                  stream.write(this.outBuffer, 0, header.dataLen + 4);
                  stream.flush();
               } catch (ShortBufferException e) {
                  e.printStackTrace();
                  this.log(e.getMessage());
               } catch (IOException e) {
                  // a failed write ends the loop, so the owner starts a new sender
                  throw e;
               } catch (Exception e) {
                  e.printStackTrace();
                  this.log(e.getMessage());
               }
            } else {
               // frame.length counts the 52-byte header area at the front of frame.data, which
               // writeTo overwrites; a 1052-byte frame gets dataLen 1048.
               header.dataLen = frame.length - 4;
               header.dataType = 0;
               header.writeTo(frame.data);
               stream.write(frame.data, 0, frame.length);
               stream.flush();
            }

            lastSendTime = (int) System.currentTimeMillis();
            frame.release(false);
         }
      } catch (IOException e) {
         e.printStackTrace();
         this.log(e.getMessage());
      } catch (Exception e) {
         e.printStackTrace();
         this.log(e.getMessage());
      }

      this.log("SenderThread-----exit");

      try {
         if (this.socket != null) {
            this.socket.close();
         }
      } catch (Exception e) {
         ;
      }

      if (stream != null) {
         try {
            stream.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.running = false;
   }

   public SenderThread(PacketQueue queue, int localHost, int remoteHost, EncoderSettings config, byte[] outBuffer) {
      this.queue = queue;
      this.remotePort = 20002;
      this.localHost = localHost;
      this.remoteHost = remoteHost;
      this.config = config;
      this.outBuffer = outBuffer;
   }

   /**
    * running goes false before the empty frame is queued, so a loop blocked in poll wakes and
    * exits at its next check; closing the socket breaks a blocked write. join waits at most one
    * second, so the thread may still be alive when this returns.
    */
   public final void shutdown() {
      this.log("SenderThread exit()");
      this.running = false;
      Frame wakeFrame = new Frame();
      wakeFrame.data = null;
      this.queue.put(wakeFrame);

      try {
         if (this.socket != null) {
            this.socket.close();
         }
      } catch (Exception e) {
         ;
      }

      try {
         this.join(1000L);
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public final synchronized void start() {
      // Set before the thread runs, so restartSenders checking right after start does not take the
      // new sender for a dead one.
      this.running = true;
      super.start();
   }
}
