/*
 * Base for a device item's data binding: it holds the bound device and its icon view, and leaves
 * the setter to subclasses such as DeviceStatusBinding.
 */
package app.share.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

import app.evlemex.MediaDevice;

public abstract class DeviceItemBinding extends ViewDataBinding {
   public MediaDevice device;
   public final ImageView iconView;

   public DeviceItemBinding(View view, ImageView iconView) {
      super(view, 1);
      this.iconView = iconView;
   }

   public abstract void setDevice(MediaDevice device);
}
