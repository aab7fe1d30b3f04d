/*
 * Runs search suggestion queries for the adapter that owns it. performFiltering, called by the
 * Filter framework on a worker thread, turns the constraint into a query and fetches a cursor from
 * the adapter. publishResults, on the UI thread, swaps that cursor into the adapter. The owner is
 * stored as a bare interface but cast to both SuggestionsAdapter and BaseCursorAdapter, so it must
 * be both.
 */
package suggest;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

public final class SuggestionsFilter extends Filter {
    public CursorFilterClient owner;

    public interface CursorFilterClient {
    }

    public SuggestionsFilter(CursorFilterClient owner) {
        this.owner = owner;
    }

    @Override // android.widget.Filter
    public final CharSequence convertResultToString(Object resultValue) {
        return ((SuggestionsAdapter) this.owner).convertToString((Cursor) resultValue);
    }

    @Override // android.widget.Filter
    public final Filter.FilterResults performFiltering(CharSequence constraint) {
        String query;
        SuggestionsAdapter adapter = (SuggestionsAdapter) this.owner;
        Cursor cursor = null;
        if (constraint == null) {
            // A null constraint queries with an empty string rather than failing.
            query = "";
        } else {
            query = constraint.toString();
        }
        // Only query while the suggestions view is actually shown.
        if (adapter.mSearchView.getVisibility() == View.VISIBLE && adapter.mSearchView.getWindowVisibility() == View.VISIBLE) {
            try {
                Cursor result = adapter.getSearchManagerSuggestions(adapter.mSearchable, query);
                if (result != null) {
                    // Calling getCount here makes the cursor do its counting work on this
                    // filtering thread rather than later on the UI thread.
                    result.getCount();
                    cursor = result;
                }
            } catch (RuntimeException e) {
                // A failed query is logged and treated as no results.
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
            }
        }
        Filter.FilterResults filterResults = new Filter.FilterResults();
        // A missing cursor gives count 0 and null values, which publishResults then ignores.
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
    public final void publishResults(CharSequence constraint, Filter.FilterResults filterResults) {
        CursorFilterClient owner = this.owner;
        Cursor cursor = ((BaseCursorAdapter) owner).mCursor;
        Object values = filterResults.values;
        // Null results are skipped, so a hidden view or a failed query leaves the previous cursor
        // shown; the cursor already in use is skipped so it is never swapped for itself.
        if (values != null && values != cursor) {
            ((SuggestionsAdapter) owner).changeCursor((Cursor) values);
        }
    }
}
