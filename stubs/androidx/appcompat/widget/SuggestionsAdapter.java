// Stand-in for appcompat SuggestionsAdapter: only the members the app's suggestion filter uses.
package androidx.appcompat.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import suggest.BaseCursorAdapter;
import suggest.SuggestionsFilter;

/** Lists the search suggestions that a searchable's content provider gives for a query. */
public class SuggestionsAdapter extends BaseCursorAdapter implements SuggestionsFilter.CursorFilterClient {
    private final Context context;
    /** The search view the suggestions belong to. */
    public View mSearchView;
    public SearchableInfo mSearchable;

    public SuggestionsAdapter(Context context, View searchView, SearchableInfo searchable) {
        this.context = context;
        this.mSearchView = searchView;
        this.mSearchable = searchable;
    }

    /** The text a suggestion row puts into the query: its query column, else its first text. */
    public CharSequence convertToString(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
        // Always falls back to text 1 in this stub; appcompat does so only when the searchable
        // rewrites queries from text.
        if (column < 0) {
            column = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
        }
        return column >= 0 ? cursor.getString(column) : null;
    }

    /** Asks the searchable's suggestion provider for the rows matching query. */
    public Cursor getSearchManagerSuggestions(SearchableInfo searchable, String query) {
        if (searchable == null || searchable.getSuggestAuthority() == null) {
            return null;
        }
        Uri.Builder uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(searchable.getSuggestAuthority());
        if (searchable.getSuggestPath() != null) {
            uri.appendEncodedPath(searchable.getSuggestPath());
        }
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        String selection = searchable.getSuggestSelection();
        String[] selectionArgs = null;
        if (selection != null) {
            selectionArgs = new String[] {query};
        } else {
            uri.appendPath(query);
        }
        return context.getContentResolver().query(uri.build(), null, selection, selectionArgs, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A bare TextView, not appcompat's suggestion row.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(getItem(position) != null ? convertToString(mCursor) : null);
        return view;
    }
}
