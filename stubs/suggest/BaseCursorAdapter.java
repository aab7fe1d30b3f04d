// Stand-in for CursorAdapter (in the app's package suggest): only the members the app uses.
package suggest;

import android.database.Cursor;
import android.widget.BaseAdapter;

/** An adapter over the rows of a cursor. */
public abstract class BaseCursorAdapter extends BaseAdapter {
    public Cursor mCursor;

    /** Shows the new cursor and closes the old one. */
    public void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        mCursor = cursor;
        if (old != null) {
            old.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Gives the position, unlike CursorAdapter, which gives the row's _id column.
        return position;
    }
}
