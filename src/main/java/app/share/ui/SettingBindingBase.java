/*
 * Abstract binding for the settings panel: it holds three radio buttons and an icon, plus settings
 * and drawer model variables set through abstract setters. DrawerBindingImpl pushes its models
 * into this binding through those setters.
 */
package app.share.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.databinding.ViewDataBinding;

import app.share.SearchViewModel;
import app.evlemex.MediaDevice;

/**
 * Base class of the settings binding.
 */
public abstract class SettingBindingBase extends ViewDataBinding {
  public MediaDevice settingsModel;
  public SearchViewModel drawerModel;
  public final RadioButton radioOne;
  public final RadioButton radioTwo;
  public final RadioButton radioThree;
  public final ImageView icon;

  public SettingBindingBase(View root
          , RadioButton radioOne
          , RadioButton radioTwo
          , RadioButton radioThree
          , ImageView icon
  ) {
    // Reserves two observed local field slots for subclasses' updateRegistration calls.
    super(root, 2);
    this.radioOne = radioOne;
    this.radioTwo = radioTwo;
    this.radioThree = radioThree;
    this.icon = icon;
  }

  public abstract void setSettingsModel(MediaDevice settingsModel);

  public abstract void setDrawerModel(SearchViewModel drawerModel);
}
