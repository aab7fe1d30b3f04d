/*
 * Registers a main-looper Handler callback that claims only messages with what 0: it casts obj to
 * Payload and, while holding the shared lock, null-checks it before reporting the message handled.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class MainHandler {

    public static MainHandler instance;

    public final Object lock;

    public static final class Payload {
    }

    public MainHandler() {
        this.lock = new Object();
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override // android.os.Handler.Callback
            public final boolean handleMessage(Message msg) {
                // Returning false lets the Handler's own handleMessage see other codes.
                if (msg.what != 0) {
                    return false;
                }
                Payload payload = (Payload) msg.obj;
                synchronized (MainHandler.this.lock) {
                    // a message without payload fails with a NullPointerException
                    payload.getClass();
                    return true;
                }
            }
        });
    }
}
