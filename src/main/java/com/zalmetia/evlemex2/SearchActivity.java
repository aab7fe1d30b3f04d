/*
 * Main device-search screen: it lists discovered devices with pull-to-refresh and drives connect
 * and disconnect dialogs. onCreate registers with EvleMexManager, builds a SearchViewModel on this
 * activity's MessageHandler, and wires the list, refresh layout and settings drawer. It then
 * checks notification permission, requesting it or opening settings. handleMessage reacts to the
 * view model's messages: 2 hides the progress bar, 4 shows a toast, 5 finishes a refresh or load,
 * 6 starts a new search and 7 shows a no-connection dialog. pendingAction links a started search
 * to its later finish message. onDestroy unregisters and ends the process.
 */
package com.zalmetia.evlemex2;

import app.share.ShareActivityHandle;
import app.share.SearchViewModel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ShareLog;
import androidx.drawerlayout.widget.DrawerLayout;

import app.dialog.CancelClickForwarder;
import app.dialog.ConfirmClickListener;
import app.dialog.ConnectDialog;
import app.dialog.DisconnectDialog;
import app.dialog.DismissClickListener;
import app.dialog.DrawerOpenListener;
import app.dialog.ManualCancelForwarder;
import app.dialog.ManualConnectListener;
import app.dialog.ManualDismissListener;
import app.dialog.ManualIpDialog;
import app.dialog.ManualSureForwarder;
import app.dialog.NoConnectDialog;
import app.dialog.NoConnectDismissListener;
import app.dialog.NoConnectForwarder;
import app.dialog.SearchCallback;
import app.dialog.SearchItemClickListener;
import app.dialog.SureClickForwarder;

import com.core.appliction.MyApplication;
import com.ctm.share.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import app.evlemex.MediaDevice;
import app.evlemex.ServerInfo;
import app.evlemex.EvleMexManager;

import handler.MessageHandler;

import permission.NotificationChecker;
import permission.PermissionRequester;

import refresh.FinishLoadMoreTask;
import refresh.FinishRefreshTask;

import app.compat.VersionCheck;

import compat.context.ContextPermissions;

import state.RefreshState;


public class SearchActivity extends Activity implements MessageHandler.MessageCallback, ShareActivityHandle {

    public MessageHandler messageHandler = new MessageHandler(this);
    public DrawerLayout drawerLayout;
    public ProgressBar progressBar;
    /**
     * 0 means nothing pending. Message 6 sets it to 1 so the next message 5 ends the
     * pull-to-refresh. A value of 2 makes message 5 end a load-more instead.
     */
    public int pendingAction = 0;
    public SearchViewModel listPresenter;
    public SmartRefreshLayout refreshLayout;

    @Override
    public final void showConfirmDialog() {
        ManualIpDialog manualIPdialog = new ManualIpDialog(listPresenter, this);
        ManualIpDialog.ManualIpViews builder = new ManualIpDialog.ManualIpViews(this);
        String cancel = MyApplication.appContext.getString(R.string.cancel);
        builder.cancelButton.setText(cancel);
        String ok = MyApplication.appContext.getString(R.string.ok);
        builder.sureButton.setText(ok);
        builder.cancelListener = new ManualDismissListener(manualIPdialog);
        builder.sureListener = new ManualConnectListener(manualIPdialog, builder);
        builder.cancelButton.setOnClickListener(new ManualCancelForwarder(builder));
        // sureListener is assigned just above, so the forwarder is always attached here.
        if (builder.sureListener != null) {
            builder.sureButton.setOnClickListener(new ManualSureForwarder(builder));
        }
        // requestWindowFeature has to come before setContentView, or Android rejects the feature
        // request once content exists.
        builder.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.dialog.setContentView(builder.root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.dialog.setCancelable(true);
        // Back dismisses the dialog, but touches outside it do not.
        builder.dialog.setCanceledOnTouchOutside(false);
        (manualIPdialog.dialog = builder.dialog).show();
    }
    @Override
    public final void showDisconnectDialog(MediaDevice device, ServerInfo info) {
        // With a null device the prompt names "EvleMex" instead of the device.
        String deviceName = "EvleMex";
        if(null != device) {
            deviceName = device.name;
        }
        // Confirm goes to ConfirmClickListener and cancel to DismissClickListener, both on
        // connectDialog. That is why its dialog field is set just before show.
        ConnectDialog connectDialog = new ConnectDialog(listPresenter, this, info);
        String message = deviceName + " " + MyApplication.appContext.getString(R.string.disconnect_req);
        DisconnectDialog.DisconnectViews builder = new DisconnectDialog.DisconnectViews(this);
        builder.title.setText("");
        builder.title.setVisibility(View.VISIBLE);
        builder.infoView.setText(message);
        String cancel = MyApplication.appContext.getString(R.string.cancel);
        builder.cancelButton.setText(cancel);
        String ok = MyApplication.appContext.getString(R.string.ok);
        builder.sureButton.setText(ok);
        builder.sureListener = new ConfirmClickListener(connectDialog);
        builder.cancelListener = new DismissClickListener(connectDialog);
        builder.cancelButton.setOnClickListener(new CancelClickForwarder(builder));
        if (builder.sureListener != null) {
            builder.sureButton.setOnClickListener(new SureClickForwarder(builder));
        }
        builder.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.dialog.setContentView(builder.root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        builder.dialog.setCancelable(true);
        builder.dialog.setCanceledOnTouchOutside(false);
        (connectDialog.dialog = builder.dialog).show();
    }

    @Override
    public final void handleMessage(Message msg) {
        ShareLog.log("SearchActivity handler message what:" + msg.what);
        switch (msg.what) {
            case 2:
                if(null != progressBar) {
                    progressBar.setVisibility(View.GONE);
                }
                break;
            case 5:
                if(null != refreshLayout) {
                    if (pendingAction == 1) {
                        // Keeps the refresh header open at least 300 ms after it opened. For
                        // example, opened 120 ms ago gives 300 - 120 = 180 ms; opened 500 ms ago
                        // gives -200, clamped to 0 and posted with 1 ms.
                        int delayTime = 300;
                        int delayed = delayTime - (int) (System.currentTimeMillis() - refreshLayout.mLastOpenTime);
                        delayed = Math.max(0, delayed);
                        delayed = Math.min(delayed, delayTime);
                        // A finished pull-to-refresh also clears any earlier no-more-data state so
                        // loading can resume.
                        if (refreshLayout.mState == RefreshState.Refreshing){
                            refreshLayout.setNoMoreData(false);
                        }
                        refreshLayout.postDelayed(new FinishRefreshTask(refreshLayout), delayed > 0 ? delayed : 1L);
                    } else if (pendingAction == 2){
                        int delayTime = 300;
                        int delayed = delayTime - (int)(System.currentTimeMillis() - refreshLayout.mLastOpenTime);
                        delayed = Math.max(0, delayed);
                        delayed = Math.min(delayed, delayTime);
                        refreshLayout.postDelayed(new FinishLoadMoreTask(refreshLayout), delayed > 0 ? delayed : 1L);
                    }
                }
                break;
            case 4:
                if(null != msg.obj && msg.obj instanceof String) {
                    String toast = (String) msg.obj;
                    Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
                }
                break;
            case 7:
                if(null != msg.obj && msg.obj instanceof String) {
                    String toast = (String) msg.obj;
                    // An empty message shows no dialog.
                    if(toast.isEmpty()) {
                        break;
                    }
                    final NoConnectDialog noConnectDialog = new NoConnectDialog();
                    NoConnectDialog.NoConnectViews builder = new NoConnectDialog.NoConnectViews(this);
                    builder.infoView.setText(toast);
                    builder.title.setText("");
                    builder.title.setVisibility(View.VISIBLE);
                    String cancel = MyApplication.appContext.getString(R.string.cancel);
                    builder.cancelButton.setText(cancel);
                    // The cancel button reaches noConnectDialog through a forwarder, so the dialog
                    // field must be set before the user can tap it; the show line does that.
                    builder.listener = new NoConnectDismissListener(noConnectDialog);
                    builder.cancelButton.setOnClickListener(new NoConnectForwarder(builder));
                    builder.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    builder.dialog.setContentView(builder.root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    builder.dialog.setCancelable(true);
                    builder.dialog.setCanceledOnTouchOutside(false);
                    (noConnectDialog.dialog = builder.dialog).show();
                }
                break;
            case 6:
                if(null != listPresenter) {
                    // Marks the search as a refresh, so the message 5 that follows closes the
                    // refresh header.
                    pendingAction = 1;
                    listPresenter.startSearch();
                }
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("EvleMex2","SearchActivity:requestCode:" + requestCode + " resultCode:" + resultCode);
        if(100 == requestCode) {
            if(Activity.RESULT_OK == resultCode) {
                finish();
            }
        } else {
            switch (requestCode) {
                case 1000:
                    SearchViewModel presenter = listPresenter;
                    // The manager callback and the reads of pendingItemPosition and pendingTarget
                    // all run under the presenter's monitor.
                    synchronized (presenter) {
                        EvleMexManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
                        Log.d("dbgtag", "resultData:" + resultCode);
                        if (resultCode == Activity.RESULT_OK) {
                            int index = presenter.pendingItemPosition;
                            if (index >= 0) {
                                presenter.connectDevice(index, presenter.pendingTarget);
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("EvleMex2","######SearchActivity onCreate");
        EvleMexManager.getInstance().register(this);
        listPresenter = new SearchViewModel(this, messageHandler);
        listPresenter.host = this;

        ListView devList = findViewById(R.id.list);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.mRefreshListener = new SearchCallback(this);
        refreshLayout.mEnableRefresh = true;//开启刷新
        refreshLayout.mEnableLoadMore = false;//禁用加载

        devList.setAdapter(listPresenter.adapter);
        devList.setOnItemClickListener(new SearchItemClickListener(this));

        drawerLayout = findViewById(R.id.drawer_layout);
        TextView version = drawerLayout.findViewById(R.id.setting_layout).findViewById(R.id.tv_app_version);
        try {
            // A failed package lookup is only printed, and the version text is left unset.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = getString(R.string.app_name) + " v" +info.versionName;
            version.setText(appVersion);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ImageView setting = findViewById(R.id.setting);
        setting.setOnClickListener(new DrawerOpenListener(this));
        progressBar = findViewById(R.id.refProgress);

        int sdkInt = Build.VERSION.SDK_INT;
        ShareLog.log("requestNotificationPermission：" + sdkInt);
        // From API 33 notifications need the POST_NOTIFICATIONS runtime permission. Older releases
        // only check whether notifications are enabled.
        if (sdkInt >= 33){
            ShareLog.log("requestNotificationPermission：111");
            // Any result other than PERMISSION_DENIED counts as granted and ends setup here.
            if (ContextPermissions.checkPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_DENIED) {
                return;
            }
            ShareLog.log("requestNotificationPermission：222");
            boolean showRationale = (VersionCheck.isTiramisuOrLater() || !TextUtils.equals(android.Manifest.permission.POST_NOTIFICATIONS,
                    android.Manifest.permission.POST_NOTIFICATIONS)) && sdkInt >= 23
                    ? PermissionRequester.Api23.shouldShowRationale(this, android.Manifest.permission.POST_NOTIFICATIONS) : false;
            // Until the question has been refused once (no rationale yet, as at first launch) the
            // permission is requested with code 1002; after a refusal control falls through to the
            // settings screen.
            if (!showRationale) {
                PermissionRequester.requestPermissions(this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        1002);
                return;
            }
        } else if (new NotificationChecker(this).areNotificationsEnabled()) {
            return;
        }
        // Notifications are not allowed: open the app's notification settings,
        // falling back to the app details page
        try {
            // Opens the app's notification settings with the package and uid extras. If starting
            // it throws, the catch opens the app details page for this package instead.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);

        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.d("EvleMex2","#########SearchActivity onDestroy");
        EvleMexManager.getInstance().unregister(this);
        Process.killProcess(Process.myPid());
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            listPresenter.stopSearch();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        ShareLog.log("onRequestPermissionsResult");

        // Because && binds tighter than ||, retryConnect runs for every request code except 1002,
        // whatever the grant results. The 1002 notification request never triggers a retry.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED || requestCode != 1002) {
            listPresenter.retryConnect();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    public final void onResume() {
        super.onResume();
        EvleMexManager.getInstance().bindService(this);
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

}
