package suggest;

import android.database.Cursor;
import android.util.Log;
import android.widget.Filter;

import androidx.appcompat.widget.q0_2;

public final class SuggestionsFilter extends Filter {
    public AdapterRef owner;

    public interface AdapterRef {
    }

    public SuggestionsFilter(AdapterRef owner) {
        this.owner = owner;
    }

    @Override // android.widget.Filter
    public final CharSequence convertResultToString(Object obj) {
        return ((q0_2) this.owner).c((Cursor) obj);
    }

    /**
     * Runs on the Filter's worker thread. A null query is treated as the empty string.
     */
    @Override // android.widget.Filter
    public final Filter.FilterResults performFiltering(CharSequence charSequence) {
        String str;
        q0_2 adapter = (q0_2) this.owner;
        Cursor cursor = null;
        if (charSequence == null) {
            str = "";
        } else {
            adapter.getClass();
            str = charSequence.toString();
        }
        // Only query while the suggestions view is actually shown.
        if (adapter.l.getVisibility() == 0 && adapter.l.getWindowVisibility() == 0) {
            try {
                Cursor result = adapter.g(adapter.m, str);
                if (result != null) {
                    // Calling getCount here lets a lazily filled cursor do its work on the worker
                    // thread instead of the UI thread.
                    result.getCount();
                    cursor = result;
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
            }
        }
        Filter.FilterResults filterResults = new Filter.FilterResults();
        if (cursor != null) {
            filterResults.count = cursor.getCount();
            filterResults.values = cursor;
        } else {
            filterResults.count = 0;
            filterResults.values = null;
        }
        return filterResults;
    }

    @Override // android.widget.Filter
    public final void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
        AdapterRef owner = this.owner;
        Cursor cursor = ((BaseCursorAdapter) owner).d;
        Object obj = filterResults.values;
        if (obj != null && obj != cursor) {
            ((q0_2) owner).b((Cursor) obj);
        }
    }
}
