/*
 * Click listener that reports RESULT_CANCELED to whichever activity started the detail screen,
 * then closes it.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;

import com.zalmetia.evlemex2.DetailActivity;

/** 详情页取消按钮：设置取消结果并关闭 Activity */
public final class DetailCancelListener implements View.OnClickListener {
    public final DetailActivity activity;

    public DetailCancelListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The result is set before finish so that the caller receives it.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
