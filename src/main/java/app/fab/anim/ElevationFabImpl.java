package app.fab.anim;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButtonImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Button impl that shows depth with view elevation and translationZ, driven by a
 * StateListAnimator, or set by hand on API 21.
 */
public final class ElevationFabImpl extends FloatingActionButtonImpl {
    public ElevationFabImpl(FloatingActionButton view, FloatingActionButton.ShadowDelegateImpl shadowViewDelegate) {
        super(view, shadowViewDelegate);
    }

    @Override
    public final void getPadding(Rect rect) {
        // When compat padding is set on the delegate's button, the base padding rule applies.
        boolean compatPaddingEnabled = shadowViewDelegate.button.compatPadding;
        if (compatPaddingEnabled) {
            super.getPadding(rect);
        } else {
            // Only with ensureMinTouchTargetSize set and a negative size dimension does the padding become half its
            // magnitude, e.g. size -40 gives 20 on each side.
            int minPadding = (ensureMinTouchTargetSize && view.getSizeDimension() < 0) ? (0 - view.getSizeDimension()) / 2 : 0;
            rect.set(minPadding, minPadding, minPadding, minPadding);
        }
    }

    @Override
    public final void jumpDrawableToCurrentState() {

    }

    @Override
    public final void onScaleChanged() {

    }

    /**
     * True when compat padding is set, or ensureMinTouchTargetSize is set with a negative size
     * dimension, the same test getPadding uses.
     */
    public final boolean shouldAddPadding() {
        boolean compatPaddingEnabled = shadowViewDelegate.button.compatPadding;
        boolean belowMinTouchTarget = ensureMinTouchTargetSize && view.getSizeDimension() < 0;
        return compatPaddingEnabled || belowMinTouchTarget;
    }

    @Override
    public final void onCompatShadowChanged() {
        updatePadding();
    }

    @Override
    public final void updateFromViewRotation() {
    }

    @Override
    public final void onDrawableStateChanged(int[] states) {
        // API 21 applies elevation and translation by hand instead of a StateListAnimator.
        if (Build.VERSION.SDK_INT == 21) {
            if (view.isEnabled()) {
                // Elevation is set on every state change on API 21, since nothing else restores it
                // after the disabled branch zeroes it.
                view.setElevation(elevation);
                // Pressed is checked before focus and hover, so the pressed lift wins when both
                // hold.
                if (view.isPressed()) {
                    view.setTranslationZ(pressedTranslationZ);
                } else if (view.isFocused() || view.isHovered()) {
                    view.setTranslationZ(hoveredFocusedTranslationZ);
                } else {
                    view.setTranslationZ(0.0f);
                }
            } else {
                view.setElevation(0.0f);
                view.setTranslationZ(0.0f);
            }
        }
    }

    @Override
    public final void onElevationsChanged(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        if (Build.VERSION.SDK_INT == 21) {
            // On API 21 a redraw of the state makes onDrawableStateChanged run again with the new values.
            view.refreshDrawableState();
        } else {
            StateListAnimator stateListAnimator = new StateListAnimator();
            // Each addState pairs a state set from FloatingActionButtonImpl with an animator; which one
            // plays for a given state depends on the order they are added.
            stateListAnimator.addState(FloatingActionButtonImpl.PRESSED_ENABLED_STATE_SET, createElevationAnimator(elevation, pressedTranslationZ));
            stateListAnimator.addState(FloatingActionButtonImpl.HOVERED_FOCUSED_ENABLED_STATE_SET, createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(FloatingActionButtonImpl.FOCUSED_ENABLED_STATE_SET, createElevationAnimator(elevation, hoveredFocusedTranslationZ));
            stateListAnimator.addState(FloatingActionButtonImpl.HOVERED_ENABLED_STATE_SET, createElevationAnimator(elevation, hoveredFocusedTranslationZ));

            AnimatorSet set = new AnimatorSet();
            List<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(view, "elevation", elevation).setDuration(0));
            // On API 22 to 24 the set first animates translationZ to its current value for 100 ms,
            // a hold before it drops to 0.
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
                animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, view.getTranslationZ()).setDuration(100));
            }
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0.0f).setDuration(100));
            set.playSequentially(animators.toArray(new Animator[0]));
            set.setInterpolator(FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR);
            stateListAnimator.addState(FloatingActionButtonImpl.ENABLED_STATE_SET, set);
            // Added last, so it applies only when none of the earlier states match.
            stateListAnimator.addState(FloatingActionButtonImpl.EMPTY_STATE_SET, createElevationAnimator(0.0f, 0.0f));
            view.setStateListAnimator(stateListAnimator);
        }

        if (shouldAddPadding()) {
            updatePadding();
        }
    }

    @Override
    public final float getElevation() {
        return view.getElevation();
    }

    /**
     * Sets elevation at once and animates translationZ to the given value over 100 ms, both with
     * the FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR interpolator.
     */
    public final AnimatorSet createElevationAnimator(float fromAmount, float pressedTranslationZ) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(view, "elevation", fromAmount).setDuration(0)).with(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, pressedTranslationZ).setDuration(100));
        set.setInterpolator(FloatingActionButtonImpl.ELEVATION_ANIM_INTERPOLATOR);
        return set;
    }
}
