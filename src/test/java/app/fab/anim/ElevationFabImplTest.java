package app.fab.anim;

import static org.junit.Assert.assertEquals;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The compat-shadow and elevation hooks hand the button its shadow padding. */
@RunWith(RobolectricTestRunner.class)
public class ElevationFabImplTest {
    @Test
    public void compatShadowAndElevationChangesUpdateThePadding() {
        FloatingActionButton button = new FloatingActionButton(RuntimeEnvironment.getApplication());
        ElevationFabImpl impl = new ElevationFabImpl(button, new FloatingActionButton.ShadowDelegateImpl(button));
        // Padding is set by hand before each hook, so the zero afterwards shows that the hook
        // itself rewrote it.
        button.setPadding(5, 5, 5, 5);
        impl.onCompatShadowChanged();
        assertEquals(0, button.getPaddingLeft());
        // With compat padding switched on, the elevation hook is still expected to leave zero
        // padding.
        button.compatPadding = true;
        button.setPadding(5, 5, 5, 5);
        impl.onElevationsChanged(2f, 4f, 6f);
        assertEquals(0, button.getPaddingTop());
    }
}
