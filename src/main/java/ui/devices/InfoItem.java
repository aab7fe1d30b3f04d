/*
 * Observable data-binding model for one info row. type selects how the row renders, and the
 * constructors turn a null title or text into an empty string. The setters notify bound views
 * through numeric property IDs.
 */
package ui.devices;

import androidx.databinding.BaseObservable;

public final class InfoItem extends BaseObservable {
	public static final int TYPE_TEXT = 0x1;
	public static final int TYPE_ONLY_SWITCH = 0x3;
	public int status = 0;

	public void setIconResource(int iconResource) {
		iconRes = iconResource;
		notifyPropertyChanged(9);
	}

	public interface InfoItemListener {
	}

	public boolean enabled = true;
	public int type = 0;
	public String title = null;
	public String text = null;

	public int iconRes = -1;
	public InfoItemListener listener = null;

	public InfoItem(int type, int status, String title, String text) {
		this(type, title, text);
		this.status = status;
	}

	public InfoItem(int type, String title, String text) {
		this.type = type;
		this.title = title;
		this.text = text;

		if (this.text == null) {
			this.text = "";
		}
		if (this.title == null) {
			this.title = "";
		}
	}

	/**
	 * Null becomes an empty string, as in the constructor, so bound views never receive null text.
	 */
	public void setDetailText(String text) {
		if (text != null) {
			this.text = text;
		} else {
			this.text = "";
		}
		notifyPropertyChanged(17);
	}

	@Override
	public String toString() {
		return "type:" + type + " status:" + status + " title:" + title + " text:" + text;
	}
}
