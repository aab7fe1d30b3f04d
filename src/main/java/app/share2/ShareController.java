/*
 * Coordinates a screen share session on one Handler thread: its messages start, stop and restart
 * encoding, resize the output and drive heartbeats, while the senders run on their own threads.
 * Video and audio each have a queue, a buffer pool and an out buffer that a sender drains or
 * encrypts into. onAudioData copies each chunk into a pooled frame with 52 free header bytes and
 * queues it, or posts an audio heartbeat when muted. A heartbeat message every 3500 ms restarts a
 * dead sender and queues the video heartbeat, and resolution is fitted into the recorder's width
 * and height.
 */
package app.share2;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.ShareLog;

import com.ctm.share.R;

import compat.context.ContextPermissions;
import packet.Frame;
import packet.PacketQueue;
import pool.BufferPool;
import settings.EncoderSettings;

public final class ShareController implements ShareSession, Handler.Callback {
   public SenderThread senderThread;
   public AudioRecorder audioSender;
   public boolean sharing = false;
   /**
    * Cases 1 and 3 set it; onAudioData then asks the recorder for a sync frame at most once per 60
    * ms.
    */
   public boolean keyFramesEnabled = false;
   public long lastKeyFrameTime = 0L;
   public volatile int maxWidth = 1920;
   public volatile int maxHeight = 1080;
   public Context context = null;
   public ShareListener listener = null;
   /**
    * One shared heartbeat; the same Frame is queued again on every tick, on both the video and the
    * audio queue.
    */
   public final VideoHeartbeat heartbeat = new VideoHeartbeat();
   public Handler handler;
   public PacketQueue videoQueue;
   public PacketQueue audioQueue;
   public BufferPool videoPool;
   public BufferPool audioPool;
   public byte[] videoOutBuffer;
   public byte[] audioOutBuffer;
   public ScreenRecorder recorder;

   public ShareController(Context context, Looper looper) {
      this.maxWidth = 1920;
      this.maxHeight = 1080;
      this.handler = new Handler(looper, this);
      this.videoQueue = new PacketQueue();
      this.audioQueue = new PacketQueue();
      // The two pools are built with the same sizes. onAudioData takes the recorded sound, from
      // the audio pool, to the audio sender; the encoder's video goes to videoQueue.
      this.videoPool = new BufferPool(30, 2);
      this.audioPool = new BufferPool(30, 2);
      // Each buffer must hold the largest frame plus the 52-byte header. The video out buffer is
      // the video sender's encryption buffer and the audio out buffer is the audio sender's.
      this.videoOutBuffer = new byte[819200];
      this.audioOutBuffer = new byte[819200];
      this.recorder = new ScreenRecorder(context, this);
      this.context = context;
   }

   /**
    * Caps the source at 1920 by 1080 for its orientation, fits that into the max box keeping the
    * aspect ratio, then rounds down; the max parameters are reused as outputs. Example: 2560x1440
    * with a 1920x1080 box becomes 1920x1080 before rounding and 1920x1056 after.
    */
   public final void fitResolution(int srcWidth, int srcHeight, int maxWidth, int maxHeight) {
      ShareLog.log("adjuest maxW=" + maxWidth + ",maxH=" + maxHeight + " " + srcWidth + " " + srcHeight);
      int fitWidth = 1080;
      if (srcWidth > srcHeight) {
         if (srcWidth > 1920) {
            srcHeight = srcHeight * 1920 / srcWidth;
            srcWidth = 1920;
         }

         if (srcHeight > 1080) {
            fitWidth = srcWidth * 1080 / srcHeight;
            srcHeight = 1080;
         } else {
            fitWidth = srcWidth;
         }
      } else {
         if (srcHeight > 1920) {
            srcWidth = srcWidth * 1920 / srcHeight;
            srcHeight = 1920;
         }

         if (srcWidth > 1080) {
            srcHeight = srcHeight * 1080 / srcWidth;
         } else {
            fitWidth = srcWidth;
         }
      }

      int scaledHeight;
      if (fitWidth > maxWidth) {
         scaledHeight = srcHeight * maxWidth / fitWidth;
      } else {
         scaledHeight = srcHeight;
         maxWidth = fitWidth;
      }

      // Example, portrait 1080x1920 with box 1920x1080: fitWidth is 1080, scaledHeight 1920
      // exceeds 1080, so width becomes 1080*1080/1920 = 607, which rounds to 576, and height 1080
      // rounds to 1056.
      if (scaledHeight > maxHeight) {
         maxWidth = maxWidth * maxHeight / scaledHeight;
      } else {
         maxHeight = scaledHeight;
      }

      // round both dimensions down to a multiple of 32
      if (maxWidth % 32 != 0) {
         maxWidth = maxWidth / 32 * 32;
      }

      if (maxHeight % 32 != 0) {
         maxHeight = maxHeight / 32 * 32;
      }

      ShareLog.log("width=" + maxWidth + ",height=" + maxHeight);
      this.recorder.width = maxWidth;
      this.recorder.height = maxHeight;
   }

   /**
    * Restarts at most one dead sender per call, video first: a dead video sender is replaced by a
    * new thread with its hosts and config and the shared video out buffer; only when the video
    * sender is null or alive is the audio sender checked. Either restart reschedules the
    * heartbeat.
    */
   public final synchronized void restartSenders() {
      if (this.senderThread == null || this.senderThread.running) {
         if (this.audioSender != null && !this.audioSender.running) {
            this.audioSender.shutdown();
            Log.d("EvleMex2", "reboot mAudioSenderThread call checkSenderThread");
            this.startAudio(this.audioSender.localAddress, this.audioSender.remoteAddress, this.audioSender.config);
            this.scheduleHeartbeat();
         }
      } else {
         this.senderThread.shutdown();
         Log.d("EvleMex2", "reboot SenderThread call checkSenderThread");
         // Reads the old thread's fields before the reference is overwritten; the old thread may
         // still be finishing, since shutdown waits at most one second.
         this.senderThread = new SenderThread(this.videoQueue, this.senderThread.localHost, this.senderThread.remoteHost, this.senderThread.config, this.videoOutBuffer);
         this.senderThread.start();
         this.scheduleHeartbeat();
      }

   }

   public final void onAudioData(byte[] data, int size, boolean muted) {
      // Muted audio sends no data; message 11 queues the heartbeat on the audio queue instead, on
      // the handler thread.
      if (muted) {
         this.handler.sendEmptyMessage(11);
         return;
      }

      // reserve 52 bytes in front of the payload for the packet header
      int packetSize = size + 52;
      Frame frame = this.audioPool.poll(packetSize);
      if (frame == null) {
         ShareLog.log("got null video payload " + size);
      } else {
         System.arraycopy(data, 0, frame.data, 52, size);
         frame.length = packetSize;
         PacketHeader header = frame.header;
         if (header == null) {
            header = new PacketHeader();
            frame.header = header;
         }

         header.reset();
         int now = (int) System.currentTimeMillis();
         header.startCapture = now;
         header.endCapture = now;
         header.endEncode = now;
         header.startSendToWmt = now;
         header.timeStamp = now;
         header.wmtHidStartTime = now;
         header.wmtHidEndTime = now;
         if (this.keyFramesEnabled) {
            long currentTimeMillis = System.currentTimeMillis();
            // lastKeyFrameTime is reset to 0 when sharing starts, so the first chunk afterwards
            // requests a sync frame at once; later requests are at least 60 ms apart.
            if (currentTimeMillis - this.lastKeyFrameTime >= 60L) {
               ShareLog.log("request I FRAME..");
               this.recorder.requestSyncFrame();
               this.lastKeyFrameTime = currentTimeMillis;
            }
         }

         this.audioQueue.put(frame);
      }
   }

   /**
    * Removing pending message 1 before sending it collapses several reboot requests into one;
    * nothing happens while not sharing.
    */
   public final void rebootEncoder() {
      ShareLog.log("reboot MediaCode sharing=" + this.sharing);
      if (this.sharing) {
         this.handler.removeMessages(1);
         this.handler.sendEmptyMessage(1);
      }

   }

   @Override
   public final boolean handleMessage(Message message) {
      switch (message.what) {
         case 1:
            this.sharing = true;
            // Dereferences senderThread, so a video sender must already exist; keyPending makes it
            // send a new key before its next frame.
            this.senderThread.keyPending = true;
            if (this.audioSender != null) {
               this.audioSender.sendKey = true;
            }

            this.handler.removeMessages(1);
            // Pending video frames are dropped and both pools reset before encoding restarts; the
            // audio queue keeps its frames.
            this.videoQueue.clear();
            this.videoPool.reset();
            this.audioPool.reset();
            this.restartSenders();
            this.lastKeyFrameTime = 0L;
            this.keyFramesEnabled = true;
            this.recorder.start();
            return false;
         case 2:
            this.sharing = false;
            this.handler.removeMessages(1);
            this.recorder.stopRecording(true);
            // The recorder is stopped before the senders, and the queues and pool buffer lists are
            // emptied last.
            this.senderThread.shutdown();
            if (this.audioSender != null) {
               this.audioSender.shutdown();
            }

            this.videoQueue.clear();
            this.audioQueue.clear();
            this.videoPool.buffers.clear();
            this.audioPool.buffers.clear();
            return false;
         case 3:
            this.sharing = true;
            this.handler.removeMessages(3);
            this.restartSenders();
            this.lastKeyFrameTime = 0L;
            this.keyFramesEnabled = true;
            ScreenRecorder recorder = this.recorder;
            int recordWidth = recorder.width;
            int recordHeight = recorder.height;
            int bitRate = this.recorder.computeBitrate(this.recorder.frameRate);
            int frameRate = this.recorder.frameRate;
            Log.d("EvleMex2", "start Share Screen");
            recorder.width = recordWidth;
            recorder.height = recordHeight;
            recorder.stopped = false;

            try {
               recorder.startEncoding(bitRate, frameRate, 120);
            } catch (Exception e) {
               e.printStackTrace();
               ShareLog.log("startProjectionScreen:" + e);
            }

            // Audio capture starts only on API 29 or later with RECORD_AUDIO granted (0 is the
            // granted result); the recording flag, checked under the recorder's lock, keeps a
            // second RecordingLoop thread from starting.
            if (Build.VERSION.SDK_INT >= 29 && ContextPermissions.checkPermission(recorder.context, "android.permission.RECORD_AUDIO") == 0) {
               MediaProjection projection = recorder.projection;
               synchronized (recorder) {
                  if (!recorder.recording) {
                     recorder.recording = true;
                     Log.d("ScreenRecorder", "startRecording " + projection);
                     recorder.audioRecord.startRecording();
                     Thread recordThread = new Thread(new RecordingLoop(recorder));
                     recordThread.setPriority(6);
                     recordThread.start();
                  }
               }
            }
            return false;
         case 4:
            // While sharing, each tick restarts a dead sender and queues the video heartbeat;
            // while not sharing, ticks keep rescheduling only as long as the video sender runs,
            // and stop once it has ended.
            if (this.sharing) {
               this.restartSenders();
               this.videoQueue.put(this.heartbeat.packet);
            } else if (!this.senderThread.running) {
               this.handler.removeMessages(4);
               return false;
            }

            this.handler.sendEmptyMessageDelayed(4, 3500L);
            return false;
         case 5:
         case 7:
            this.fitResolution(message.arg1, message.arg2, this.maxWidth, this.maxHeight);
            ShareLog.log("resize width=" + message.arg1 + " height=" + message.arg2
                  + " adjuest width:" + this.recorder.width + " height:" + this.recorder.height);
            Object callback = message.obj;
            if (callback != null && callback instanceof Runnable) {
               ((Runnable) callback).run();
            }

            // Only message 5 goes on to rebootEncoder; message 7, sent by requestResize, changes
            // the recorder size without restarting.
            if (5 == message.what) {
               break;
            }
            return false;
         case 6:
            // Stores the new box, then fits the nominal 1080x1920 or 1920x1080 source matching the
            // display orientation, and goes on to rebootEncoder.
            this.maxWidth = message.arg1;
            this.maxHeight = message.arg2;
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getRealMetrics(metrics);
            if (metrics.widthPixels < metrics.heightPixels) {
               this.fitResolution(1080, 1920, this.maxWidth, this.maxHeight);
            } else {
               this.fitResolution(1920, 1080, this.maxWidth, this.maxHeight);
            }
            break;
         case 11:
            this.audioQueue.put(this.heartbeat.packet);
            return false;
         default:
            return false;
      }

      this.rebootEncoder();
      return false;
   }

   @Override
   public final void onShareException() {
      if (this.listener != null) {
         this.listener.onShareException();
      }

   }

   /**
    * The callback runs on the handler thread after the recorder size is updated; a portrait
    * display sends 1080x1920, any other, a square one included, sends 1920x1080.
    */
   public final void requestResize(Runnable callback) {
      DisplayMetrics metrics = new DisplayMetrics();
      ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getRealMetrics(metrics);
      ShareLog.log("screen w=" + metrics.widthPixels + ",h=" + metrics.heightPixels);
      Message message = Message.obtain();
      if (metrics.widthPixels < metrics.heightPixels) {
         message.arg1 = 1080;
         message.arg2 = 1920;
      } else {
         message.arg1 = 1920;
         message.arg2 = 1080;
      }

      message.what = 7;
      message.obj = callback;
      this.handler.sendMessage(message);
   }

   /**
    * Below API 29 no audio sender is created and a toast is shown; audioSender keeps its previous
    * value.
    */
   public final void startAudio(int localHost, int remoteHost, EncoderSettings config) {
      if (Build.VERSION.SDK_INT >= 29) {
         this.audioSender = new AudioRecorder(this.audioQueue, localHost, remoteHost, config, this.audioOutBuffer);
         this.audioSender.start();
      } else {
         Toast.makeText(this.context, R.string.str_not_support_audio, 0).show();
      }

   }

   /**
    * Removing first keeps a single pending heartbeat chain, so repeated calls do not multiply
    * ticks.
    */
   public final void scheduleHeartbeat() {
      this.handler.removeMessages(4);
      this.handler.sendEmptyMessageDelayed(4, 3500L);
   }
}
