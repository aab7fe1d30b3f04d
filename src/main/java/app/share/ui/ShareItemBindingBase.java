/*
 * Abstract binding for one share row: an icon and two text views shown from an InfoItem, with one
 * observed local field slot so subclasses can track the item for changes.
 */
package app.share.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import ui.devices.InfoItem;

public abstract class ShareItemBindingBase extends ViewDataBinding {
  // variable to bind to
  public InfoItem item;
  // views
  public final ImageView icon;
  public final TextView title;
  public final TextView subtitle;

  public ShareItemBindingBase(View root
      , ImageView icon
      , TextView title
      , TextView subtitle
  ) {
    super(root, 1);
    this.icon = icon;
    this.title = title;
    this.subtitle = subtitle;
  }

  public abstract void setItem(InfoItem item);
}
