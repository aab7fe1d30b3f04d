/*
 * Marker interface that adds nothing to ShareListener; ShareController implements it.
 */
package app.share2;

public interface ShareSession extends ShareListener {
}
