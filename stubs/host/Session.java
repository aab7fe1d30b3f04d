// Host stand-in: starts the app under Robolectric as Android would and lets a person drive it by typed lines.
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * The served host: Robolectric makes the Application from the manifest; this class plays the rest
 * of the system. It starts the launcher activity, creates the services the app starts or binds,
 * opens the app's own activities and stands for the system screens (home, settings, screen-capture
 * consent, permission questions), delivers results, and turns typed lines into taps, keys and
 * gestures. The main looper is kept running with the real time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h720dp-xhdpi", shadows = {HostCodec.class, HostAudioPolicy.class, HostCompatibility.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Session {
    private static final String HELP = "commands: show | tap <text|id|row N [text|id]> | longpress <text|id|row N [text|id]> | type <id|hint> <text>"
            + " | pull | back | grant | deny | notify | open | wait <ms> | png <file> | quit";

    /** One screen of the task: an activity of the app, or a system screen it opened. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        String system;
        Intent intent;
        Activity caller;
        ShadowActivity.PermissionsRequest question;
        boolean stopped;

        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final List<Screen> task = new ArrayList<>();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ComponentName, Boolean> stopAsked = new HashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> questions = new HashMap<>();
    private int startId;
    private int boundCount;
    private int unboundCount;
    private int toastCount;
    private Dialog lastDialog;
    private boolean ended;
    private long realAtPump = System.nanoTime() / 1000000;

    @Test
    public void run() throws Exception {
        launch();
        say(HELP);

        @SuppressWarnings("unchecked")
        BlockingQueue<String> lines = (BlockingQueue<String>) System.getProperties().get("host.lines");
        while (!ended) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            pump();
            if (line == null || line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            run(line.trim());
            System.out.flush();
        }
    }

    /** Runs one command line as if typed, and returns what the session printed meanwhile. */
    public String run(String line) throws Exception {
        int from = said.length();
        try {
            command(line);
        } catch (Throwable e) {
            say("error: " + e);
            e.printStackTrace(System.out);
        }
        pump();
        return said.substring(from);
    }

    /** Sets up the phone and opens the launcher activity from the manifest, as Android does at a tap on the icon. */
    public void launch() throws Exception {
        // Frames follow the clock, which follows the real time: a running animation must not push it ahead.
        ShadowChoreographer.setPaused(true);
        HostCodec.reset();
        setUpWifi();
        setUpAudioPolicy();
        setUpSound();
        pump();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
        }
        ActivityInfo info = launchers.get(0).activityInfo;
        Intent launch = new Intent(main).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch.setPackage(null);
        say("launch " + info.name);
        startOwnActivity(launch, null);
        pump();
    }

    // ---- the phone's state

    /** Connected Wi-Fi at 127.0.0.1 with a host netmask, so the app's own address and broadcast stay on loopback. */
    private void setUpWifi() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setSSID("loopback");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Media plays at a middle volume; a recording gets silence at the pace of its sample rate, as a capture does. */
    private void setUpSound() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(1000L * size / record.getChannelCount() / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                java.util.Arrays.fill(samples, offset, offset + size, (short) 0);
                return size;
            }
        });
    }

    /** Android's audio service takes a playback-capture policy made with a granted projection and names it. */
    private static void setUpAudioPolicy() throws Exception {
        Method getService = AudioManager.class.getDeclaredMethod("getService");
        getService.setAccessible(true);
        Object service = getService.invoke(null);
        int[] policies = {0};
        Object answering = Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {IAudioService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("registerAudioPolicy")) {
                        return "host-audio-policy-" + (++policies[0]);
                    }
                    try {
                        return method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        Field field = AudioManager.class.getDeclaredField("sService");
        field.setAccessible(true);
        field.set(null, answering);
    }

    // ---- the commands

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "show":
                show();
                break;
            case "tap":
                touch(arg, false);
                break;
            case "longpress":
                touch(arg, true);
                break;
            case "type":
                type(arg);
                break;
            case "pull":
                pull();
                break;
            case "back":
                back();
                break;
            case "grant":
                answer(true);
                break;
            case "deny":
                answer(false);
                break;
            case "notify":
                notificationButton();
                break;
            case "open":
                open();
                break;
            case "wait":
                long until = System.currentTimeMillis() + Long.parseLong(arg);
                while (System.currentTimeMillis() < until && !ended) {
                    Thread.sleep(10);
                    pump();
                }
                break;
            case "png":
                png(arg.isEmpty() ? "screen.png" : arg);
                break;
            case "quit":
                ended = true;
                break;
            default:
                say(HELP);
        }
    }

    private void touch(String what, boolean longPress) {
        View root = topRoot();
        if (root == null) {
            say("no app window on top");
            return;
        }
        if (what.startsWith("row ")) {
            AdapterView<?> list = find(root, AdapterView.class);
            if (list == null) {
                say("no list on the screen");
                return;
            }
            String[] rowArgs = what.substring(4).trim().split("\\s+", 2);
            int position = Integer.parseInt(rowArgs[0]);
            if (position < 0 || position >= list.getCount()) {
                say("the list has " + list.getCount() + " rows");
                return;
            }
            // A row scrolled off the screen gives null here, yet its click still reaches the
            // list's listener, which a finger on Android could not do.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            if (rowArgs.length == 1) {
                itemClick(list, row, position, longPress);
                return;
            }
            // "row N what": the view matching what inside that row
            root = row;
            what = rowArgs[1];
        }
        // Views scrolled out of sight or covered by others still match here, though a real finger
        // could not reach them.
        View view = findView(root, what);
        if (view == null) {
            say("nothing on the screen matches \"" + what + "\"");
            return;
        }
        for (View v = view; v != null; ) {
            if (longPress ? v.isLongClickable() : (v.isClickable() || v.hasOnClickListeners())) {
                // The click is performed directly, so touch listeners and the views' touch
                // handling never see it, unlike a real tap.
                boolean done = longPress ? v.performLongClick() : v.performClick();
                say((longPress ? "long-pressed " : "tapped ") + describe(v) + (done ? "" : " (nothing handled it)"));
                return;
            }
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                itemClick(list, v, list.getPositionForView(v), longPress);
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
        say(describe(view) + " does not react to a " + (longPress ? "long press" : "tap"));
    }

    private void itemClick(AdapterView<?> list, View row, int position, boolean longPress) {
        long id = list.getItemIdAtPosition(position);
        if (longPress) {
            AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
            // A context menu registered for the list is never shown here, though Android opens it
            // when no listener handles the long press.
            if (listener == null) {
                say("the list does not react to a long press");
                return;
            }
            listener.onItemLongClick(list, row, position, id);
        } else {
            list.performItemClick(row, position, id);
        }
        say((longPress ? "long-pressed" : "tapped") + " row " + position);
    }

    private void type(String arg) {
        String target;
        String text;
        if (arg.startsWith("\"") && arg.indexOf('"', 1) > 0) {
            target = arg.substring(1, arg.indexOf('"', 1));
            text = arg.substring(arg.indexOf('"', 1) + 1).trim();
        } else {
            String[] parts = arg.split("\\s+", 2);
            target = parts[0];
            text = parts.length > 1 ? parts[1] : "";
        }
        View root = topRoot();
        List<View> fields = new ArrayList<>();
        collect(root, EditText.class, fields);
        for (View v : fields) {
            EditText field = (EditText) v;
            CharSequence hint = field.getHint();
            if (target.equals(idName(field)) || (hint != null && hint.toString().toLowerCase().contains(target.toLowerCase()))) {
                field.requestFocus();
                // The text replaces the whole field at once, with no key events or editor action,
                // unlike typing on a keyboard. Text watchers still see the change.
                field.setText(text);
                field.setSelection(field.length());
                say("typed \"" + text + "\" into " + describe(field));
                return;
            }
        }
        say("no text field matches \"" + target + "\"");
    }

    /** A finger drags the refresh layout down from its top and lets go. */
    private void pull() {
        View root = topRoot();
        View layout = null;
        List<View> all = new ArrayList<>();
        collect(root, View.class, all);
        for (View v : all) {
            if (v.getClass().getSimpleName().endsWith("RefreshLayout")) {
                layout = v;
                break;
            }
        }
        if (layout == null) {
            say("no refresh layout on the screen");
            return;
        }
        int[] at = new int[2];
        layout.getLocationInWindow(at);
        float x = at[0] + layout.getWidth() / 2f;
        float y = at[1] + 10;
        float distance = 200 * layout.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        Activity activity = topActivity();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y + distance * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 180, MotionEvent.ACTION_UP, x, y + distance, 0));
        say("pulled down " + describe(layout));
    }

    /** The back key goes to the top window: an open dialog first, else the activity. */
    private void back() {
        Screen top = top();
        if (top == null) {
            say("no screen");
            return;
        }
        if (top.system != null) {
            if ("home screen".equals(top.system)) {
                say("on the home screen; \"open\" returns to the app");
                return;
            }
            leaveSystemScreen(top, false);
            return;
        }
        Dialog dialog = topDialog();
        View target = dialog != null ? dialog.getWindow().getDecorView() : top.activity().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        target.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        target.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        say("back" + (dialog != null ? " (to the dialog)" : ""));
    }

    private void answer(boolean grant) {
        for (int i = task.size() - 1; i >= 0; i--) {
            Screen screen = task.get(i);
            if (screen.system != null && screen.system.startsWith("asks")) {
                leaveSystemScreen(screen, grant);
                return;
            }
        }
        say("nothing is asked");
    }

    /** The launcher icon again: leaves the home or settings screen for the app's top activity. */
    private void open() {
        Screen top = top();
        if (top == null || top.system == null) {
            say("the app is already in front");
            return;
        }
        leaveSystemScreen(top, false);
    }

    /** Taps the button of the app's foreground notification (its content intent when it has none). */
    private void notificationButton() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        for (ServiceController<? extends Service> service : services.values()) {
            int id = shadowOf(service.get()).getLastForegroundNotificationId();
            if (id != 0) {
                notification = shadowOf(manager).getNotification(id);
                if (notification == null) {
                    notification = shadowOf(service.get()).getLastForegroundNotification();
                }
            }
        }
        if (notification == null) {
            say("no foreground notification");
            return;
        }
        PendingIntent button = notification.contentView != null ? clickIntent(notification.contentView) : null;
        PendingIntent intent = button != null ? button : notification.contentIntent;
        if (intent == null) {
            say("the notification has nothing to tap");
            return;
        }
        intent.send();
        say("tapped the notification " + (button != null ? "button" : "(no button: its body)"));
    }

    /** The first click intent set on a view of the remote views. */
    private static PendingIntent clickIntent(RemoteViews views) throws Exception {
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Object list = actions.get(views);
        if (list == null) {
            return null;
        }
        for (Object action : (Collection<?>) list) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                Field response = action.getClass().getDeclaredField("mResponse");
                response.setAccessible(true);
                Object remote = response.get(action);
                Field pending = remote.getClass().getDeclaredField("mPendingIntent");
                pending.setAccessible(true);
                return (PendingIntent) pending.get(remote);
            }
        }
        return null;
    }

    private void show() {
        Screen top = top();
        if (top == null) {
            say("no screen");
            return;
        }
        if (top.system != null) {
            say("system screen: " + top.system);
        }
        Activity activity = topActivity();
        if (activity == null) {
            return;
        }
        say("screen: " + activity.getClass().getSimpleName() + (top.system != null ? " (under it)" : ""));
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView(), out, "  ");
        Dialog dialog = topDialog();
        if (dialog != null) {
            out.append("  dialog:\n");
            print(dialog.getWindow().getDecorView(), out, "    ");
        }
        said.append(out);
        System.out.print(out);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            say("latest toast: " + toast);
        }
        for (ServiceController<? extends Service> service : services.values()) {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(manager).getNotification(shadowOf(service.get()).getLastForegroundNotificationId());
            if (notification == null) {
                notification = shadowOf(service.get()).getLastForegroundNotification();
            }
            if (notification != null && notification.contentView != null) {
                StringBuilder row = new StringBuilder();
                rowText(notification.contentView.apply(app, null), row);
                say("notification:" + row);
            }
        }
    }

    private void png(String file) throws Exception {
        Activity activity = topActivity();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = topDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            Rect place = new Rect();
            Gravity.apply(params.gravity == 0 ? Gravity.CENTER : params.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, root.getWidth(), root.getHeight()), params.x, params.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    // ---- the system's side: services, activities, results

    /** Runs the main looper up to the real time and answers what the app asked of the system meanwhile. */
    private void pump() throws Exception {
        for (int round = 0; round < 10; round++) {
            long real = System.nanoTime() / 1000000;
            // a slow step of the host (a first class load) moves the clock 100 ms at most, so the app's
            // timers on other threads (the 4 s search) are not all due at once
            long behind = Math.min(real - realAtPump, 100);
            // Unlike on Android, the lost time is never made up: a 2 s stall leaves the main clock
            // 1.9 s behind the real time for good.
            realAtPump = real;
            try {
                if (behind > 0) {
                    mainLooper.idleFor(behind, TimeUnit.MILLISECONDS);
                } else {
                    mainLooper.idle();
                }
            } catch (Throwable e) {
                say("the app threw: " + e);
                e.printStackTrace(System.out);
            }
            if (!serveSystem()) {
                break;
            }
        }
        if (HostCodec.wanted && topActivity() != null) {
            // Only the top activity's window is drawn. Open dialogs, a system screen over it such
            // as the home screen, and the status bar never reach the recording, unlike a capture
            // on Android.
            View window = topActivity().getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            HostCodec.show(shot);
        }
        report();
    }

    /** One pass over the app's requests; true when something was done, so the looper runs again. */
    private boolean serveSystem() throws Exception {
        boolean acted = false;
        // services: a bind is recorded like a start; the new bindings are the last ones of the batch
        List<Intent> asked = new ArrayList<>();
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            asked.add(intent);
        }
        int bound = host.getBoundServiceConnections().size();
        int unbound = host.getUnboundServiceConnections().size();
        int binds = Math.max(0, bound - boundCount + Math.max(0, unbound - unboundCount));
        boundCount = bound;
        unboundCount = unbound;
        for (int i = 0; i < asked.size(); i++) {
            serveService(asked.get(i), i >= asked.size() - binds);
            acted = true;
        }
        for (Intent intent; (intent = host.getNextStoppedService()) != null; ) {
            ComponentName name = component(intent);
            if (name != null) {
                stopAsked.put(name, true);
            }
        }
        for (ComponentName name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> service = services.get(name);
            boolean stopped = Boolean.TRUE.equals(stopAsked.get(name)) || shadowOf(service.get()).isStoppedBySelf();
            // one unbindService drops every binding of that connection, as on Android
            List<Object> stillBound = new ArrayList<>(host.getBoundServiceConnections());
            stillBound.removeAll(host.getUnboundServiceConnections());
            // A service that was only bound, never started, stays alive here after its last
            // unbind, where Android destroys it.
            if (stopped && stillBound.isEmpty()) {
                service.destroy();
                services.remove(name);
                stopAsked.remove(name);
                say("service " + name.getShortClassName() + " destroyed");
                acted = true;
            }
        }
        // activities started by the app
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                continue; // the question is taken from the activity below
            }
            Activity caller = topActivity();
            ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
            if (info != null && info.packageName.equals(app.getPackageName())) {
                startOwnActivity(intent, caller);
            } else {
                startSystemScreen(intent, caller);
            }
            acted = true;
        }
        // permission questions
        for (Screen screen : new ArrayList<>(task)) {
            Activity activity = screen.activity();
            if (activity == null) {
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Every request shows a question here, even for permissions already granted, which
            // Android answers at once without asking.
            if (request != null && questions.get(activity) != request) {
                questions.put(activity, request);
                Screen question = new Screen();
                question.system = "asks: permission " + String.join(", ", request.requestedPermissions) + " (grant/deny)";
                question.caller = activity;
                question.question = request;
                cover(question, false);
                acted = true;
            }
        }
        // activities that finished
        for (int i = task.size() - 1; i >= 0; i--) {
            Screen screen = task.get(i);
            Activity activity = screen.activity();
            if (activity != null && activity.isFinishing()) {
                finishActivity(screen);
                acted = true;
            }
        }
        if (ShadowProcess.wasKilled(Process.myPid()) && !ended) {
            say("the app killed its process: the session ends");
            ended = true;
        }
        return acted;
    }

    private void serveService(Intent intent, boolean bind) throws Exception {
        ComponentName name = component(intent);
        if (name == null || !name.getPackageName().equals(app.getPackageName())) {
            say("the app asked for an unknown service: " + intent);
            return;
        }
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
            service = Robolectric.buildService(type, intent).create();
            services.put(name, service);
            // Robolectric reads the binder when bindService is called, so the host has it ready
            // from the start; Android hands every binding of the service this one binder.
            IBinder binder = service.get().onBind(intent);
            host.setComponentNameAndServiceForBindService(name, binder);
            say("service " + name.getShortClassName() + " created");
        }
        if (!bind) {
            stopAsked.remove(name);
            service.startCommand(0, ++startId);
        }
    }

    private ComponentName component(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return null;
        }
        ServiceInfo service = info.serviceInfo;
        return new ComponentName(service.packageName, service.name);
    }

    private void startOwnActivity(Intent intent, Activity caller) throws Exception {
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
        Screen below = top();
        Screen screen = new Screen();
        screen.intent = intent;
        screen.caller = caller;
        if (below != null && below.activity() != null) {
            below.controller.pause();
        }
        // Every start pushes a new screen. Launch modes and flags such as FLAG_ACTIVITY_CLEAR_TOP,
        // which Android honours, are ignored.
        screen.controller = Robolectric.buildActivity(type, intent).setup();
        task.add(screen);
        if (below != null && below.activity() != null) {
            below.controller.stop();
            below.stopped = true;
        }
        say("screen " + type.getSimpleName() + " opened");
    }

    // Activities of other apps never run. Each stands as a named screen until back or open leaves
    // it.
    private void startSystemScreen(Intent intent, Activity caller) {
        Screen screen = new Screen();
        screen.intent = intent;
        screen.caller = caller;
        MediaProjectionManager projection = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        boolean consent = projection.createScreenCaptureIntent().filterEquals(intent)
                || (intent.getComponent() != null && intent.getComponent().getClassName().contains("MediaProjection"));
        if (consent) {
            screen.system = "asks: screen capture (grant/deny)";
        } else if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            screen.system = "home screen";
        } else {
            screen.system = "opened " + (intent.getAction() != null ? intent.getAction() : String.valueOf(intent.getComponent()))
                    + " (back returns)";
        }
        say("-> " + screen.system);
        cover(screen, !consent);
    }

    /** Puts a system screen over the app: its activity pauses, and stops when fully covered. */
    private void cover(Screen screen, boolean full) {
        Screen below = top();
        task.add(screen);
        if (below != null && below.activity() != null) {
            below.controller.pause();
            if (full) {
                below.controller.stop();
                below.stopped = true;
            }
        }
    }

    /** Leaves a system screen: the consent and permission answers are delivered, then the app comes back. */
    private void leaveSystemScreen(Screen screen, boolean granted) {
        task.remove(screen);
        Screen top = top();
        if (top != null && top.stopped) {
            top.controller.restart();
            top.stopped = false;
        }
        if (screen.question != null) {
            String[] permissions = screen.question.requestedPermissions;
            int[] results = new int[permissions.length];
            // One answer goes to every permission asked, where Android asks about each permission
            // group separately.
            for (int i = 0; i < results.length; i++) {
                results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            if (granted) {
                host.grantPermissions(permissions);
            } else {
                host.denyPermissions(permissions);
            }
            // Android ends the activity's pending request when it delivers the answer, so a later question is asked too.
            org.robolectric.util.ReflectionHelpers.setField(screen.caller, "mHasCurrentPermissionsRequest", false);
            screen.caller.onRequestPermissionsResult(screen.question.requestCode, permissions, results);
            say((granted ? "granted " : "denied ") + String.join(", ", permissions));
        } else if (screen.system.startsWith("asks")) {
            Intent data = null;
            if (granted) {
                Bundle extras = new Bundle();
                extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projectionGrant());
                data = new Intent().putExtras(extras);
            }
            shadowOf(screen.caller).receiveResult(screen.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
            say((granted ? "granted" : "denied") + " screen capture");
        } else {
            // No result reaches a caller that started this screen for a result, where Android
            // would deliver RESULT_CANCELED.
            say("left the " + screen.system);
        }
        if (top != null && top.activity() != null && top == top() && !top.activity().isFinishing()) {
            top.controller.resume();
        }
    }

    /** A finished activity leaves the task; the one below gets its result and comes back. */
    private void finishActivity(Screen screen) {
        boolean wasTop = screen == top();
        Activity activity = screen.activity();
        if (wasTop) {
            screen.controller.pause();
        }
        task.remove(screen);
        Screen top = top();
        if (wasTop && top != null && top.activity() != null) {
            if (top.stopped) {
                top.controller.restart();
                top.stopped = false;
            }
            // A result is delivered only when the finished screen was on top and its caller sits
            // right below. Android delivers it to the caller in any case, on its next resume.
            if (screen.caller == top.activity()) {
                ShadowActivity finished = shadowOf(activity);
                shadowOf(top.activity()).receiveResult(screen.intent, finished.getResultCode(), finished.getResultIntent());
            }
            if (!top.activity().isFinishing()) {
                top.controller.resume();
            }
        }
        if (!screen.stopped) {
            screen.controller.stop();
        }
        screen.controller.destroy();
        say("screen " + activity.getClass().getSimpleName() + " closed");
        if (top() == null || topActivity() == null) {
            say("the app has no screen left");
        }
    }

    /** The screen-capture grant the consent screen returns: the projection the system would hand over. */
    private static IBinder projectionGrant() {
        Binder token = new Binder();
        List<IMediaProjectionCallback> callbacks = new ArrayList<>();
        Object projection = Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return token;
                        case "start":
                        case "registerCallback":
                            callbacks.add((IMediaProjectionCallback) args[0]);
                            return null;
                        case "unregisterCallback":
                            callbacks.remove(args[0]);
                            return null;
                        case "stop":
                            for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
                                callback.onStop();
                            }
                            return null;
                        case "canProjectAudio":
                        case "canProjectVideo":
                        case "isValid":
                            return true;
                        case "canProjectSecureVideo":
                            return false;
                        case "applyVirtualDisplayFlags":
                            return args[0];
                        case "getTaskId":
                            return -1;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "screen capture grant";
                        default:
                            return null;
                    }
                });
        token.attachInterface((IInterface) projection, "android.media.projection.IMediaProjection");
        return token;
    }

    // ---- what the person sees

    /** Prints what came up by itself since the last look: toasts and dialogs. */
    private void report() {
        int count = ShadowToast.shownToastCount();
        if (count != toastCount) {
            toastCount = count;
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = topDialog();
        if (dialog != lastDialog) {
            lastDialog = dialog;
            if (dialog != null) {
                StringBuilder out = new StringBuilder();
                print(dialog.getWindow().getDecorView(), out, "    ");
                say("dialog opened:");
                said.append(out);
                System.out.print(out);
            } else {
                say("dialog closed");
            }
        }
    }

    private Screen top() {
        return task.isEmpty() ? null : task.get(task.size() - 1);
    }

    private Activity topActivity() {
        for (int i = task.size() - 1; i >= 0; i--) {
            if (task.get(i).activity() != null) {
                return task.get(i).activity();
            }
        }
        return null;
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The window that gets touches: the open dialog, else the top activity's. */
    private View topRoot() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        Activity activity = topActivity();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The first shown view whose text is the given one, else whose text holds it, else whose id is it. */
    private View findView(View root, String what) {
        List<View> views = new ArrayList<>();
        collect(root, View.class, views);
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(what)) {
                return v;
            }
        }
        for (View v : views) {
            if (v instanceof TextView && ((TextView) v).getText().toString().toLowerCase().contains(what.toLowerCase())) {
                return v;
            }
        }
        for (View v : views) {
            CharSequence description = v.getContentDescription();
            if (what.equals(idName(v)) || (description != null && description.toString().equalsIgnoreCase(what))) {
                return v;
            }
        }
        return null;
    }

    private static <T> T find(View root, Class<T> type) {
        List<View> views = new ArrayList<>();
        collect(root, type, views);
        return views.isEmpty() ? null : type.cast(views.get(0));
    }

    /** The shown views of the type, in drawing order. */
    private static void collect(View view, Class<?> type, List<View> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, out);
            }
        }
    }

    private void print(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            out.append(indent).append("list ").append(id == null ? "" : id).append(": ").append(list.getCount()).append(" rows\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                rowText(list.getChildAt(i), row);
                out.append(indent).append("  row ").append(list.getFirstVisiblePosition() + i).append(':').append(row).append('\n');
            }
            return;
        }
        if (view.getClass().getSimpleName().equals("DrawerLayout")) {
            boolean open = false;
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                    int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
                    int side = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
                    open |= gravity != -1 && (side == Gravity.LEFT || side == Gravity.RIGHT) && child.getVisibility() == View.VISIBLE;
                }
            }
            out.append(indent).append("drawer ").append(open ? "open" : "closed").append('\n');
        }
        String line = viewText(view);
        if (line != null) {
            out.append(indent).append(line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), out, indent);
            }
        }
    }

    private void rowText(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = viewText(view);
        if (text != null) {
            out.append(' ').append(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                rowText(group.getChildAt(i), out);
            }
        }
    }

    /** One view as a line: its kind, id, text and state; null for views that show nothing to read. */
    private String viewText(View view) {
        String id = idName(view);
        String tag = id == null ? "" : "[" + id + "] ";
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            return tag + "field \"" + field.getText() + "\"" + (field.getHint() != null ? " hint \"" + field.getHint() + "\"" : "")
                    + (field.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod ? " (masked)" : "");
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (checked)" : " (unchecked)") : "";
            if (text.getText().length() == 0 && state.isEmpty()) {
                return null;
            }
            return tag + "\"" + text.getText() + "\"" + state + (view.isEnabled() ? "" : " (disabled)");
        }
        if (view instanceof ImageView && id != null) {
            ImageView image = (ImageView) view;
            String drawable = "";
            if (image.getDrawable() != null) {
                int res = shadowOf(image.getDrawable()).getCreatedFromResId();
                drawable = res != 0 ? " " + entryName(res) : "";
            }
            return tag + "image" + drawable;
        }
        return null;
    }

    private String idName(View view) {
        return view.getId() == View.NO_ID ? null : entryName(view.getId());
    }

    private String entryName(int res) {
        try {
            return app.getResources().getResourceEntryName(res);
        } catch (Exception e) {
            return null;
        }
    }

    private String describe(View view) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = idName(view);
        return view.getClass().getSimpleName() + (id == null ? "" : " " + id) + text;
    }

    private static final StringBuilder said = new StringBuilder();

    private static void say(String line) {
        said.append(line).append('\n');
        System.out.println(line);
    }
}
