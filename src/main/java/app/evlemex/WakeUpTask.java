/*
 * A Runnable that connectDevice starts on its own thread before the password prompt. It sends one
 * 28-byte UDP datagram to the device through a ControlClient, carrying this phone's Wi-Fi address.
 * It then waits 500 ms and closes the socket. Send failures are only logged.
 */
package app.evlemex;

import android.util.Log;

import androidx.activity.ShareLog;
import com.core.appliction.MyApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import media.udp.ControlClient;
import media.udp.SocketHolder;

public final class WakeUpTask implements Runnable {
    public final ServerInfo device;

    public WakeUpTask(ServerInfo serverInfo) {
        this.device = serverInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The client is built from the target device's address; its socket carries the datagram.
        SocketHolder holder = new ControlClient(this.device.ipAddress);
        // The phone's own Wi-Fi address, as an int, is what gets written into the packet.
        int localIp = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
        Log.d("EvleMex2", "wake up wmb ,ip:" + localIp + " " + ShareLog.intToIp(localIp));
        synchronized (holder) {
            // 28-byte wake-up packet; the local address goes at offset 20
            byte[] packet = new byte[28];
            ShareLog.writeInt(packet, 0, 5721428);
            ShareLog.writeInt(packet, 4, 0);
            ShareLog.writeInt(packet, 8, 1024);
            ShareLog.writeInt(packet, 12, 18);
            // A new array already starts at zero, so these writes keep bytes 16 to 19 zero; bytes
            // 20 to 23 are then overwritten.
            packet[16] = 0;
            packet[17] = 0;
            packet[18] = 0;
            packet[19] = 0;
            packet[20] = 0;
            packet[21] = 0;
            packet[22] = 0;
            packet[23] = 0;
            ShareLog.writeInt(packet, 20, localIp);
            ShareLog.writeInt(packet, 24, 0);
            // The packet names no address, so the send relies on the holder's socket already being
            // aimed at the device; any failure is only logged.
            DatagramPacket datagram = new DatagramPacket(packet, 0, 28);
            try {
                holder.socket.send(datagram);
            } catch (Exception e) {
                Log.d("EvleMex2", e.getMessage());
            }
        }
        try {
            // If the wait is interrupted, the trace is printed and the socket is still closed
            // below.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DatagramSocket socket = holder.socket;
        if (socket != null) {
            socket.close();
        }
    }
}
