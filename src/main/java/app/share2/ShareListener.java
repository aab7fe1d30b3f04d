package app.share2;

/**
 * Told when screen sharing fails, for example when the media projection yields no display.
 */
public interface ShareListener {
    /**
     * It takes no arguments, so the listener learns that sharing failed but not why.
     */
    void onShareException();
}
