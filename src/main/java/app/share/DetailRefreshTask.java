/*
 * Runnable that makes the presenter's info list adapter redraw every row; presenter.adapter is
 * read at run time.
 */
package app.share;

public final class DetailRefreshTask implements Runnable {
    public final DetailSharePresenter presenter;

    @Override
    public final void run() {
        presenter.adapter.notifyDataSetChanged();
    }

    public DetailRefreshTask(DetailSharePresenter presenter) {
        this.presenter = presenter;
    }
}
