package protocol;

import evlemex.session.StatusListener;

/**
 * The session's callbacks to the screens: what the box tells about itself, its status, and onShareException.
 */
public interface ShareListener extends StatusListener, app.share2.ShareListener {
}
