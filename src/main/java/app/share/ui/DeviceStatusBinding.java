/*
 * Binds a MediaDevice to one list row and switches the row's icon between a connected drawable and
 * a not-connected drawable. Changes arrive in two ways: through setDevice(), or through
 * onFieldChange() when the observed device reports a field change. Both paths OR bits into
 * dirtyFlags and request a rebind. executeBindings() later takes and clears the flags under the
 * lock, then redraws the icon if bit 1, 2 or 4 is set. The constructor maps the views first and
 * ends with invalidateAll(), so the first pass always draws the icon.
 */
package app.share.ui;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import app.evlemex.ServerInfo;
import app.evlemex.MediaDevice;
import compat.ResourceCompat;

import com.ctm.share.R;

public final class DeviceStatusBinding extends DeviceItemBinding {
   /**
    * Maps layout view IDs to slots of the bindings array. Slots 0 and 1, the ConstraintLayout and
    * the icon, have no entry here.
    */
   public static final SparseIntArray sViewsWithIds = new SparseIntArray();
   /**
    * Pending-change bits: 1 means the device was replaced or its field 0 changed, 2 means its
    * field 2 changed, and 4 means full invalidation. The constructor's invalidateAll() replaces
    * the initial -1 with 4.
    */
   public long dirtyFlags = -1L;

   static {
      sViewsWithIds.put(R.id.titlebg, 2);
      sViewsWithIds.put(R.id.sback, 3);
      sViewsWithIds.put(R.id.titletext, 4);
      sViewsWithIds.put(R.id.listinfo, 5);
   }

   public DeviceStatusBinding(View view) {
      this(view, mapBindings(view));
   }

   private DeviceStatusBinding(View view, Object[] bindings) {
      // Slot 1 is the icon that executeBindings() redraws.
      super(view, (ImageView) bindings[1]);
      // Type checks of the remaining views declared in the layout
      ListView listInfo = (ListView) bindings[5];
      ImageView backIcon = (ImageView) bindings[3];
      View titleBackground = (View) bindings[2];
      TextView titleText = (TextView) bindings[4];
      this.iconView.setTag(null);
      ((ConstraintLayout) bindings[0]).setTag(null);
      // Stores this binding on the root view under R.id.dataBinding, so it can be looked up from
      // that view.
      view.setTag(R.id.dataBinding, this);
      this.invalidateAll();
   }

   private static Object[] mapBindings(View view) {
      // Six slots: slot 0 is the ConstraintLayout, slot 1 the icon, and slots 2 to 5 come from
      // sViewsWithIds. The highest index, 5, sets the length.
      Object[] bindings = new Object[6];
      ViewDataBinding.mapBindings(view, bindings, null, sViewsWithIds, true);
      return bindings;
   }

   @Override
   public final void executeBindings() {
      long dirty;
      // Reading and zeroing the flags in one locked step keeps any change flagged during this pass
      // for the next pass instead of losing it.
      synchronized (this) {
         dirty = this.dirtyFlags;
         this.dirtyFlags = 0L;
      }
      ServerInfo device = this.device;
      Drawable iconDrawable = null;
      long deviceDirty = dirty & 7L;
      if (deviceDirty != 0L) {
         // Only connectStatus 1 counts as connected. A null device reads as 0 and gets the
         // not-connected icon.
         boolean connected = (device != null ? device.connectStatus : 0) == 1;
         if (deviceDirty != 0L) {
            dirty |= connected ? 16L : 8L;
         }
         iconDrawable = ResourceCompat.getDrawable(this.iconView.getContext(),
               connected ? R.drawable.icon_device_connected : R.drawable.icon_device_no_connected);
      }
      // Example: after setDevice() dirty is 1, and 1 & 7 = 1, so the icon is set again. Only an
      // all-zero dirty skips the redraw.
      if ((dirty & 7L) != 0L) {
         this.iconView.setImageDrawable(iconDrawable);
      }
   }

   @Override
   public final void setDevice(MediaDevice device) {
      // Observes the new device as slot 0, so its later field changes reach onFieldChange() with
      // localFieldId 0.
      this.updateRegistration(0, device);
      this.device = device;
      synchronized (this) {
         this.dirtyFlags |= 1L;
      }
      this.notifyPropertyChanged(3);
      // requestRebind() schedules executeBindings() instead of running it here, so several setter
      // calls made before that pass share one redraw.
      this.requestRebind();
   }

   @Override
   public final boolean hasPendingBindings() {
      synchronized (this) {
         return this.dirtyFlags != 0L;
      }
   }

   @Override
   public final void invalidateAll() {
      synchronized (this) {
         // Bit 4 alone is enough, because it is inside the mask 7 that executeBindings() tests.
         this.dirtyFlags = 4L;
      }
      this.requestRebind();
   }

   @Override
   public final boolean onFieldChange(int localFieldId, int fieldId, Object object) {
      // Only slot 0, the device registered in setDevice(), is observed. Returning false reports
      // that nothing was marked.
      if (localFieldId != 0) {
         return false;
      }
      MediaDevice device = (MediaDevice) object;
      // Field 0 sets bit 1 and field 2 sets bit 2. Both bits fall inside mask 7, so either one
      // redraws the icon. Any other field ID returns false and leaves the flags unchanged.
      if (fieldId == 0) {
         synchronized (this) {
            this.dirtyFlags |= 1L;
         }
      } else if (fieldId == 2) {
         synchronized (this) {
            this.dirtyFlags |= 2L;
         }
      } else {
         return false;
      }
      return true;
   }
}
