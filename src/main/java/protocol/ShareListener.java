package protocol;

import evlemex.session.StatusListener;

/**
 * The session's callbacks to the screens: the log and status callbacks plus onShareException.
 */
public interface ShareListener extends StatusListener, app.share2.ShareListener {
}
