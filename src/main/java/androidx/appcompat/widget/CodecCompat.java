package androidx.appcompat.widget;

import android.media.MediaCodec;

/**
 * Sets the asynchronous callback of a codec.
 */
public final class CodecCompat {

    public static void setCallback(MediaCodec codec, MediaCodec.Callback callback) {
        // The callback only puts the codec in asynchronous mode if it is set before configure.
        codec.setCallback(callback);
    }
}
