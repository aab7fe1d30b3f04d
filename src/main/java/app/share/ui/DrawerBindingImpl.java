/*
 * Binds the drawer layout and forwards its two models into the included settings binding. Setters
 * and change callbacks set bits in dirtyFlags under the instance lock and request a rebind.
 * executeBindings takes and clears the bits in one locked step. It then passes each model on only
 * when that model's bit or the full-bind bit is set, and always flushes the included binding. The
 * bits are 0x1 drawer model, 0x2 settings model, 0x4 included binding and 0x8 full bind.
 */
package app.share.ui;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ctm.share.R;
import app.share.SearchViewModel;
import app.evlemex.MediaDevice;

public final class DrawerBindingImpl extends DrawerBindingBase {
  public static final ViewDataBinding.IncludedLayouts includedLayouts = new ViewDataBinding.IncludedLayouts();
  public static final SparseIntArray viewIdMap;

  static {
    // The root layout (index 0) includes one layout tagged "search_layout"; mapBindings stores its
    // binding in views[2], which the constructor casts to drawerView.
    String[] addSearchTags = {"search_layout"};
    int[] addSearchIds = {2};
    int[] addSearchLayouts = {R.layout.search_layout};
    includedLayouts.layouts[0] = addSearchTags;
    includedLayouts.indexes[0] = addSearchIds;
    includedLayouts.layoutIds[0] = addSearchLayouts;
    viewIdMap = new SparseIntArray();
    // The view with id setting_layout is stored in views[1].
    viewIdMap.put(R.id.setting_layout, 1);
  }

  public long dirtyFlags;

  public DrawerBindingImpl(View root) {
    this(root, bind(root));
  }

  private DrawerBindingImpl(View root, Object[] views) {
    super(root
            , (SettingBindingBase) views[2]
            , (DrawerLayout) views[0]
    );
    // -1 marks every bit dirty until invalidateAll() sets the first bind mask.
    dirtyFlags = -1;
    if (drawerView != null) {
      // With this link, the included binding's rebind requests go through this binding.
      drawerView.mContainingBinding = this;
    }
    drawerLayout.setTag(null);
    root.setTag(R.id.dataBinding, this);
    invalidateAll();
  }

  @Override
  public final boolean onFieldChange(int localFieldId, int fieldId, Object object) {
    boolean handled = false;
    switch (localFieldId) {
      case 0:
        handled = onChangeDrawer((SearchViewModel) object, fieldId);
        break;
      case 1:
        handled = onChangeSettings((MediaDevice) object, fieldId);
        break;
      case 2:
        handled = onChangeDrawerView((SettingBindingBase) object, fieldId);
        break;
    }
    return handled;
  }

  private boolean onChangeDrawer(SearchViewModel object, int fieldId) {
    // Only field id 0, a change of the whole object, marks it dirty; any other property id returns
    // false and leaves the flags as they are.
    switch (fieldId) {
      case 0: {
        synchronized (this) {
          dirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  private boolean onChangeSettings(MediaDevice object, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized (this) {
          dirtyFlags |= 0x2L;
        }
        return true;
      }
    }
    return false;
  }

  private boolean onChangeDrawerView(SettingBindingBase object, int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized (this) {
          dirtyFlags |= 0x4L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public final void executeBindings() {
    long dirty;
    synchronized (this) {
      dirty = dirtyFlags;
      dirtyFlags = 0;
    }

    SearchViewModel drawer = drawerModel;
    MediaDevice settings = settingsModel;

    // 0xa is 0x2 or 0x8, so the settings model is passed on after its own change or a full bind;
    // the 0x9 test below does the same for the drawer model.
    if ((dirty & 0xaL) != 0) {
      drawerView.setSettingsModel(settings);
    }

    if ((dirty & 0x9L) != 0) {
      drawerView.setDrawerModel(drawer);
    }
    // Runs even when only 0x4 is set, so changes inside the included binding are applied.
    drawerView.executePendingBindings();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized (this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    // Pending work in the included binding also counts as pending here.
    if (drawerView.hasPendingBindings()) {
      return true;
    }
    return false;
  }

  @Override
  public final void invalidateAll() {
    synchronized (this) {
      // Assigns instead of ORs; 0x8 is in both masks of executeBindings, so no earlier bit is
      // needed.
      dirtyFlags = 0x8L;
    }
    drawerView.invalidateAll();
    requestRebind();
  }

  @Override
  public final void setSettingsModel(MediaDevice settingsModel) {
    // Slot 1 matches case 1 in onFieldChange, so change events from this model set 0x2.
    updateRegistration(1, settingsModel);
    this.settingsModel = settingsModel;
    synchronized (this) {
      dirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(6);
    requestRebind();
  }

  private static Object[] bind(View root) {
    final Object[] views = new Object[3];
    ViewDataBinding.mapBindings(root, views, includedLayouts, viewIdMap, true);
    return views;
  }

  @Override
  public final void setDrawerModel(SearchViewModel drawerModel) {
    updateRegistration(0, drawerModel);
    this.drawerModel = drawerModel;
    synchronized (this) {
      dirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(15);
    requestRebind();
  }
}
