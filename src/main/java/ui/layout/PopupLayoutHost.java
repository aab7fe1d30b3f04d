/*
 * Holds a PopupWindow in a LayoutDelegate that is also declared as a menu-builder callback and a
 * layout-inflater factory.
 */
package ui.layout;

import android.view.LayoutInflater;
import android.widget.PopupWindow;

import androidx.appcompat.view.menu.MenuBuilder;

public final class PopupLayoutHost extends LayoutDelegate implements MenuBuilder.Callback, LayoutInflater.Factory2 {
	public PopupWindow popupWindow;
	public final PanelCallback getPanel(int id) {
		throw null;
	}

	public final static class PanelCallback {
		
	}
}
