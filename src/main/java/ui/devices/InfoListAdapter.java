/*
 * Backs the device-info list. items starts with the name, version and IP rows, and the constructor
 * appends a masked password switch row and a status row, five rows in all. getView reuses each
 * row's data binding, masks the value or limits its width, then hands the item to the binding.
 * findItemByTitle lets callers locate a row to update.
 */
package ui.devices;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.share.ui.ShareItemBindingBase;

import com.core.appliction.MyApplication;
import com.ctm.share.R;

public final class InfoListAdapter extends BaseAdapter {

	public InfoItemList items = new InfoItemList();
	public float textWidth = 0.0f;
	public LayoutInflater inflater;
	public int itemHeight = 0;

	public InfoListAdapter(Context context, InfoItem.InfoItemListener listener) {
		inflater = LayoutInflater.from(context);
		// Status 0 keeps the value masked, since getView replaces the text with asterisks for any
		// status but 1.
		InfoItem password = new InfoItem(InfoItem.TYPE_ONLY_SWITCH, 0, MyApplication.appContext.getString(R.string.device_password), "null");
		password.iconRes = R.drawable.password_not_show;
		password.listener = listener;
		items.add(password);

		InfoItem status = new InfoItem(InfoItem.TYPE_TEXT, MyApplication.appContext.getString(R.string.device_status),
				MyApplication.appContext.getString(R.string.device_status_connected));
		items.add(status);

		// A sample row with a placeholder title and icon is measured once; its height becomes
		// itemHeight for every row that getView creates.
		View v = inflater.inflate(R.layout.info_item, null);

		TextView txtTitle = (TextView) v.findViewById(R.id.info_title);
		txtTitle.setText("   ");

		ImageView menu = (ImageView) v.findViewById(R.id.info_menu);
		menu.setImageResource(R.drawable.mirror_opened);
		v.measure((int) MyApplication.screenWidth, (int) MyApplication.screenHeight);
		itemHeight = v.getMeasuredHeight();
	}

	/**
	 * Returns the first row whose title equals the argument, or null; the constructor makes titles
	 * non-null.
	 */
	public InfoItem findItemByTitle(String title) {
		synchronized (items) {
			for (InfoItem item : items) {
				if (item.title.equals(title)) {
					return item;
				}
			}
		}
		return null;
	}

	public static final class InfoViewHolder {
		public TextView valueText;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		synchronized (items) {
			return pos < items.size() ? items.get(pos) : null;
		}
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewDataBinding binding = null;
		ShareItemBindingBase itemBinding = null;
		InfoViewHolder holder = null;
		if (v != null) {
			holder = (InfoViewHolder) v.getTag();
			binding = DataBindingUtil.getBinding(v);
			itemBinding = (ShareItemBindingBase) binding;
		} else {
			holder = new InfoViewHolder();
			// Inflating against parent without attaching gives the root layout params, which are
			// then set to itemHeight and full width (-1 is MATCH_PARENT).
			binding = DataBindingUtil.inflate(inflater, R.layout.info_item, parent, false);
			itemBinding = (ShareItemBindingBase) binding;
			v = itemBinding.getRoot();
			TextView txtTitle = (TextView) v.findViewById(R.id.info_title);
			holder.valueText = (TextView) v.findViewById(R.id.info_text);
			ImageView menu = (ImageView) v.findViewById(R.id.info_menu);

			v.setTag(holder);

			ViewGroup.LayoutParams params = (v.getLayoutParams());
			params.height = itemHeight;
			params.width = -1;
			v.setLayoutParams(params);
		}

		InfoItem item = items.get(position);
		switch (item.type) {
		case InfoItem.TYPE_ONLY_SWITCH:
			if (item.status != 1) {
				item.setDetailText("********");
			}
			break;
		case InfoItem.TYPE_TEXT:
			Paint paint = holder.valueText.getPaint();
			// E.g. a 400 px sample and a 520 px value cap the view at 400 px; shorter values leave
			// the width unchanged.
			if (textWidth == 0) {
				textWidth = paint.measureText("WMB-9798-WMB-9798-WMB");
			}

			float current = paint.measureText(item.text);
			if (current > textWidth) {
				holder.valueText.setWidth((int) textWidth);
			}
			break;
		default:
			break;
		}
		// Bound last, so the binding sees any masking done above.
		itemBinding.setItem(item);
		return v;
	}

}
