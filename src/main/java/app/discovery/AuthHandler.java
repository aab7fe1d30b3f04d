/*
 * Waits for an authentication reply over UDP and reports it through a Handler. An AuthReceiver
 * thread blocks on receiveSocket and decodes each datagram in place with PacketCipher. It parses
 * the datagram into an AuthResponsePacket and, on code 515, posts success or failure and then
 * CMD_CANCEL. handleMessage runs those commands on the looper passed to the constructor: it
 * notifies the AuthListener, closes the socket and joins the receiver. The receiver thread reads
 * the running flag, the socket and the thread fields, and the handler thread changes them. The
 * receiver loops only while running is true.
 */
package app.discovery;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.activity.ShareLog;

import com.core.appliction.MyApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import protocol.PacketCipher;
import auth.AuthListener;

public final class AuthHandler implements Handler.Callback
{
    private static final int CMD_CANCEL = 36;
    public static final int CMD_STOP = 33;
    public static final int CMD_FAILURE = 35;
    public static final int CMD_SUCCESS = 34;
    /**
     * Milliseconds to wait for the receiver thread to end after its socket is closed.
     */
    private static final int TIMEOUT = 1000;

    public Handler handler;
    public DatagramSocket receiveSocket;
    public AuthReceiver receiveThread;
    public boolean running = false;
    public int pendingCode;
    public int serverAddress;

    public byte[] buffer = new byte[1024];
    public AuthListener listener;

    public final class AuthReceiver
        extends Thread
    {
        @Override
        public final void run()
        {
            setName("AuthReceiver");
            byte[] buf = new byte[2048];
            DatagramPacket datagram = null;
            try {
                // Each receive overwrites this address with the sender's address and sets the
                // received length.
                datagram = new DatagramPacket(buf, 0, 2048, new InetSocketAddress(receiveSocket.getLocalPort()));
            } catch (Exception e) {
                e.printStackTrace();
                ShareLog.log("udp exception:" + e.toString());
            }

            int localIP = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
            // The IP passed here is overwritten by every parse, because BasePacket.parse reads
            // hostIp from the header.
            AuthResponsePacket response = new AuthResponsePacket(localIP);
            // Receive until an auth response (code 515) arrives
            while (running) {
                try {
                    receiveSocket.receive(datagram);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                ShareLog.ipToInt(datagram.getAddress().getHostAddress());
                // Only the received length is decoded; bytes past it are left as an earlier
                // datagram wrote them.
                PacketCipher.transform(buf, 0, datagram.getLength());
                response.parse(buf);
                ShareLog.log("get auth response = " + response.toString());
                if (response.code == 515) {
                    // Dropping any queued CMD_STOP keeps the listener from getting a stop after
                    // the real result. The result is posted before CMD_CANCEL, so the looper
                    // notifies the listener before it closes the socket.
                    handler.removeMessages(CMD_STOP);

                    if (response.success) {
                        handler.sendEmptyMessage(CMD_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(CMD_FAILURE);
                    }

                      handler.sendEmptyMessage(CMD_CANCEL);
                      break;
                }
            }
        }
    }

    public AuthHandler(HandlerThread thread) {
        this.handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        switch (msg.what) {
            case CMD_STOP:
                // cleanup tears down only while running is true; the stop is reported either way,
                // and running is cleared here as well.
                cleanup();
                notifyListener(CMD_STOP);
                this.running = false;
                break;

            case CMD_FAILURE:
            case CMD_SUCCESS:
                // Clearing running ends the receiver loop at its next check; socket teardown is
                // left to the CMD_CANCEL that the receiver posts next.
                this.running = false;
                notifyListener(msg.what);
                break;

            case CMD_CANCEL:
                if (this.receiveSocket != null) {
                    // Closing the socket makes a blocked receive throw, which ends the receiver
                    // loop, so the join below can finish within TIMEOUT.
                    this.receiveSocket.close();
                    this.receiveSocket = null;
                }

                if (this.receiveThread != null) {
                    try {
                        this.receiveThread.join(TIMEOUT);
                    } catch (Exception ignored) {}

                    this.receiveThread = null;
                }

                this.running = false;
                break;
        }

        // Returning false lets the Handler's own handleMessage run as well, per the
        // Handler.Callback contract.
        return false;
    }

    public final synchronized void notifyListener(int result) {
        // The field is read once so the null check and the call use the same reference.
        AuthListener listener = this.listener;
        if (listener != null) {
            listener.onAuthResult(result);
        }
    }

    public final void cleanup() {
        if (running) {
            // All four commands are removed so that none of them reaches handleMessage after
            // teardown.
            handler.removeMessages(CMD_STOP);
            handler.removeMessages(CMD_FAILURE);
            handler.removeMessages(CMD_SUCCESS);
            handler.removeMessages(CMD_CANCEL);

            if (receiveSocket != null) {
                receiveSocket.close();
                receiveSocket = null;
            }

            if (receiveThread != null) {
                try {
                    receiveThread.join(TIMEOUT);
                } catch (Exception ignored) {}
                receiveThread = null;
            }
            running = false;
        }
    }
}
