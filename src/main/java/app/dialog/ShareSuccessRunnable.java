/*
 * Runnable for a successful share. It shows a long success toast, sets the detail activity's
 * result to RESULT_OK and sends the user to the home screen.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.ctm.share.R;
import com.zalmetia.evlemex2.DetailActivity;

public final class ShareSuccessRunnable implements Runnable {
    public final DetailActivity activity;

    public ShareSuccessRunnable(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(
                activity,
                activity.getString(R.string.share_success),
                Toast.LENGTH_LONG
        ).show();
        Log.d("EvleMex2", "DetailActivity Share and finish");
        activity.setResult(Activity.RESULT_OK);
        // The detail activity is not finished here; the home intent only moves the user away, and
        // the activity's result has already been set.
        Intent home_intent = new Intent(Intent.ACTION_MAIN);
        home_intent.addCategory(Intent.CATEGORY_HOME);
        activity.startActivity(home_intent);
    }
}
