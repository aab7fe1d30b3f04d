package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.core.framework.remote.MediaService;

import org.junit.Test;
import org.robolectric.Robolectric;

import receiver.Box;

/** Sharing, full screen and the notification button, against a box connected by its address. */
public class ShareTest extends AppTest {
    private Box connect(boolean encrypt) throws Exception {
        Box box = receiver.addBox("Alpha", null, "WMB2");
        box.encrypt = encrypt;
        startApp();
        // Connecting by address skips the search list.
        run("tap Other device", "grant", "grant", "type input_ip_dialog_edittext " + box.address, "tap OK");
        await(() -> show().contains("\"Connected\""));
        return box;
    }

    private String show() throws Exception {
        return run("show");
    }

    /** Lets the app run until the condition holds, for up to 20 s. */
    private void await(Check condition) throws Exception {
        assertTrue("timed out; the box got:\n" + String.join("\n", receiver.lines()), within(20000, condition));
    }

    private boolean streamed() {
        // Streaming counts as started only once SPS, PPS, a key frame and audio have all arrived.
        return receiver.count("video.SPS") > 0 && receiver.count("video.PPS") > 0 && receiver.count("video.IDR") > 0
                && receiver.count("audio.pcm") > 0;
    }

    @Test
    public void shareButtonStreamsScreenAndSoundAKeyFrameOnRequestUntilTheBoxStopsIt() throws Exception {
        Box box = connect(false);
        run("tap Share screen");
        await(() -> streamed());
        String screen = show();
        assertTrue(screen, screen.contains("system screen: home screen") && screen.contains("\"Sharing\" (checked)"));
        // Counted before the request, so the requested key frame is told apart from the first one.
        int keyFrames = receiver.count("video.IDR");
        box.requestKeyFrame();
        await(() -> receiver.count("video.IDR") > keyFrames);
        box.requestStopShare();
        await(() -> show().contains("\"Share screen\""));
    }

    @Test
    public void encryptedMediaIsDecryptedByTheBox() throws Exception {
        connect(true);
        run("tap Share screen");
        await(() -> streamed() && receiver.count("video.decrypted") > 0 && receiver.count("audio.decrypted") > 0);
        // Every decrypt must have succeeded, not only some of them.
        assertTrue(receiver.count("video.decryptFailed") + receiver.count("audio.decryptFailed") == 0);
    }

    @Test
    public void refusedShareSaysSharingFailed() throws Exception {
        connect(false).refuseShare(true);
        run("tap Share screen");
        await(() -> show().contains("toast: Screen sharing failed"));
    }

    @Test
    public void fullScreenNeedsSharingAndFollowsButtonAndBox() throws Exception {
        Box box = connect(false);
        // Full screen before sharing is refused with a toast.
        assertTrue(run("tap Full screen").contains("toast: Please start screen sharing first"));
        run("tap Share screen");
        await(() -> receiver.count("video.IDR") > 0);
        // open brings the app back from the home screen that sharing left it on.
        run("open", "tap Full screen");
        // Exactly one full-screen line comes from the button, and a second comes from the box's
        // own request.
        await(() -> receiver.lines().stream().filter(l -> l.contains("(full screen)")).count() == 1);
        box.requestFullShare();
        await(() -> receiver.lines().stream().filter(l -> l.contains("(full screen)")).count() == 2);
    }

    @Test
    public void notificationButtonStopsAndRestartsSharing() throws Exception {
        connect(false);
        run("tap Share screen");
        await(() -> show().contains("[summary] \"Tap to stop sharing\""));
        // Each notify taps the notification button, toggling the share.
        run("notify");
        await(() -> receiver.lines().stream().anyMatch(l -> l.contains("share stopped"))
                && show().contains("[summary] \"Tap to start sharing\""));
        run("notify");
        // The restart shows up as a second share granted.
        await(() -> show().contains("\"Tap to stop sharing\"")
                && receiver.lines().stream().filter(l -> l.contains("share granted")).count() == 2);
    }

    @Test
    public void foregroundNotificationHasItsChannelAndIcon() {
        // Built without the app session, only to read the foreground notification that create
        // posts.
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(notification.toString(), "shareScreen".equals(notification.getChannelId()) && notification.getSmallIcon() != null);
        service.onDestroy();
    }
}
