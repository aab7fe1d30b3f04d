/*
 * Binds the share screen. Three radio buttons show a MediaDevice's connection state, full-share
 * state and screen-share state, and four click handlers route taps on the radios and the icon into
 * handleClick(). Setters and onFieldChange() OR bits into dirtyFlags and request a rebind.
 * executeBindings() takes and clears those bits under the lock and refreshes only the widgets
 * whose mask matches. Click actions read drawerModel, a SearchViewModel, and call the
 * EvleMexManager singleton to stop the search, start sharing, toggle full share or show a
 * disconnect dialog. The constructor creates the handlers before invalidateAll(), whose bit 32
 * makes the first pass attach them.
 */
package app.share.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.activity.ShareLog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import adapters.TextViewAdapters;
import app.share.SearchViewModel;
import app.share.ShareActivityHandle;
import app.evlemex.ServerInfo;
import app.evlemex.MediaDevice;
import app.evlemex.EvleMexManager;
import click.ClickHandler;
import compat.ResourceCompat;

import com.core.appliction.MyApplication;
import com.core.framework.remote.MediaService;
import com.ctm.share.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.ui.BottomRadioGroup;
import com.zalmetia.evlemex2.SearchActivity;

public final class ShareScreenBinding extends SettingBindingBase implements ClickHandler.ClickCallback {
   /**
    * Maps layout view IDs to bindings slots 5 to 13. Slots 1 to 4 hold the views that are handed
    * to the base class.
    */
   public static final SparseIntArray VIEW_ID_MAP = new SparseIntArray();
   /**
    * Pending-change bits: 1 means settingsModel was set or its field 0 changed, and 2 means
    * drawerModel changed. Bits 4, 8 and 16 mean device fields 2, 12 and 8 changed, and 32 means
    * full invalidation. The constructor's invalidateAll() replaces the initial -1 with 32.
    */
   public long dirtyFlags = -1L;
   /**
    * The four handlers are created with the IDs that handleClick() switches on: 3 start share, 1
    * settings, 4 toggle, 2 search.
    */
   public final ClickHandler startShareListener;
   public final ClickHandler settingsListener;
   public final ClickHandler toggleShareListener;
   public final ClickHandler searchListener;

   static {
      VIEW_ID_MAP.put(R.id.titlebg, 5);
      VIEW_ID_MAP.put(R.id.titletext, 6);
      VIEW_ID_MAP.put(R.id.setting, 7);
      VIEW_ID_MAP.put(R.id.refProgress, 8);
      VIEW_ID_MAP.put(R.id.refreshLayout, 9);
      VIEW_ID_MAP.put(R.id.refresh_title, 10);
      VIEW_ID_MAP.put(R.id.refresh, 11);
      VIEW_ID_MAP.put(R.id.list, 12);
      VIEW_ID_MAP.put(R.id.radioMenu, 13);
   }

   public ShareScreenBinding(View view) {
      this(view, mapBindings(view));
   }

   private ShareScreenBinding(View view, Object[] bindings) {
      super(view, (RadioButton) bindings[2], (RadioButton) bindings[4], (RadioButton) bindings[3], (ImageView) bindings[1]);
      // Type checks of the remaining views declared in the layout
      ListView list = (ListView) bindings[12];
      BottomRadioGroup radioMenu = (BottomRadioGroup) bindings[13];
      ProgressBar refreshProgress = (ProgressBar) bindings[8];
      ImageView refreshIcon = (ImageView) bindings[11];
      SmartRefreshLayout refreshLayout = (SmartRefreshLayout) bindings[9];
      TextView refreshTitle = (TextView) bindings[10];
      ImageView settingIcon = (ImageView) bindings[7];
      View titleBackground = (View) bindings[5];
      TextView titleText = (TextView) bindings[6];
      this.radioOne.setTag(null);
      this.radioTwo.setTag(null);
      ((ConstraintLayout) bindings[0]).setTag(null);
      this.radioThree.setTag(null);
      this.icon.setTag(null);
      view.setTag(R.id.dataBinding, this);
      // The listeners must exist before invalidateAll() below, because the first pass, run with
      // bit 32 set, attaches them to the views.
      this.startShareListener = new ClickHandler(this, 3);
      this.settingsListener = new ClickHandler(this, 1);
      this.toggleShareListener = new ClickHandler(this, 4);
      this.searchListener = new ClickHandler(this, 2);
      this.invalidateAll();
   }

   private static Object[] mapBindings(View view) {
      // Fourteen slots: slot 0 is the ConstraintLayout, slots 1 to 4 are the views passed to the
      // base class, and slots 5 to 13 come from VIEW_ID_MAP.
      Object[] bindings = new Object[14];
      ViewDataBinding.mapBindings(view, bindings, null, VIEW_ID_MAP, true);
      return bindings;
   }

   @Override
   public final void handleClick(int id) {
      SearchViewModel model;
      // Each case reads drawerModel fresh and does nothing while it is null, so taps made before
      // setDrawerModel() are ignored.
      switch (id) {
      // ID 1 comes from settingsListener, which sits on the icon, and stops the model's search.
      case 1:
         model = this.drawerModel;
         if (model != null) {
            model.stopSearch();
         }
         break;
      // ID 2 comes from searchListener on radioOne. With a connected share device it asks the host
      // for a disconnect dialog, and the cast requires the host to be a SearchActivity. Otherwise
      // it posts the connect hint with code 7 to the model's handler.
      case 2:
         model = this.drawerModel;
         if (model != null && model.host != null) {
            ServerInfo shareDevice = EvleMexManager.getInstance().getShareDevice();
            if (shareDevice != null && shareDevice.isConnected()) {
               ShareActivityHandle host = model.host;
               MediaDevice device = EvleMexManager.getInstance().getShareDevice();
               ((SearchActivity) host).showDisconnectDialog(device, null);
            } else {
               ShareLog.postMessage(MyApplication.appContext.getString(R.string.device_connect_hint), model.mainHandler, 7);
            }
         }
         break;
      // ID 3 comes from startShareListener on radioThree. It starts sharing for the model's
      // activity, passing the current full-share setting and the model itself.
      case 3:
         model = this.drawerModel;
         if (model != null) {
            ShareLog.log("onClickStartShareScreeen");
            Activity activity = model.activity;
            EvleMexManager.getInstance().isFullShare();
            // Set before startShare runs, so the model already sees the request when the
            // manager calls it back.
            model.returnHomePending = true;
            EvleMexManager.getInstance().startShare(activity, EvleMexManager.getInstance().isFullShare(), model);
         }
         break;
      // ID 4 comes from toggleShareListener on radioTwo. Only a connected device can be toggled;
      // without one, the connect hint is posted with code 7.
      case 4:
         model = this.drawerModel;
         if (model != null) {
            MediaDevice device = EvleMexManager.getInstance().getShareDevice();
            if (device != null && device.isConnected()) {
               boolean enable = false;
               EvleMexManager manager;
               // When full share is on, this only turns it off (enable stays false). Turning it on
               // needs an active screen share, and clears returnHomePending.
               if (device.fullShare) {
                  manager = EvleMexManager.getInstance();
               } else {
                  MediaService service = EvleMexManager.getInstance().service;
                  // Full-screen sharing needs an active screen share
                  if (service == null || !service.sharing) {
                     ShareLog.postMessage(MyApplication.appContext.getString(R.string.please_share_screen), model.mainHandler, 4);
                     // Returning here skips setFullShare(), so full share stays off and only the
                     // hint with code 4 is shown.
                     return;
                  }
                  model.returnHomePending = false;
                  manager = EvleMexManager.getInstance();
                  enable = true;
               }
               // Example: fullShare true leads to setFullShare(false). fullShare false with
               // service.sharing true leads to setFullShare(true) and clears returnHomePending.
               manager.setFullShare(enable);
            } else {
               ShareLog.postMessage(MyApplication.appContext.getString(R.string.device_connect_hint), model.mainHandler, 7);
            }
         }
         break;
      }
   }

   @Override
   public final void executeBindings() {
      long dirty;
      // Reading and zeroing the flags together keeps a change flagged during this pass for the
      // next pass.
      synchronized (this) {
         dirty = this.dirtyFlags;
         this.dirtyFlags = 0L;
      }
      // settingsModel is read once into a local, so all three blocks below work from the same
      // device reference.
      MediaDevice device = this.settingsModel;
      Drawable fullShareDrawable;
      Drawable shareScreenDrawable;
      String shareScreenText;
      String stateText;
      Drawable stateDrawable;
      // 0x3d is 1 + 4 + 8 + 16 + 32, the union of the three masks below. When none of these bits
      // is set, every computed value stays null.
      if ((dirty & 0x3dL) != 0L) {
         // The full-share mask 0x31 covers bits 1, 16 and 32: the device was replaced, its field 8
         // changed, or the whole binding was invalidated.
         long fullShareDirty = dirty & 0x31L;
         if (fullShareDirty != 0L) {
            // A null device shows the closed full-mirror drawable on radioTwo.
            boolean fullShare = device != null && device.fullShare;
            if (fullShareDirty != 0L) {
               dirty |= fullShare ? 8192L : 4096L;
            }
            fullShareDrawable = ResourceCompat.getDrawable(this.radioTwo.getContext(),
                  fullShare ? R.drawable.full_mirror_open : R.drawable.full_mirror_closed);
         } else {
            fullShareDrawable = null;
         }

         // The screen-share mask 0x29 covers bits 1, 8 and 32, so a change to field 12 (bit 8)
         // only reaches this block.
         long sharingDirty = dirty & 0x29L;
         if (sharingDirty != 0L) {
            // active chooses both radioThree's drawable and its label, sharing_screen versus
            // share_screen. A null device counts as not sharing.
            boolean sharing = device != null && device.active;
            if (sharingDirty != 0L) {
               if (sharing) {
                  dirty = dirty | 0x80L | 2048L;
               } else {
                  dirty = dirty | 0x40L | 1024L;
               }
            }
            Context context = this.radioThree.getContext();
            shareScreenDrawable = ResourceCompat.getDrawable(context,
                  sharing ? R.drawable.full_mirror_open : R.drawable.full_mirror_closed);
            Resources resources = this.radioThree.getResources();
            shareScreenText = resources.getString(sharing ? R.string.sharing_screen : R.string.share_screen);
         } else {
            shareScreenDrawable = null;
            shareScreenText = null;
         }

         // The connection mask 0x25 covers bits 1, 4 and 32, so a change to field 2 (bit 4)
         // refreshes only radioOne.
         long stateDirty = dirty & 0x25L;
         if (stateDirty != 0L) {
            // Only connectStatus 1 counts as connected. A null device reads as 0 and shows the
            // disconnect label with the closed drawable.
            boolean connected = (device != null ? device.connectStatus : 0) == 1;
            if (stateDirty != 0L) {
               if (connected) {
                  dirty = dirty | 0x200L | 32768L;
               } else {
                  dirty = dirty | 0x100L | 16384L;
               }
            }
            stateText = this.radioOne.getResources().getString(connected ? R.string.tab_connected : R.string.disconnect);
            Context context = this.radioOne.getContext();
            stateDrawable = ResourceCompat.getDrawable(context,
                  connected ? R.drawable.full_mirror_open : R.drawable.full_mirror_closed);
         } else {
            stateDrawable = null;
            stateText = null;
         }
      } else {
         fullShareDrawable = null;
         shareScreenDrawable = null;
         shareScreenText = null;
         stateDrawable = null;
         stateText = null;
      }
      // Listeners are attached only on full invalidation (bit 32), so setters and field changes
      // never attach them again.
      if ((dirty & 0x20L) != 0L) {
         this.radioOne.setOnClickListener(this.searchListener);
         this.radioTwo.setOnClickListener(this.toggleShareListener);
         this.radioThree.setOnClickListener(this.startShareListener);
         this.icon.setOnClickListener(this.settingsListener);
      }
      // Example: device field 12 changes, so dirty = 8. 8 & 0x25 = 0 and 8 & 0x31 = 0, but 8 &
      // 0x29 = 8, so only radioThree is updated.
      if ((dirty & 0x25L) != 0L) {
         TextViewAdapters.setText(this.radioOne, stateText);
         TextViewAdapters.setDrawable(this.radioOne, stateDrawable);
      }
      if ((dirty & 0x31L) != 0L) {
         TextViewAdapters.setDrawable(this.radioTwo, fullShareDrawable);
      }
      if ((dirty & 0x29L) != 0L) {
         TextViewAdapters.setText(this.radioThree, shareScreenText);
         TextViewAdapters.setDrawable(this.radioThree, shareScreenDrawable);
      }
   }

   @Override
   public final boolean onFieldChange(int localFieldId, int fieldId, Object object) {
      // Slot 0 is the MediaDevice registered by setSettingsModel() and slot 1 is the
      // SearchViewModel registered by setDrawerModel(). Any other slot returns false.
      switch (localFieldId) {
      case 0:
         MediaDevice device = (MediaDevice) object;
         // Field 0 marks all three widgets through bit 1. Fields 2, 12 and 8 map to bits 4, 8 and
         // 16, each matched by exactly one widget mask. Unknown field IDs return false.
         if (fieldId == 0) {
            synchronized (this) {
               this.dirtyFlags |= 1L;
            }
         } else if (fieldId == 2) {
            synchronized (this) {
               this.dirtyFlags |= 4L;
            }
         } else if (fieldId == 12) {
            synchronized (this) {
               this.dirtyFlags |= 8L;
            }
         } else if (fieldId == 8) {
            synchronized (this) {
               this.dirtyFlags |= 16L;
            }
         } else {
            return false;
         }
         return true;
      case 1:
         SearchViewModel model = (SearchViewModel) object;
         if (fieldId == 0) {
            synchronized (this) {
               // A drawer model change sets bit 2, which no mask in executeBindings() covers. The click handlers
               // read drawerModel directly, so they need no rebind.
               this.dirtyFlags |= 2L;
            }
            return true;
         }
         return false;
      default:
         return false;
      }
   }

   @Override
   public final void setSettingsModel(MediaDevice device) {
      // Registers the device as observed slot 0, so its later field changes arrive at onFieldChange() with
      // localFieldId 0.
      this.updateRegistration(0, device);
      this.settingsModel = device;
      synchronized (this) {
         this.dirtyFlags |= 1L;
      }
      this.notifyPropertyChanged(6);
      // Only schedules the pass. Because bit 1 lies in every widget mask, that pass refreshes all
      // three radios for the new device.
      this.requestRebind();
   }

   @Override
   public final void setDrawerModel(SearchViewModel model) {
      // Registers the model as observed slot 1, which onFieldChange() handles under case 1.
      this.updateRegistration(1, model);
      this.drawerModel = model;
      synchronized (this) {
         this.dirtyFlags |= 2L;
      }
      this.notifyPropertyChanged(15);
      this.requestRebind();
   }

   @Override
   public final boolean hasPendingBindings() {
      synchronized (this) {
         // True while any bit is pending. Only executeBindings() clears the flags back to zero.
         return this.dirtyFlags != 0L;
      }
   }

   @Override
   public final void invalidateAll() {
      synchronized (this) {
         // Overwrites instead of ORing: 32 lies inside every mask in executeBindings(), so by
         // itself it covers all pending work, including attaching the click listeners.
         this.dirtyFlags = 32L;
      }
      this.requestRebind();
   }
}
