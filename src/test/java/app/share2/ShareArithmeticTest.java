package app.share2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import androidx.activity.ShareLog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import packet.Frame;
import packet.PacketQueue;

/** Volume scaling, sample gain and the size fitted to the receiver's limits. */
@RunWith(RobolectricTestRunner.class)
public class ShareArithmeticTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShareController controller = new ShareController(context, Looper.getMainLooper());

    @Test
    public void fullMusicVolumeIsFullGainWhateverTheSteps() {
        ScreenRecorder recorder = controller.recorder;
        recorder.volumeMonitor = new VolumeController(context);
        recorder.volumeMonitor.listener = recorder;
        AudioManager manager = recorder.volumeMonitor.audioManager;
        // A coarse and a fine step count must both map their maximum to a gain of exactly 1.0.
        for (int steps : new int[] {7, 30}) {
            shadowOf(manager).setStreamMaxVolume(steps);
            manager.setStreamVolume(AudioManager.STREAM_MUSIC, steps, 0);
            // The extra 3 is the value of AudioManager.STREAM_MUSIC, so this reports a change to
            // the music volume.
            new VolumeController.VolumeReceiver(recorder.volumeMonitor).onReceive(context,
                    new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3));
            assertEquals("steps " + steps, 1.0, recorder.volumeGain, 1e-9);
        }
    }

    @Test
    public void gainAboveOneClipsLoudSamples() {
        ScreenRecorder recorder = controller.recorder;
        recorder.volumeGain = 2.0;
        recorder.recording = true;
        // Every read fills the buffer with 20000. Doubled, that gives 40000, which is above the
        // 16-bit maximum of 32767.
        recorder.audioRecord = new AudioRecord(1, 44100, 12, 2, 2048) {
            @Override
            public int read(short[] samples, int offset, int size) {
                Arrays.fill(samples, offset, offset + size, (short) 20000);
                return size;
            }
        };
        controller.audioQueue = new PacketQueue() {
            @Override
            public void put(Frame frame) {
                // The first queued frame ends the recording, so run() returns after a single
                // frame.
                recorder.recording = false;
                super.put(frame);
            }
        };
        new RecordingLoop(recorder).run();
        assertEquals(32767, ShareLog.readShort(controller.audioQueue.poll(0).data, 52));
    }

    @Test
    public void bothLimitsBelowTheFittedSizeKeepTheWidthLimit() {
        // Scaling 1080 by 1280/1920 gives 720, but 704 is expected. The width limit 1280 is kept
        // as it is.
        controller.fitResolution(1920, 1080, 1280, 800);
        assertEquals("1280x704", controller.recorder.width + "x" + controller.recorder.height);
    }
}
