/*
 * Opens a UDP socket connected to port 20005 on a host given as an int IP. connect closes any
 * earlier socket first and turns an unresolvable address into a SocketException. The constructor
 * only logs that failure, so socket may stay null.
 */
package media.udp;

import android.util.Log;

import androidx.activity.ShareLog;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class ControlClient extends SocketHolder {
    public ControlClient(int hostIP) {
        try {
            connect(hostIP);
        } catch (SocketException e) {
            Log.d("EvleMex2", e.getMessage());
        }
    }

    public final void connect(int hostIP) throws SocketException {
        DatagramSocket datagramSocket = this.socket;
        if (datagramSocket != null) {
            datagramSocket.close();
        }
        Log.d("EvleMex2", "ControlClient udp port:20005");
        this.socket = new DatagramSocket();
        Log.d("EvleMex2", "ControlClient udp ip:" + ShareLog.intToIp(hostIP) + " " + hostIP);
        try {
            // Connecting fixes the peer, so later sends need no address and only that peer's
            // datagrams are received.
            this.socket.connect(InetAddress.getByName(ShareLog.intToIp(hostIP)), 20005);
            Log.d("EvleMex2", "client initUdpSocket success!");
        } catch (UnknownHostException e) {
            throw new SocketException(e.getMessage());
        }
    }
}
