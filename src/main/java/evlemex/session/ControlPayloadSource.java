/*
 * Marker interface that adds nothing to ShareListener and declares no members of its own.
 */
package evlemex.session;

import app.share2.ShareListener;

public interface ControlPayloadSource extends ShareListener {
}
