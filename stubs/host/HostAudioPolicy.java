// Host stand-in: a playback-capture record sink whose buffer holds whole frames (Robolectric's AudioRecord min size does not).
package host;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioMix;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Makes the AudioRecord that captures a mix as Android's AudioPolicy does, with the minimum buffer
 * size rounded down to whole frames; ShadowAudioRecord then does the recording.
 */
@Implements(AudioPolicy.class)
public class HostAudioPolicy {
    @Implementation
    protected AudioRecord createAudioRecordSink(AudioMix mix) {
        AudioFormat mixFormat = mix.getFormat();
        AudioFormat format = new AudioFormat.Builder(mixFormat)
                .setChannelMask(AudioFormat.inChannelMaskFromOutChannelMask(mixFormat.getChannelMask())).build();
        AudioAttributes attributes = new AudioAttributes.Builder().setInternalCapturePreset(MediaRecorder.AudioSource.REMOTE_SUBMIX)
                .addTag("addr=" + mix.getRegistration()).addTag(AudioRecord.SUBMIX_FIXED_VOLUME).build();
        int frame = format.getFrameSizeInBytes();
        int size = AudioRecord.getMinBufferSize(format.getSampleRate(), AudioFormat.CHANNEL_IN_STEREO, format.getEncoding());
        // Android passes the minimum unrounded: 1001 bytes at 4-byte frames become 1000 here.
        return new AudioRecord(attributes, format, size / frame * frame, 0);
    }
}
