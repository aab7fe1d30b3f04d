/*
 * Records the screen as an H.264 stream and puts each encoded frame on a ShareController's video
 * queue. startEncoding links a MediaProjection virtual display, an EglRenderer and an asynchronous
 * encoder that takes its input from a surface. The encoder callback copies each output into a
 * pooled Frame behind 52 reserved header bytes, stamps the header and queues it. It also requests
 * sync frames until an IDR arrives, and resets the controller's queues and pools when no Frame is
 * free. initAudio separately prepares playback capture and a gain taken from the music volume.
 * start stops any previous session before encoding.
 */
package app.share2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import androidx.activity.ShareLog;
import androidx.appcompat.widget.CodecCompat;

import packet.Frame;
import j1.EglRenderer;

import java.nio.ByteBuffer;

public final class ScreenRecorder implements VolumeController.VolumeListener {
    /**
     * Cast to ShareController inside the encoder callback, so a listener that is not null must be
     * one.
     */
    public ShareSession listener = null;
    /**
     * Read when the encoder and virtual display are created, so a change only takes effect at the
     * next startEncoding.
     */
    public volatile int width = 1080;
    public volatile int height = 1920;
    /**
     * True until start finishes and again from the start of stopRecording; while it is true the
     * callback only releases output buffers.
     */
    public boolean stopped = true;
    public int bitrate = 3000000;
    public int frameRate = 15;
    public int iFrameInterval = 120;
    public MediaCodec encoder;
    public VirtualDisplay virtualDisplay;
    public MediaProjection projection;
    public EglRenderer renderer;
    public Context context;
    public AudioRecord audioRecord;
    public volatile boolean recording = false;
    /**
     * A linear gain factor; 10^(0/20) is 1.0 until initAudio computes one from the volume.
     */
    public double volumeGain = Math.pow(10.0, 0 / 20.0);
    public VolumeController volumeMonitor;
    public boolean muted = false;

    /**
     * Receives the encoder's asynchronous events. Input arrives through a surface, so input
     * buffers and format changes are only logged.
     */
    public final class EncoderCallback extends MediaCodec.Callback {

        // Copies each encoded frame into a pooled payload and queues it for sending
         @Override
        public final void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            // Fetched before any check, so the buffer is released at the end on every path,
            // whether it is queued or not.
            ByteBuffer encodedOut = codec.getOutputBuffer(index);
            if (ScreenRecorder.this.listener != null) {
                if (!ScreenRecorder.this.stopped) {
                    ShareController controller = (ShareController) ScreenRecorder.this.listener;
                    controller.scheduleHeartbeat();
                    // Asks for room for the 52-byte header plus the encoded bytes, because the
                    // sender writes the header in place in front of the body.
                    Frame payload = controller.videoPool.poll(info.size + 52);
                    // No free payload. This output is dropped, and both senders are told to send a
                    // new key. Queued video and both pools are emptied and the senders restart.
                    // Sync requests come back on with lastKeyFrameTime at 0, so the next output
                    // asks at once, and the recorder restarts.
                    if (payload == null) {
                        ShareLog.log("got null video payload " + info.size);
                        controller.senderThread.keyPending = true;
                        AudioRecorder audioSender = controller.audioSender;
                        if (audioSender != null) {
                            audioSender.sendKey = true;
                        }
                        controller.handler.removeMessages(1);
                        controller.videoQueue.clear();
                        controller.videoPool.clear();
                        controller.audioPool.clear();
                        controller.restartSenders();
                        controller.lastKeyFrameTime = 0;
                        controller.keyFramesEnabled = true;
                        controller.recorder.start();
                    } else {
                        // The body starts at offset 52; a 1000-byte output gives length 1052.
                        encodedOut.get(payload.data, 52, info.size);
                        payload.length = info.size + 52;
                        PacketHeader header = payload.header;
                        if (header == null) {
                            header = new PacketHeader();
                            payload.header = header;
                        }
                        // Every timing field gets the same millisecond value, cut to int.
                        header.reset();
                        int millis = (int) System.currentTimeMillis();
                        header.startCapture = millis;
                        header.endCapture = millis;
                        header.endEncode = millis;
                        header.startSendToWmt = millis;
                        header.timeStamp = millis;
                        header.wmtHidStartTime = millis;
                        header.wmtHidEndTime = millis;


                        String logMsg;
                        // Checks PPS, then SPS, then the key frame flag. An SPS only resets the
                        // request timer, and only an IDR carrying the key frame flag turns
                        // requests off.
                        if (ShareLog.isPps(payload.data)) {
                            logMsg = "pps...";
                        } else if (ShareLog.isSps(payload.data)) {
                            logMsg = "SPS...";
                            controller.lastKeyFrameTime = System.currentTimeMillis();
                        } else if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            if (ShareLog.isIdrFrame(payload.data))
                                controller.keyFramesEnabled = false;
                            logMsg = "I FRAME...###" + info.size + " ";
                        } else
                            logMsg = null;
                        if (logMsg != null) {
                            ShareLog.log(logMsg);
                        }


                        // While requests are on, they are at least 60 ms apart. With
                        // lastKeyFrameTime at 0, the first goes out at once, and an output 40 ms
                        // later asks for none.
                        if (controller.keyFramesEnabled) {
                            long now = System.currentTimeMillis();
                            if (now - controller.lastKeyFrameTime >= 60) {
                                ShareLog.log("request I FRAME..");
                                controller.recorder.requestSyncFrame();
                                controller.lastKeyFrameTime = now;
                            }
                        }
                        controller.videoQueue.put(payload);
                    }
                }
            }
            try {
                // Hands the buffer back to the codec whether or not it was queued. The flag is
                // false because there is no output surface to render to, and an exception is only
                // logged.
                codec.releaseOutputBuffer(index, false);
                return;
            } catch (Exception e) {
                ShareLog.log("onOutputBufferAvailable:" + e);
            }
        }

        @Override
        public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
            e.printStackTrace();
            ShareLog.log("onError " + e.toString());
        }

        @Override
        public final void onInputBufferAvailable(MediaCodec codec, int index) {
            ShareLog.log("onInputBufferAvailable ");

        }

        @Override
        public final void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            ShareLog.log("onOutputFormatChanged ");

        }
    }

    // Sets up playback capture and derives the audio gain from the current music volume
    @TargetApi(value = 29)
    public final void initAudio(MediaProjection projection) {
        // Needs API 29 for playback capture. Sets up the record, a volume listener and receiver,
        // and the gain, but does not start recording.
        Log.d("ScreenRecorder", "initAudio");
        // Only media, unknown and game playback is captured.
        AudioPlaybackCaptureConfiguration captureConfig = new AudioPlaybackCaptureConfiguration.Builder(projection).addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).addMatchingUsage(AudioAttributes.USAGE_GAME).build();
        AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();
        // 2048 bytes of 16-bit stereo is 512 frames, about 11.6 ms at 44100 Hz.
        audioRecord = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(2048).setAudioPlaybackCaptureConfig(captureConfig).build();
        volumeMonitor = new VolumeController(context);
        volumeMonitor.listener = this;
        AudioManager audioManager = volumeMonitor.audioManager;
        int volume;
        int maxVolume;
        if(audioManager != null){
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        }else{
            volume = -1;
        }

        if(audioManager != null){
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } else{
            maxVolume = 15;
        }
        // Scale the stream volume to 0..150, so full volume is 150 whatever the number of steps
        volume = volume * 150 / maxVolume;

        // Without an AudioManager, volume -1 over a maximum of 15 scales to -10, so muted stays
        // false.
        if(volume == 0){
            muted = true;


        }
        Log.e("ScreenRecorder", "db = 0initVolume:" + volume + "MaxVolume:" + maxVolume);

        // The distance below 150 is halved twice with int truncation and used as decibels. Volume
        // 10 of 15 scales to 100, giving offset -50, then -25, then -12, and a gain of 10^-0.6 ≈
        // 0.251. Full volume gives 1.0; volume 0 gives -37 and about 0.014.
        int offset = volume - 150;

        offset = (int) (offset * 0.5);
        offset = (int) (offset * 0.5);
        // Convert the decibel offset to a linear gain factor
        double db = offset / 20.0;


        this.volumeGain = Math.pow(10.0, db);
        // active records that the receiver is registered, so stopRecording unregisters it only
        // once.
        volumeMonitor.receiver = new VolumeController.VolumeReceiver(volumeMonitor);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        volumeMonitor.context.registerReceiver(volumeMonitor.receiver, intentFilter);
        volumeMonitor.active = true;
    }

    /**
     * Always stops the previous session first while keeping audio. A failure in startEncoding is
     * only logged, and stopped still becomes false.
     */
    public final void start() {
            stopRecording(false);
            try {
                this.startEncoding(this.bitrate, this.frameRate, this.iFrameInterval);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("EvleMex2", e.toString());
            }

            this.stopped = false;

    }

    /**
     * The request-sync key asks the running encoder for a sync frame soon. With no encoder, the
     * exception is logged and ignored.
     */
    public final void requestSyncFrame() {
        try {
            Log.d("EvleMex2", "requestSyncFrame");
            Bundle syncFrame = new Bundle();
            syncFrame.putInt("request-sync", 0);
            this.encoder.setParameters(syncFrame);
        } catch (Exception e) {
            Log.d("EvleMex2", e.toString());
        }
    }

    /**
     * Synchronized on this recorder. Callers reach it through start, whose stopRecording releases
     * the previous encoder and renderer first.
     */
    public final synchronized void startEncoding(int bitrate, int frameRate, int iFrameInterval) throws Exception {
        Log.d("EvleMex2", "screen:" + bitrate + " " + frameRate + " " + iFrameInterval + " " + Build.VERSION.SDK_INT);
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;

        Log.d("EvleMex2", "video width:" + this.width + " height:" + this.height);


            MediaFormat format = MediaFormat.createVideoFormat("video/avc", this.width, this.height);
            format.setInteger("color-format", 2130708361);
            format.setInteger("bitrate", this.bitrate);
            format.setInteger("frame-rate", this.frameRate);
            // 2 × 4194304 caps the rate at 8388608 bits per second.
            format.setInteger("max-bitrate", 2 * 4194304);
            format.setInteger("i-frame-interval", this.iFrameInterval);
            format.setInteger("bitrate-mode", 2);
        try {
            this.encoder = MediaCodec.createEncoderByType("video/avc");
        } catch (Exception e) {
                ShareLog.log(e.toString());
                throw e;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            // The callback is set before configure, which the asynchronous mode requires.
            CodecCompat.setCallback(this.encoder, new EncoderCallback());
        } else {
            this.encoder.setCallback(new EncoderCallback());
        }


        // Flag 1 configures the codec as an encoder; its input surface can only be made after
        // configure and before start.
        this.encoder.configure(format, null, null, 1);
        Surface inputSurface = this.encoder.createInputSurface();
        // Filled only for densityDpi, which the virtual display needs.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay().getMetrics(metrics);
        try {
            // A failure is only logged and leaves renderer null, since stopRecording clears it,
            // which sends control to the else branch below.
            this.renderer = new EglRenderer(inputSurface, this.width, this.height, this.frameRate);

        } catch (Exception e) {
                ShareLog.log("EGL:" + e.toString());
        }

        if (this.renderer != null && this.projection != null) {
            ShareSession listener = this.listener;

            // The display draws into the renderer's inputSurface, while the renderer was built on
            // the encoder's surface.
            this.virtualDisplay = this.projection.createVirtualDisplay("zalmetia-display", this.width, this.height, metrics.densityDpi, 1, this.renderer.inputSurface, null, null);

            // Without a display, everything just made is released, the listener is told, and a
            // SecurityException goes to start, which logs it.
            if (this.virtualDisplay == null) {
                this.renderer.stopEgl();
                this.encoder.release();
                inputSurface.release();

                    if (listener != null) {
                        listener.onShareException();
                    }

                throw new SecurityException("app throw:Invalid media projection");
            }
                // The renderer starts before the encoder.
                this.renderer.start();
                this.encoder.start();

        } else {
            // Reached when the renderer could not be built or no projection was set.
            this.encoder.release();
            inputSurface.release();
            throw new Exception("null object exception");
        }
    }

    /**
     * With stopAudio true, playback capture also stops and the volume receiver is unregistered.
     * With false, audio keeps running.
     */
    public final void stopRecording(boolean stopAudio) {

            // Steps run in order: flag stopped and signal the renderer, stop the encoder, release
            // the display, wait for the renderer, then release the encoder.
            Log.d("EvleMex2", "stop Share Screen");


            if (stopAudio) {
                Log.d("EvleMex2", "ScreenRecorder stop Share Screen");
                Log.d("ScreenRecorder", "stopRecording recorder" + this.audioRecord);
                if (this.audioRecord != null) {
                    try {
                        this.recording = false;
                        this.audioRecord.stop();
                        this.audioRecord.release();
                        this.audioRecord = null;
                        VolumeController monitor = this.volumeMonitor;
                        if (monitor.active) {
                            try {
                                monitor.context.unregisterReceiver(monitor.receiver);
                                monitor.listener = null;
                                monitor.active = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }



            // Set before the encoder stops, so callbacks still running only release their buffers.
            this.stopped = true;

            // Clears the renderer's flags and wakes it under its lock.
            if (this.renderer != null) {
                this.renderer.keepRunning = false;
                synchronized (this.renderer.lock) {
                    this.renderer.running = false;
                    this.renderer.lock.notify();
                }
                    ShareLog.log("Renderer stopEGL");
            }
        try {
            if (this.encoder != null) {
                this.encoder.stop();
            }
        } catch (Exception e) {
                ShareLog.log("MediaCode stop:" + e);
        }
        try {
            if (this.virtualDisplay != null) {
                this.virtualDisplay.release();
            }
        } catch (Exception e) {
                ShareLog.log(e.toString());
        }

            if (this.renderer != null) {
                // Wait up to three times for the renderer to finish before forcing it to stop
                int attempts = 3;
                // Checks up to three times, 100 ms apart. If released turns true, stopEgl runs
                // once and the loop breaks with attempts still above 0, so the forced path below
                // is skipped.
                do {
                    if (this.renderer.released) {
                        this.renderer.stopEgl();
                        break;
                    }
                    attempts--;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (attempts > 0);
                // If released never turned true, the renderer is signalled again and stopped
                // anyway.
                if (attempts <= 0) {
                    this.renderer.keepRunning = false;
                    synchronized (this.renderer.lock) {
                        this.renderer.running = false;
                        this.renderer.lock.notify();
                    }
                        ShareLog.log("Renderer stopEGL");
                        this.renderer.stopEgl();
                }

                // Cleared so the next startEncoding builds a fresh renderer and its null check
                // works.
                this.renderer = null;
            }
        try {
            if (this.encoder != null) {
                // Nulled so requestSyncFrame and a later stop find no encoder.
                this.encoder.release();
                this.encoder = null;
            }
        } catch (Exception e) {
                ShareLog.log(e.toString());
        }
        // Only a request that the runtime may ignore.
        System.gc();
    }

    public ScreenRecorder(Context context, ShareSession listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * At 60 fps or more the rate depends on total memory in MiB: over 2000 gives 8388608, 1000 or
     * less gives 3000000, and anything between gives 7000000. From 1 to 15 fps it is 2100000.
     * Otherwise it is 2 × fps × 4194304 / 60, so 30 fps gives 4194304 and 0 gives 0. For 16 to 59
     * fps the product fits in an int.
     */
    public final int computeBitrate(int fps) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        int rate;
        if (fps >= 60) {
            // total memory in MB
            long totalMb = memInfo.totalMem / 1024 / 1024;
            if (totalMb > 2000) {
                rate = 8388608;
            } else if (totalMb <= 1000 || totalMb > 2000) {
                rate = 3000000;
            } else {
                rate = 7000000;
            }
        } else if (fps > 15 || fps <= 0) {
            rate = (2 * fps * 4194304) / 60;
        } else {
            rate = 2100000;
        }

        return rate;
    }
}
