package androidx.activity;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * The app's static helpers: debug log, message posting, IP text and little-endian packet fields.
 * IP ints are in WifiInfo.getIpAddress() order, the first octet in the low byte.
 */
public final class j_2 {
    public static int[] c = { android.R.attr.maxLines };
    public static int[] e = { android.R.attr.layout_gravity };

    public static void m(String msg) {
        Log.d("EvleMex2", msg);
    }

    /**
     * Sends text to the handler as Message{what, obj = text}; a null handler drops it.
     */
    public static void J(String text, Handler handler, int what) {
        if (handler == null) {
            return;
        }
        Message message = handler.obtainMessage(what, text);
        handler.sendMessage(message);
    }

    public static String u(int ip) {
        return (ip & 255) + "." + (ip >> 8 & 255) + "." + (ip >> 16 & 255) + "." + (ip >>> 24);
    }

    public static int G(String text) {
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
    public static String r(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getIpAddress() == 0) {
            return null;
        }
        return u(info.getIpAddress());
    }

    /**
     * The Wi-Fi broadcast address from the DHCP info: (ip & mask) | ~mask.
     */
    public static String n(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        return u((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
    }

    public static int q(byte[] buf, int off) {
        return (buf[off] & 255) | (buf[off + 1] & 255) << 8 | (buf[off + 2] & 255) << 16 | (buf[off + 3] & 255) << 24;
    }

    public static short s(byte[] buf, int off) {
        return (short) ((buf[off] & 255) | (buf[off + 1] & 255) << 8);
    }

    public static void D(byte[] buf, int off, int value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
        buf[off + 2] = (byte) (value >> 16);
        buf[off + 3] = (byte) (value >> 24);
    }

    public static void E(byte[] buf, int off, short value) {
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
    }
}
