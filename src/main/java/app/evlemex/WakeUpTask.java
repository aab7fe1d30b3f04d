package app.evlemex;

import android.util.Log;

import androidx.activity.ShareLog;
import com.core.appliction.MyApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import media.udp.ControlClient;
import media.udp.SocketHolder;

/**
 * Sends one UDP wake-up packet to the device, waits 500 ms, then closes the socket.
 */
public final class WakeUpTask implements Runnable {
    public final ServerInfo device;

    public WakeUpTask(ServerInfo serverInfo) {
        this.device = serverInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SocketHolder holder = new ControlClient(this.device.ipAddress);
        // Local IP address, written into the packet at offset 20.
        int intValue = ShareLog.ipToInt(ShareLog.getWifiIp(MyApplication.appContext));
        Log.d("EvleMex2", "wake up wmb ,ip:" + intValue + " " + ShareLog.intToIp(intValue));
        synchronized (holder) {
            // 28-byte wake-up packet; the local address goes at offset 20
            byte[] bArr = new byte[28];
            ShareLog.writeInt(bArr, 0, 5721428);
            ShareLog.writeInt(bArr, 4, 0);
            ShareLog.writeInt(bArr, 8, 1024);
            ShareLog.writeInt(bArr, 12, 18);
            bArr[16] = 0;
            bArr[17] = 0;
            bArr[18] = 0;
            bArr[19] = 0;
            bArr[20] = 0;
            bArr[21] = 0;
            bArr[22] = 0;
            bArr[23] = 0;
            ShareLog.writeInt(bArr, 20, intValue);
            ShareLog.writeInt(bArr, 24, 0);
            DatagramPacket datagramPacket = new DatagramPacket(bArr, 0, 28);
            try {
                holder.socket.send(datagramPacket);
            } catch (Exception e) {
                Log.d("EvleMex2", e.getMessage());
            }
        }
        try {
            // Gives the packet time to leave before the socket is closed.
            Thread.sleep(500L);
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        }
        DatagramSocket socket = holder.socket;
        if (socket != null) {
            socket.close();
        }
    }
}
