/*
 * Interpolates Float animation values through the platform FloatEvaluator and floors small results
 * to zero; the start and end values must be Floats, since both are cast before use.
 */
package app.fab.anim;

import android.animation.FloatEvaluator;
import android.animation.TypeEvaluator;

public final class ClampedFloatEvaluator implements TypeEvaluator {
    public FloatEvaluator evaluator = new FloatEvaluator();

    @Override
    public final Object evaluate(float position, Object startValue, Object endValue) {
        // Values below 0.1, negative ones included, snap to 0.
        float pre = evaluator.evaluate(position, (Float) startValue, (Float) endValue);
        if (pre < 0.1f) {
            return 0.0f;
        }
        return pre;
    }
}
