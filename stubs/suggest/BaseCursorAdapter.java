// Stand-in for CursorAdapter (in the app's package suggest): only the members the app uses.
package suggest;

import android.database.Cursor;
import android.widget.BaseAdapter;

/** An adapter over the rows of a cursor. */
public abstract class BaseCursorAdapter extends BaseAdapter {
    public Cursor d;

    /** Shows the new cursor and closes the old one. */
    public void b(Cursor cursor) {
        if (cursor == d) {
            return;
        }
        Cursor old = d;
        d = cursor;
        if (old != null) {
            old.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return d != null ? d.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (d != null && d.moveToPosition(position)) {
            return d;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
