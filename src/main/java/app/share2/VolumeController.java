/*
 * Turns media volume changes into a gain and a mute flag on a ScreenRecorder. The controller holds
 * the AudioManager and the listener; its receiver, which holds the controller weakly, reacts to
 * volume change broadcasts for stream 3, the music stream, reads the current level and writes the
 * result into the recorder's fields.
 */
package app.share2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class VolumeController {
   public VolumeListener listener;
   public VolumeReceiver receiver;
   public boolean active = false;
   public Context context;
   public AudioManager audioManager;

   public VolumeController(Context context) {
      this.context = context;
      if (this.audioManager == null) {
         this.audioManager = (AudioManager) context.getSystemService("audio");
      }

   }

   public static final class VolumeReceiver extends BroadcastReceiver {
      /**
       * A weak reference, so the receiver does not keep the controller alive; once it is cleared,
       * broadcasts do nothing.
       */
      public WeakReference<VolumeController> owner;

      public VolumeReceiver(VolumeController controller) {
         this.owner = new WeakReference<>(controller);
      }

      @Override
      public final void onReceive(Context context, Intent intent) {
         if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
            int volume = -1;
            if (intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == 3) {
               VolumeController controller = this.owner.get();
               if (controller != null) {
                  VolumeListener volumeListener = controller.listener;
                  if (volumeListener != null) {
                     AudioManager manager = controller.audioManager;
                     if (manager != null) {
                        volume = manager.getStreamVolume(3);
                     }

                     if (volume >= 0) {
                        // The listener must be a ScreenRecorder, or this cast throws.
                        ScreenRecorder recorder = (ScreenRecorder) volumeListener;
                        Log.d("ScreenRecorder", "onVolumeChanged" + volume);
                        AudioManager recorderManager = recorder.volumeMonitor.audioManager;
                        int streamMaxVolume;
                        if (recorderManager != null) {
                           streamMaxVolume = recorderManager.getStreamMaxVolume(3);
                        } else {
                           // 15 is used as the maximum when the recorder's monitor has no
                           // AudioManager.
                           streamMaxVolume = 15;
                        }

                        // scale the stream volume to 0..150
                        volume = volume * 150 / streamMaxVolume;

                        // Maps the scaled level to decibels as (volume - 150) / 4, truncated to
                        // whole dB, then to a linear factor: 150 gives 1.0, and 75 gives -18 dB,
                        // about 0.126.
                        recorder.volumeGain = Math.pow(10.0, (int) ((volume - 150) * 0.5 * 0.5) / 20.0);
                        recorder.muted = volume == 0;
                     }
                  }
               }
            }
         }

      }
   }

   public interface VolumeListener {
   }
}
