// Host stand-in: the encoder's input surface, which the screen feeds as H.264 (jcodec) through Robolectric's ShadowMediaCodec.
package host;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * A MediaCodec whose input is a surface: while started, a thread takes what the screen shows (the
 * host's {@link Session} draws the app's window when {@link #wanted} is set), encodes it to H.264
 * and queues each NAL unit into the codec (SPS and PPS as codec config, IDR as key frame), from
 * where ShadowMediaCodec hands it to the app's own callback. As on Android, the input buffers of a
 * surface encoder belong to the surface, not to the app.
 */
@Implements(MediaCodec.class)
public class HostCodec extends ShadowMediaCodec {
    /** Set when the encoder wants the next picture of the screen; {@link #show} gives it. */
    public static volatile boolean wanted;
    private static volatile Bitmap shot;
    private static volatile int generation;

    @RealObject
    private MediaCodec codec;
    private Surface surface;
    private final BlockingQueue<Integer> free = new LinkedBlockingQueue<>();
    private volatile Thread feeder;
    private volatile boolean syncRequested;

    /** The app of an earlier test may leave its encoder running: its feeding ends with that test. */
    @Resetter
    public static void reset() {
        generation++;
        wanted = false;
        shot = null;
    }

    /** Hands over the picture of the screen the encoder asked for. */
    public static void show(Bitmap window) {
        shot = window;
        wanted = false;
    }

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder && "video/avc".equals(name)) {
            addEncoder(name, new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        if (callback == null) {
            return;
        }
        // MediaCodec hands the callback to its handler in a message sent just before; this runs after it.
        Handler handler = ReflectionHelpers.getField(codec, "mCallbackHandler");
        handler.post(() -> ReflectionHelpers.setField(codec, "mCallback", new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec c, int index) {
                if (surface != null) {
                    free.add(index);
                } else {
                    callback.onInputBufferAvailable(c, index);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec c, int index, MediaCodec.BufferInfo info) {
                callback.onOutputBufferAvailable(c, index, info);
            }

            @Override
            public void onError(MediaCodec c, MediaCodec.CodecException e) {
                callback.onError(c, e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec c, MediaFormat format) {
                callback.onOutputFormatChanged(c, format);
            }
        }));
    }

    @Implementation
    protected Surface createInputSurface() {
        // Nothing drawn into this surface reaches the encoder. The frames come from the host
        // drawing the app's window, unlike Android, where the encoder takes what is rendered into
        // its input surface.
        surface = new Surface(new SurfaceTexture(false));
        return surface;
    }

    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        // Every key but the sync-frame request is ignored here, unlike Android, which also applies
        // bitrate changes and the other parameters.
        for (String key : keys) {
            syncRequested |= MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME.equals(key);
        }
    }

    @Implementation
    protected void native_start() {
        super.native_start();
        if (surface != null) {
            MediaFormat format = codec.getInputFormat();
            int fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 15;
            Thread thread = new Thread(() -> feed(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), fps), "host-screen-encoder");
            thread.setDaemon(true);
            feeder = thread;
            thread.start();
        }
    }

    @Implementation
    protected void native_stop() {
        feeder = null;
    }

    @Implementation
    protected void native_release() {
        feeder = null;
    }

    private void feed(int width, int height, int fps) {
        int born = generation;
        H264Encoder encoder = H264Encoder.createH264Encoder();
        ByteBuffer out = ByteBuffer.allocate(width * height * 3);
        boolean first = true;
        long start = System.nanoTime();
        while (feeder == Thread.currentThread() && born == generation) {
            long due = System.nanoTime() + 1000000000L / Math.max(fps, 1);
            Bitmap window = screen();
            if (window == null) {
                continue;
            }
            Picture picture = yuv(Bitmap.createScaledBitmap(window, width, height, true));
            out.clear();
            boolean key = first || syncRequested;
            syncRequested = false;
            first = false;
            ByteBuffer stream = key ? encoder.encodeIDRFrame(picture, out) : encoder.encodeFrame(picture, out).getData();
            long timeUs = (System.nanoTime() - start) / 1000;
            for (ByteBuffer unit : units(stream)) {
                int type = unit.get(4) & 0x1f;
                int flags = type == 7 || type == 8 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : type == 5 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (!queue(unit, timeUs, flags)) {
                    return;
                }
            }
            long rest = due - System.nanoTime();
            if (rest > 0) {
                try {
                    Thread.sleep(rest / 1000000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Waits up to a second for the screen's next picture. */
    private Bitmap screen() {
        shot = null;
        wanted = true;
        for (int i = 0; i < 100 && shot == null && feeder == Thread.currentThread(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return shot;
    }

    private boolean queue(ByteBuffer unit, long timeUs, int flags) {
        try {
            Integer index = null;
            while (index == null) {
                if (feeder != Thread.currentThread()) {
                    return false;
                }
                index = free.poll(100, TimeUnit.MILLISECONDS);
            }
            ByteBuffer in = codec.getInputBuffer(index);
            in.clear();
            in.put(unit);
            codec.queueInputBuffer(index, 0, in.position(), timeUs, flags);
            return true;
        } catch (Exception e) {
            return false; // the codec was stopped or released meanwhile
        }
    }

    /** The Annex-B stream cut into its NAL units, each with its 00 00 00 01 start code. */
    private static java.util.List<ByteBuffer> units(ByteBuffer stream) {
        java.util.List<ByteBuffer> units = new java.util.ArrayList<>();
        int begin = -1;
        for (int i = stream.position(); i + 3 < stream.limit(); i++) {
            if (stream.get(i) == 0 && stream.get(i + 1) == 0 && stream.get(i + 2) == 0 && stream.get(i + 3) == 1) {
                if (begin >= 0) {
                    units.add(slice(stream, begin, i));
                }
                begin = i;
                i += 3;
            }
        }
        if (begin >= 0) {
            units.add(slice(stream, begin, stream.limit()));
        }
        return units;
    }

    private static ByteBuffer slice(ByteBuffer stream, int from, int to) {
        ByteBuffer copy = stream.duplicate();
        copy.position(from).limit(to);
        return copy.slice();
    }

    /** ARGB pixels to full-range YUV 4:2:0 as jcodec holds it (samples less 128). */
    private static Picture yuv(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        Picture picture = Picture.create(w, h, ColorSpace.YUV420J);
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = argb[row * w + col];
                int r = (p >> 16) & 255;
                int g = (p >> 8) & 255;
                int b = p & 255;
                y[row * w + col] = (byte) (((77 * r + 150 * g + 29 * b) >> 8) - 128);
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int at = (row >> 1) * (w >> 1) + (col >> 1);
                    u[at] = (byte) ((-43 * r - 85 * g + 128 * b) >> 8);
                    v[at] = (byte) ((128 * r - 107 * g - 21 * b) >> 8);
                }
            }
        }
        return picture;
    }
}
