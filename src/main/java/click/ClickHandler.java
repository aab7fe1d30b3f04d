package click;

import android.view.View;

/**
 * Click listener of a binding: passes the click to the binding with the number of the view that
 * was clicked.
 */
public final class ClickHandler implements View.OnClickListener {
    public final ClickCallback callback;
    /**
     * This number is how the callback tells apart views that share it.
     */
    public final int sourceId;

    public ClickHandler(ClickCallback callback, int sourceId) {
        this.callback = callback;
        this.sourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        // Every click goes through one callback, told apart only by sourceId.
        callback.handleClick(sourceId);
    }

    /**
     * Runs the click action of the view numbered sourceId.
     */
    public interface ClickCallback {
        void handleClick(int sourceId);
    }
}
