/*
 * Base type holding the one DatagramSocket that its UDP subclasses replace and use.
 */
package media.udp;

import java.net.DatagramSocket;

public abstract class SocketHolder {

    public DatagramSocket socket;
}
