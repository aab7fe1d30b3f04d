package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler on the main looper that passes every message to the screen that owns it.
 */
public final class MessageHandler extends Handler {
    public final MessageCallback callback;

    public MessageHandler(MessageCallback callback) {
        // The main looper makes handleMessage run on the UI thread, whatever thread sends.
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every what value is passed on; telling messages apart is the callback's job.
        callback.handleMessage(msg);
    }

    /**
     * Receives the messages of a MessageHandler on the main thread.
     */
    public interface MessageCallback {
        void handleMessage(Message msg);
    }
}
