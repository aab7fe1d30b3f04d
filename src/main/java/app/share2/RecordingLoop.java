/*
 * Runs on a worker thread, pulling 1024-sample PCM blocks from the recorder's AudioRecord while
 * its recording flag stays set. Each block is converted to little-endian bytes, scaled by the
 * volume gain with clipping, and handed to the listener. When muted, the listener gets a null
 * buffer with the mute flag instead. Nothing happens at all if the recorder has no AudioRecord.
 */
package app.share2;

import android.util.Log;

public final class RecordingLoop implements Runnable {
    public final ScreenRecorder recorder;

    public RecordingLoop(ScreenRecorder screenRecorder) {
        this.recorder = screenRecorder;
    }

    @Override
    public final void run() {
        ScreenRecorder recorder = this.recorder;
        if (recorder.audioRecord != null) {
            Log.i("ScreenRecorder", "Recording started. Computing output file name " + Thread.currentThread().getName());
            short[] samples = new short[1024];
            // The flag is re-read on each pass, so the loop ends only after the current read has
            // returned.
            while (recorder.recording) {
                // The returned count is ignored, so a short read still sends the full block, with
                // zeros where no samples were filled because the buffer is cleared on each pass.
                recorder.audioRecord.read(samples, 0, samples.length);
                // Convert the samples to little-endian bytes and clear the sample buffer.
                byte[] bytes = new byte[(samples.length * 2)];
                for (int i = 0; i < samples.length; i++) {
                    bytes[i * 2] = (byte) (samples[i] & 255);
                    // The arithmetic shift keeps the sign, but the byte cast keeps only the high 8
                    // bits, so -2 (0xFFFE) becomes the bytes FE, FF.
                    bytes[(i * 2) + 1] = (byte) (samples[i] >> 8);
                    samples[i] = 0;
                }
                // recording is checked again because it can change while the read is in progress.
                if (recorder.listener != null && recorder.recording && !recorder.muted) {
                    byte[] scaled = new byte[bytes.length];
                    float volumeGain = (float) recorder.volumeGain;
                    // Scale each 16-bit sample by the volume gain.
                    for (int j = 0; j < bytes.length; j += 2) {
                        short low = (short) (bytes[j] & 255);
                        short high = (short) (bytes[j + 1] << 8);
                        // The float product is truncated toward zero, so gain 1.5 turns sample
                        // 1001 into 1501, and clipped to the 16-bit range.
                        short sample = (short) Math.max(-32768, Math.min(32767, (int) (((short) (low | high)) * volumeGain)));
                        scaled[j] = (byte) (sample & 255);
                        scaled[j + 1] = (byte) ((sample >> 8) & 255);
                    }
                    ((ShareController) recorder.listener).onAudioData(scaled, scaled.length, false);
                } else if (recorder.listener != null && recorder.recording && recorder.muted) {
                    ((ShareController) recorder.listener).onAudioData(null, 0, true);
                }
            }
        }
    }
}
