package evlemex.session;

/**
 * Callbacks reporting what the box tells about itself (version, type, host name) and its
 * full-share status, each with the box's ip.
 */
public interface StatusListener {
	void onVersion(String version, int ip);
	void onWmbType(String wmbType, int ip);
	void onHostName(String name, int ip);
	void onStatus(int ip, boolean fullShare);
}
