package j1;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the frames that the virtual display renders into inputSurface onto the encoder's input
 * surface, at no more than frameRate frames a second. The thread waits on lock for new frames;
 * clearing running and notifying lock ends it, and released tells that its GL state is gone.
 */
public final class EglRenderer extends Thread implements SurfaceTexture.OnFrameAvailableListener {
    /**
     * uTexMatrix is the SurfaceTexture transform; it corrects crop and orientation of each frame.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * A SurfaceTexture fills an external OES texture, which only a samplerExternalOES can read.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /**
     * Each row is x, y, s, t, with a 16-byte stride. The four vertices form a strip covering the
     * whole viewport.
     */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    public Surface inputSurface;
    /**
     * The loop runs only while both flags are true. stopEgl clears keepRunning; outside code
     * clears running.
     */
    public volatile boolean keepRunning = true;
    public volatile boolean running = true;
    /**
     * This is set last in run's finally, after the program is deleted and the context unbound.
     */
    public volatile boolean released = false;
    public final Object lock = new Object();
    public int frameRate;
    /**
     * It is volatile because setFrameRate may be called from another thread while run reads it.
     */
    private volatile long frameIntervalNs;
    private final int width;
    private final int height;
    private SurfaceTexture surfaceTexture;
    /**
     * This flag is guarded by lock. onFrameAvailable sets it and the loop clears it.
     */
    private boolean frameAvailable = false;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int program;
    private int textureId;
    private final float[] texMatrix = new float[16];

    /**
     * EGL is built on the calling thread; run makes the context current on the render thread.
     */
    public EglRenderer(Surface encoderInput, int width, int height, int fps) throws Exception {
        this.width = width;
        this.height = height;
        setFrameRate(fps);
        setName("EglRenderer");
        this.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new Exception("eglGetDisplay failed");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(this.eglDisplay, version, 0, version, 1)) {
            throw new Exception("eglInitialize failed");
        }
        // EGL_RECORDABLE_ANDROID asks for a config whose output a video encoder surface can take.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // The call can succeed with no match, so count[0] is checked too.
        if (!EGL14.eglChooseConfig(this.eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] < 1) {
            stopEgl();
            throw new Exception("eglChooseConfig failed");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        this.eglContext = EGL14.eglCreateContext(this.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        this.eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, configs[0], encoderInput, surfaceAttribs, 0);
        if (this.eglContext == EGL14.EGL_NO_CONTEXT || this.eglSurface == EGL14.EGL_NO_SURFACE) {
            stopEgl();
            throw new Exception("EGL context or surface failed: " + EGL14.eglGetError());
        }
        // The texture is attached on the render thread, where the context is current.
        this.surfaceTexture = new SurfaceTexture(false);
        // Frames queued without a size of their own get width by height.
        this.surfaceTexture.setDefaultBufferSize(width, height);
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.inputSurface = new Surface(this.surfaceTexture);
    }

    public void setFrameRate(int fps) {
        this.frameRate = fps;
        // Zero or negative fps falls back to 15. At 30 fps the interval is 33,333,333 ns.
        this.frameIntervalNs = 1000000000L / (fps > 0 ? fps : 15);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // This may run on any thread, so it only sets the flag under lock and wakes the loop.
        synchronized (this.lock) {
            this.frameAvailable = true;
            this.lock.notify();
        }
    }

    @Override
    public void run() {
        try {
            // The context must be current on this thread before any GL call.
            EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
            setupGl();
            // With a start time of 0, the first frame is drawn at once.
            long nextFrameTime = 0L;
            while (this.keepRunning && this.running) {
                synchronized (this.lock) {
                    while (this.running && this.keepRunning && !this.frameAvailable) {
                        // The 500 ms timeout re-checks the flags, so a stop without notify ends
                        // the loop within half a second.
                        this.lock.wait(500L);
                    }
                    // Checked again after waking, so a stop request wins over a waiting frame.
                    if (!this.running || !this.keepRunning) {
                        break;
                    }
                    // Cleared inside the lock, so a frame that arrives during the draw sets it
                    // again and is not lost.
                    this.frameAvailable = false;
                }
                // This sleeps the rest of the interval: at 15 fps with 20 ms since the last swap,
                // about 46.7 ms.
                long wait = nextFrameTime - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                }
                // The newest frame is latched, so frames that came while waiting are skipped.
                this.surfaceTexture.updateTexImage();
                this.surfaceTexture.getTransformMatrix(this.texMatrix);
                drawFrame();
                // The encoder frame takes the producer's timestamp, in nanoseconds.
                EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, this.surfaceTexture.getTimestamp());
                EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface);
                // The interval counts from after the swap, so the output never exceeds frameRate.
                nextFrameTime = System.nanoTime() + this.frameIntervalNs;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Detaching deletes the texture. It throws when setupGl failed before attaching.
                this.surfaceTexture.detachFromGLContext();
            } catch (Exception e) {
                // not attached
            }
            if (this.program != 0) {
                GLES20.glDeleteProgram(this.program);
                this.program = 0;
            }
            // Unbinding the context here leaves stopEgl free to destroy it from another thread.
            EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            this.released = true;
        }
    }

    private void setupGl() throws Exception {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.textureId = textures[0];
        // External OES textures allow only linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The SurfaceTexture was made detached, so it is attached here, on the thread whose
        // context owns the texture.
        this.surfaceTexture.attachToGLContext(this.textureId);
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        this.program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, vertex);
        GLES20.glAttachShader(this.program, fragment);
        GLES20.glLinkProgram(this.program);
        // The shaders are only marked for deletion and are freed with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(this.program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            // The program id is already set, so run's finally still deletes it.
            throw new Exception("link failed: " + GLES20.glGetProgramInfoLog(this.program));
        }
    }

    private static int compileShader(int type, String source) throws Exception {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            // The log is read before the shader is deleted.
            String info = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new Exception("compile failed: " + info);
        }
        return shader;
    }

    private void drawFrame() {
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);
        // GL needs a direct buffer in native order to read the floats.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        int position = GLES20.glGetAttribLocation(this.program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(this.program, "aTexCoord");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(this.program, "uTexMatrix"), 1, false, this.texMatrix, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        // Starting at float 2 makes the same buffer yield s, t for the texture coordinate
        // attribute.
        quad.position(2);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Frees the EGL objects, the texture and the input surface. Safe to call more than once, and
     * before the thread has started.
     */
    public synchronized void stopEgl() {
        // This stops the loop without notifying lock; run sees it within one 500 ms wait.
        this.keepRunning = false;
        if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
            if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
            }
            if (this.eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
            }
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(this.eglDisplay);
        }
        // Resetting the handles makes a second call skip the destroy calls.
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        if (this.inputSurface != null) {
            this.inputSurface.release();
            this.inputSurface = null;
        }
        if (this.surfaceTexture != null) {
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }
    }
}
