package evlemex.session;

/**
 * Callbacks reporting log messages with a level, and status codes.
 */
public interface StatusListener {
	void logInfo(String message, int level);
	void logWarning(String message, int level);
	void logError(String message, int level);
	void onStatus(int code, boolean info);
}
