package evlemex.session;

/**
 * Marks the host that a MirrorSession reports its connection and share events to.
 */
public interface ShareEventListener {
}
