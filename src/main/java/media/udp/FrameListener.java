package media.udp;

/**
 * Marks the receiver of the control packets that UdpControlServer takes in.
 */
public interface FrameListener {
}
