/*
 * Opens the search activity's right-hand drawer when clicked, and fails loudly if the layout has
 * no drawer with that gravity.
 */
package app.dialog;

import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.zalmetia.evlemex2.SearchActivity;

/** 打开抽屉菜单的监听器 */
public final class DrawerOpenListener implements View.OnClickListener {
    public final SearchActivity activity;

    public DrawerOpenListener(SearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        DrawerLayout drawerLayout = activity.drawerLayout;
        View drawerView = drawerLayout.findDrawerWithGravity(Gravity.RIGHT);
        // A layout without a right drawer surfaces as an IllegalArgumentException rather than as a
        // silently ignored click.
        if (drawerView == null) {
            throw new IllegalArgumentException("No drawer view found with gravity RIGHT");
        }
        drawerLayout.openDrawer(drawerView);
    }
}
