/*
 * Passes the tapped row's position and the activity to the list presenter's connectDevice; the row
 * view and id are not used.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.zalmetia.evlemex2.SearchActivity;

/** 设备列表单击 */
public final class SearchItemClickListener implements AdapterView.OnItemClickListener {
    public final SearchActivity activity;

    public SearchItemClickListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        activity.listPresenter.connectDevice(position, activity);
    }
}
