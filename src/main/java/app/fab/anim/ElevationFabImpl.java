package app.fab.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Button impl that shows depth with view elevation and translationZ, driven by a
 * StateListAnimator, or set by hand on API 21.
 */
public final class ElevationFabImpl extends d_2 {
    public ElevationFabImpl(FloatingActionButton view, FloatingActionButton.b_2 shadowViewDelegate) {
        super(view, shadowViewDelegate);
    }

    @Override
    public final void f(Rect rect) {
        // When k is set on the delegate's outer button, the base padding rule applies.
        boolean extendedEnabled = ((FloatingActionButton.b_2) r).this$0.k;
        if (extendedEnabled) {
            super.f(rect);
        } else {
            // Only with b set and a negative size dimension does the padding become half its
            // magnitude, e.g. size -40 gives 20 on each side.
            int minPadding = (b && q.getSizeDimension() < 0) ? (0 - q.getSizeDimension()) / 2 : 0;
            rect.set(minPadding, minPadding, minPadding, minPadding);
        }
    }

    @Override
    public final void g() {

    }

    @Override
    public final void l() {

    }

    /**
     * True when k is set, or b is set with a negative size dimension, the same test f uses.
     */
    public final boolean shouldAddPadding() {
        boolean extendedEnabled = ((FloatingActionButton.b_2) r).this$0.k;
        boolean compatPadding = b;
        boolean height = compatPadding && q.getSizeDimension() < 0;
        return extendedEnabled || height;
    }

    @Override
    public final void h() {
        n();
    }

    @Override
    public final void m() {
    }

    @Override
    public final void i(int[] states) {
        // API 21 applies elevation and translation by hand instead of a StateListAnimator.
        if (Build.VERSION.SDK_INT == 21) {
            if (q.isEnabled()) {
                // Elevation is set on every state change on API 21, since nothing else restores it
                // after the disabled branch zeroes it.
                q.setElevation(d);
                // Pressed is checked before focus and hover, so the pressed lift wins when both
                // hold.
                if (q.isPressed()) {
                    q.setTranslationZ(f);
                } else if (q.isFocused() || q.isHovered()) {
                    q.setTranslationZ(e);
                } else {
                    q.setTranslationZ(0.0f);
                }
            } else {
                q.setElevation(0.0f);
                q.setTranslationZ(0.0f);
            }
        }
    }

    @Override
    public final void j(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        if (Build.VERSION.SDK_INT == 21) {
            // On API 21 a redraw of the state makes i run again with the new values.
            q.refreshDrawableState();
        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();
            // Each addState pairs a state set from d_2 with an animator; which one plays for a
            // given state depends on the order they are added.
            stateListAnimator.addState(d_2.y_3, createElevationAnimator(elevation, pressedTranslationZ));
            stateListAnimator.addState(d_2.z, createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(d_2.A, createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(d_2.B, createElevationAnimator(elevation, hoveredFocusedTranslationZ));

            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(q, "elevation", elevation).setDuration(0));
            // On API 22 to 24 the set first animates translationZ to its current value for 100 ms,
            // a hold before it drops to 0.
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
                animators.add(ObjectAnimator.ofFloat(q, View.TRANSLATION_Z, q.getTranslationZ()).setDuration(100));
            }
            animators.add(ObjectAnimator.ofFloat(q, View.TRANSLATION_Z, 0.0f).setDuration(100));
            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(d_2.x);
            stateListAnimator.addState(d_2.C, set);
            // Added last, so it applies only when none of the earlier states match.
            stateListAnimator.addState(d_2.D, createElevationAnimator(0.0f, 0.0f));
            q.setStateListAnimator(stateListAnimator);
        }

        if (shouldAddPadding()) {
            n();
        }
    }

    @Override
    public final float e() {
        return q.getElevation();
    }

    /**
     * Sets elevation at once and animates translationZ to the given value over 100 ms, both with
     * the d_2.x interpolator.
     */
    public final AnimatorSet createElevationAnimator(float fromAmount, float pressedTranslationZ) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(q, "elevation", fromAmount).setDuration(0)).with(ObjectAnimator.ofFloat(q, View.TRANSLATION_Z, pressedTranslationZ).setDuration(100));
        set.setInterpolator(d_2.x);
        return set;
    }
}
