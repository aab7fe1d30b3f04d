/*
 * Abstract data binding for a drawer layout: it holds the root DrawerLayout, the included settings
 * binding and two model variables, whose setters subclasses implement.
 */
package app.share.ui;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import app.share.SearchViewModel;
import app.evlemex.MediaDevice;

/**
 * baseclass for Drawerbinding
 */
public abstract class DrawerBindingBase extends ViewDataBinding {
  public MediaDevice settingsModel;
  public SearchViewModel drawerModel;
  public final SettingBindingBase drawerView;
  public final DrawerLayout drawerLayout;

  public DrawerBindingBase(View root
      , SettingBindingBase drawerView
      , DrawerLayout drawerLayout
  ) {
    // Reserves three observed local field slots, matching the ids 0 to 2 handled in
    // DrawerBindingImpl.onFieldChange.
    super(root, 3);
    this.drawerView = drawerView;
    this.drawerLayout = drawerLayout;
  }

  public abstract void setSettingsModel(MediaDevice settingsModel);

  public abstract void setDrawerModel(SearchViewModel drawerModel);
}
