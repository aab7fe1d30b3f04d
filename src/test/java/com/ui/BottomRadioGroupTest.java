package com.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.ctm.share.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bottom menu sits below its place while hidden and comes back when shown again. */
@RunWith(RobolectricTestRunner.class)
public class BottomRadioGroupTest {
    @Test
    public void aMenuShownAgainAfterHidingIsBackInPlace() {
        Context context = RuntimeEnvironment.getApplication();
        BottomRadioGroup menu = new BottomRadioGroup(context, null);
        for (int id : new int[] {R.id.delete_dev, R.id.search_share_screen_bt, R.id.dev_detail}) {
            RadioButton button = new RadioButton(context);
            button.setId(id);
            menu.addView(button);
        }
        layOut(menu);
        // While hidden, the menu is shifted down by its full 60 px height.
        assertEquals(60f, menu.getTranslationY(), 0f);
        menu.setShowMenu(true);
        layOut(menu);
        assertEquals(0f, menu.getTranslationY(), 0f);
    }

    private static void layOut(View view) {
        // Without a new layout request, measure with the same specs would reuse the previous
        // result and skip the group's own measuring.
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        // The same 300 x 60 size as the measure specs.
        view.layout(0, 0, 300, 60);
    }
}
