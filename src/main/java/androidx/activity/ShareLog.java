package androidx.activity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The app's static helpers: debug log, message posting, IP text, little-endian packet fields and H.264 NAL checks.
 * IP ints are in WifiInfo.getIpAddress() order, the first octet in the low byte.
 */
public final class ShareLog {
    public static final int[] MAX_LINES_ATTRS = { android.R.attr.maxLines };
    public static final int[] LAYOUT_GRAVITY_ATTRS = { android.R.attr.layout_gravity };

    public static void log(String msg) {
        Log.d("EvleMex2", msg);
    }

    /**
     * Sends text to the handler as Message{what, obj = text}; a null handler drops it.
     */
    public static void postMessage(String text, Handler handler, int what) {
        // Posting from a screen that has no handler is a silent no-op.
        if (handler == null) {
            return;
        }
        // obtainMessage takes a Message from the global pool instead of allocating one.
        Message message = handler.obtainMessage(what, text);
        handler.sendMessage(message);
    }

    public static String intToIp(int ip) {
        return (ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24);
    }

    public static int ipToInt(String text) {
        if (text == null) {
            return 0;
        }
        String[] parts = text.trim().split("\\.");
        int ip = 0;
        for (int i = 0; i < 4 && i < parts.length; i++) {
            ip |= (Integer.parseInt(parts[i]) & 255) << (8 * i);
        }
        return ip;
    }

    /**
     * The phone's Wi-Fi IPv4 address as text, or null when there is none.
     */
    public static String getWifiIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        // An address of 0 means Wi-Fi has no IPv4 address, so it is treated like no connection.
        if (info == null || info.getIpAddress() == 0) {
            return null;
        }
        return intToIp(info.getIpAddress());
    }

    /**
     * The Wi-Fi broadcast address from the DHCP info: (ip & mask) | ~mask.
     */
    public static String getBroadcastAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return intToIp((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
    }

    public static int readInt(byte[] buf, int off) {
        // The value is little-endian: bytes 01 00 00 00 read as 1.
        return (buf[off] & 255) | (buf[off + 1] & 255) << 8 | (buf[off + 2] & 255) << 16 | (buf[off + 3] & 255) << 24;
    }

    public static short readShort(byte[] buf, int off) {
        // The cast keeps 16 bits, so values above 0x7FFF come back negative.
        return (short) ((buf[off] & 255) | (buf[off + 1] & 255) << 8);
    }

    public static void writeInt(byte[] buf, int off, int value) {
        // The low byte is written first, the order readInt and readShort expect.
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
        buf[off + 2] = (byte) (value >> 16);
        buf[off + 3] = (byte) (value >> 24);
    }

    public static void writeShort(byte[] buf, int off, short value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
    }


    public static boolean isSps(byte[] data) {
        return nalType(data) == 7;
    }

    public static boolean isPps(byte[] data) {
        return nalType(data) == 8;
    }

    public static boolean isIdrFrame(byte[] data) {
        return nalType(data) == 5;
    }

    private static int nalType(byte[] data) {
        // The NAL header is read at offset 56. Data that does not reach it yields -1, which
        // matches none of 5, 7 or 8.
        if (data == null || data.length <= 56) {
            return -1;
        }
        // The low 5 bits are the H.264 nal_unit_type: 7 is SPS, 8 is PPS, 5 is an IDR slice.
        return data[56] & 0x1f;
    }
}
