/*
 * Binds an InfoItem to a share row and handles clicks on its icon. setItem registers the item, so
 * its property events reach onChangeItem, which sets one dirty bit per property. executeBindings
 * clears the flags under the lock and updates only the views whose bits are set. Clicks come
 * through ClickHandler to handleClick. It treats the item's listener as a DetailSharePresenter
 * and, by item type and status, toggles the password display or turns screen sharing or
 * full-screen mode on or off. It then notifies the item.
 */
package app.share.ui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ShareLog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import adapters.TextViewAdapters;
import click.ClickHandler;
import com.core.appliction.MyApplication;
import com.core.framework.remote.MediaService;
import com.ctm.share.R;
import ui.devices.InfoItem;
import app.share.DetailSharePresenter;
import app.evlemex.EvleMexManager;

public final class ShareItemBindingImpl extends ShareItemBindingBase implements ClickHandler.ClickCallback {
  /**
   * The bits are 0x1 whole item, 0x2 property 18, 0x4 property 17, 0x8 property 7, 0x10 property
   * 9, and 0x20 full bind from invalidateAll.
   */
  public long dirtyFlags;
  // clickhandlers
  public final ClickHandler clickListener;

  // methods and defs
  public ShareItemBindingImpl(View root) {
    this(root, bind(root));
  }

  private ShareItemBindingImpl(View root, Object[] views) {
    super(root
        , (ImageView) views[3]
        , (TextView) views[2]
        , (TextView) views[1]
    );
    // -1 marks every flag dirty until invalidateAll() sets the starting mask.
    dirtyFlags = -1;
    icon.setTag(null);
    title.setTag(null);
    subtitle.setTag(null);
    ((ConstraintLayout) views[0]).setTag(null);
    root.setTag(R.id.dataBinding, this);
    // Clicks on the icon reach handleClick through this handler; handleClick does not read the id
    // passed.
    clickListener = new ClickHandler(this, 1);
    invalidateAll();
  }

  @Override
  public final void handleClick(int sourceId) {
    InfoItem current = item;
    // Stays 1 unless the masked branch below sets 0, so a revealed password ends with status 1.
    int newStatus = 1;
    if (current != null) {
      ShareLog.log("onClick status" + current.status);
      InfoItem.InfoItemListener listener = current.listener;
      if (listener != null) {
        // The listener must be a DetailSharePresenter; any other type makes this cast throw.
        DetailSharePresenter presenter = (DetailSharePresenter) listener;
        ShareLog.log("onClick " + current);
        int type = current.type;
        // Type 2 rows toggle sharing and type 3 rows toggle the password; other types, or a null
        // listener, change nothing and fire no notification.
        if (type != 2) {
          if (type == 3) {
            // toggles between the plain and the masked password
            if (current.status == 0) {
              current.setDetailText(presenter.device.password);
              current.setIconResource(R.drawable.password_show);
            } else {
              current.setDetailText("********");
              current.setIconResource(R.drawable.password_not_show);
              newStatus = 0;
            }
            current.status = newStatus;
            current.notifyPropertyChanged(16);
          }
        } else {
          // Status 1 means the toggle is on, so this branch turns it off, telling rows apart by
          // comparing the title with localized strings.
          if (current.status == 1) {
            if (presenter.activity.getString(R.string.share_screen).equals(current.title)) {
              MediaService service = EvleMexManager.getInstance().service;
              if (service != null) {
                service.session.requestStop();
              }
            } else if (presenter.activity.getString(R.string.fullscreen).equals(current.title)) {
              int state = presenter.device.shareStatus;
              // Full share is turned off only while shareStatus is 3 or 5; the icon changes either
              // way.
              if (state == 3 || 5 == state) {
                presenter.firstShare = false;
                EvleMexManager.getInstance().setFullShare(false);
              }
              current.setIconResource(R.drawable.mirror_closed);
            }
            current.status = 0;
          } else {
            boolean started;
            // Turning a toggle on needs a connected device; otherwise a hint is posted and the
            // status ends as 0.
            if (presenter.device.isConnected()) {
              if (presenter.activity.getString(R.string.share_screen).equals(current.title)) {
                Activity activity = presenter.activity;
                DetailSharePresenter.ShareHintListener callback = presenter.new ShareHintListener();
                if (presenter.device.connectStatus == 1) {
                  InfoItem fullscreenItem = presenter.adapter.findItemByTitle(MyApplication.appContext.getString(R.string.fullscreen));
                  presenter.firstShare = true;
                  started = EvleMexManager.getInstance().startShare(activity,
                      fullscreenItem != null ? fullscreenItem.status == 1 : EvleMexManager.getInstance().isFullShare(),
                      callback);
                } else {
                  started = false;
                }
              } else if (!presenter.activity.getString(R.string.fullscreen).equals(current.title)) {
                started = false;
              } else {
                MediaService service = EvleMexManager.getInstance().service;
                // Full screen can be turned on only while the service is sharing; a null service
                // counts as not sharing.
                if (service != null ? service.sharing : false) {
                  presenter.firstShare = false;
                  EvleMexManager.getInstance().setFullShare(true);
                  current.setIconResource(R.drawable.mirror_opened);
                  started = true;
                } else {
                  ShareLog.postMessage(MyApplication.appContext.getString(R.string.please_share_screen), presenter.handler, 1);
                  started = false;
                }
              }
            } else {
              ShareLog.postMessage(MyApplication.appContext.getString(R.string.device_disconnected_hint), presenter.handler, 1);
              started = false;
            }
            if (started) {
              current.status = 1;
            } else {
              current.status = 0;
            }
          }
          // Runs for both the on and off paths of type 2 rows.
          current.notifyPropertyChanged(16);
        }
      }
    }
  }

  @Override
  public final boolean onFieldChange(int localFieldId, int fieldId, Object object) {
    boolean handled = false;
    switch (localFieldId) {
      case 0:
        handled = onChangeItem((InfoItem) object, fieldId);
        break;
    }
    return handled;
  }

  /**
   * Marks the part of the item that changed as dirty.
   *
   * @param object the changed item
   * @param fieldId id of the changed property, 0 for the whole item
   */
  private boolean onChangeItem(InfoItem object, int fieldId) {
    // Maps property ids to bits: 0 (whole item) to 0x1, 18 to 0x2, 17 to 0x4, 7 to 0x8 and 9 to
    // 0x10; any other id returns false.
    switch (fieldId) {
      case 0: {
        synchronized (this) {
          dirtyFlags |= 0x1L;
        }
        return true;
      }
      case 18: {
        synchronized (this) {
          dirtyFlags |= 0x2L;
        }
        return true;
      }
      case 17: {
        synchronized (this) {
          dirtyFlags |= 0x4L;
        }
        return true;
      }
      case 7: {
        synchronized (this) {
          dirtyFlags |= 0x8L;
        }
        return true;
      }
      case 9: {
        synchronized (this) {
          dirtyFlags |= 0x10L;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Executes the pending bindings.
   */
  @Override
  public final void executeBindings() {
    long dirty;
    synchronized (this) {
      dirty = dirtyFlags;
      // Reading and clearing in one locked step means that a change flagged during the bind
      // survives for the next pass.
      dirtyFlags = 0;
    }

    InfoItem current = item;
    int iconRes;
    int iconVisibility;
    String text;
    String titleText;
    boolean enabled;
    int textVisibility;
    // 0x3f covers the item bits and 0x20, the bit invalidateAll() sets for the first full bind.
    if ((0x3fL & dirty) != 0L) {
      // Starts hidden and is set visible below unless the item is type 2.
      textVisibility = View.GONE;
      // The icon depends on the whole item, property 9 or a full bind.
      long iconDirty = dirty & 0x31L;
      if (iconDirty != 0L) {
        if (current != null) {
          iconRes = current.iconRes;
        } else {
          iconRes = 0;
        }
        // A null item gives 0, so the icon is hidden.
        boolean hasIcon = iconRes > 0;
        if (iconDirty != 0L) {
          dirty |= hasIcon ? 0x200L : 0x100L;
        }
        iconVisibility = hasIcon ? View.VISIBLE : View.GONE;
      } else {
        iconRes = 0;
        iconVisibility = View.VISIBLE;
      }
      // Example: with only property 17 changed, dirty is 0x4. Since 0x4 & 0x25 is nonzero, the
      // text is read. Since 0x4 & 0x23 and 0x4 & 0x31 are both 0, titleText stays null and the
      // icon is left alone.
      text = (dirty & 0x25L) != 0L && current != null ? current.text : null;
      titleText = (dirty & 0x23L) != 0L && current != null ? current.title : null;
      long typeDirty = dirty & 0x21L;
      if (typeDirty != 0L) {
        // type 2 rows hide the text view
        boolean hideText = (current != null ? current.type : 0) == 2;
        if (typeDirty != 0L) {
          dirty |= hideText ? 0x80L : 0x40L;
        }
        if (!hideText) {
          textVisibility = View.VISIBLE;
        }
      } else {
        textVisibility = View.VISIBLE;
      }
      // Focusability comes from property 7; a null item gives false.
      if ((dirty & 0x29L) != 0L && current != null) {
        enabled = current.enabled;
      } else {
        enabled = false;
      }
    } else {
      enabled = false;
      iconRes = 0;
      iconVisibility = View.VISIBLE;
      textVisibility = View.VISIBLE;
      text = null;
      titleText = null;
    }

    if ((0x31L & dirty) != 0L) {
      icon.setVisibility(iconVisibility);
      // With resource 0 the old image is kept and only hidden.
      if (icon instanceof ImageView && iconRes > 0) {
        icon.setImageResource(iconRes);
      }
    }

    if ((0x20L & dirty) != 0L) {
      // The click listener never changes, so it is set only on a full bind.
      icon.setOnClickListener(clickListener);
    }

    if ((0x25L & dirty) != 0L) {
      // The item's text goes to the title view, and its title, further down, goes to the subtitle
      // view.
      TextViewAdapters.setText(title, text);
    }

    if ((dirty & 0x29L) != 0L) {
      title.setFocusable(enabled);
    }

    if ((0x21L & dirty) != 0L) {
      title.setVisibility(textVisibility);
    }

    if ((dirty & 0x23L) != 0L) {
      TextViewAdapters.setText(subtitle, titleText);
    }
  }

  /**
   * @param item InfoItem
   */
  @Override
  public final void setItem(InfoItem item) {
    // Slot 0 matches case 0 in onFieldChange, so the item's property events reach onChangeItem.
    updateRegistration(0, item);
    this.item = item;
    synchronized (this) {
      dirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(10);
    requestRebind();
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized (this) {
      return dirtyFlags != 0;
    }
  }

  @Override
  public final void invalidateAll() {
    synchronized (this) {
      // Assigns 0x20, which is in every mask of executeBindings, so each view is refreshed on the
      // next pass.
      dirtyFlags = 0x20L;
    }
    requestRebind();
  }

  // methods
  private static Object[] bind(View root) {
    // mapBindings fills the slots as 0 the root ConstraintLayout, 1 subtitle, 2 title and 3 icon;
    // no includes or id map are used.
    final Object[] views = new Object[4];
    ViewDataBinding.mapBindings(root, views, null, null, true);
    return views;
  }
}
