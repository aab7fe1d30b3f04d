package ui.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.activity.ShareLog;

/**
 * Holds a layout-params type that carries a gravity on top of the usual margins.
 */
public abstract class LayoutParamsHolder {

	
	public static class GravityLayoutParams extends ViewGroup.MarginLayoutParams {
		public int gravity = 0;
		
		public GravityLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		/**
		 * Creates wrap-content layout parameters, vertically centered at the start.
		 */

		public GravityLayoutParams() {
			super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			gravity = Gravity.CENTER_VERTICAL | Gravity.START;
		}

		/**
		 * Copy constructor. Clones the source gravity layout parameters.
		 * 
		 * @param source
		 *            The layout params to copy from.
		 */
		public GravityLayoutParams(GravityLayoutParams source) {
			// The superclass copy takes over the width, height and margins, so only gravity is
			// copied here.
			super(source);

			this.gravity = source.gravity;
		}

		/**
		 * Reads the gravity from the layout attributes.
		 */
		public GravityLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			// Index 0 of the styled array is read as the gravity and falls back to NO_GRAVITY when
			// the attribute is absent. The array is recycled right after use.
			TypedArray a = c.obtainStyledAttributes(attrs, ShareLog.LAYOUT_GRAVITY_ATTRS);
			gravity = a.getInt(0, Gravity.NO_GRAVITY);
			a.recycle();
		}
	}
}
