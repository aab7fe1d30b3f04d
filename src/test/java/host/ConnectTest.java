package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectTest extends AppTest {
    /**
     * The leading quote closes the preceding field. Then comes the connected status icon.
     */
    static final String ON = "\" \\[status\\] image icon_list_item_device_connected";

    /** The row of a connected box, and the bottom menu in. */
    static String connectedFirst(String name) {
        // [^\n]* keeps the name and the connected icon on row 0's own line.
        return ".*row 0: \\[name\\] \"" + name + "\"[^\\n]*" + ON + ".*\\[delete_dev\\] \"Connected\".*";
    }

    /** Starts boxes "NAME" or "NAME,PASSWORD" and the app, and waits until its first search has ended and listed them all. */
    static void startWith(AppTest test, String... boxes) throws Exception {
        String all = ".*";
        for (String box : boxes) {
            // A name without a comma splits into one element, which gives a null password.
            String[] nameAndPass = box.split(",");
            test.receiver.addBox(nameAndPass[0], nameAndPass.length > 1 ? nameAndPass[1] : null, "WMB2");
            all += "\\[name\\] \"" + nameAndPass[0] + "\".*";
        }
        test.startApp();
        // 4.1 s of app time pass first, so the list is checked only after the first search has
        // ended.
        test.run("wait 4100");
        test.until(all + "Other device.*");
    }

    @Test
    public void tapAsksCaptureAndAudioThenConnectsMovesFirstAndShowsMenu() throws Exception {
        startWith(this, "Alpha", "Beta");
        // Tapping a row asks for screen capture first and for audio next. Each grant moves on to
        // the next step.
        assertTrue(run("tap row 1").contains("asks: screen capture"));
        assertTrue(run("grant", "show").contains("asks: permission android.permission.RECORD_AUDIO"));
        run("grant");
        // Beta, the second box, is at 127.0.0.3. Once connected it moves up to row 0, ahead of
        // Alpha.
        until(".*row 0: \\[name\\] \"Beta\" \\[ip\\] \"127.0.0.3" + ON + ".*row 1: \\[name\\] \"Alpha\".*\\[delete_dev\\] \"Connected\".*");
    }

    @Test
    public void boxThatDoesNotAnswerGivesConnectionFailed() throws Exception {
        startWith(this, "Alpha");
        // The box is stopped after it was listed, so its row exists but the connect gets no
        // answer.
        receiver.box(1).stop();
        run("tap row 0", "grant", "grant");
        until(".*latest toast: Connection failed.*");
    }

    @Test
    public void passwordDialogMasksCancelsRefusesTheWrongAndConnectsWithTheRight() throws Exception {
        startWith(this, "Beta,1234");
        assertTrue(run("tap row 0", "grant", "grant").contains("[title_text] \"Enter the device password\""));
        assertTrue(run("tap Hide password", "type password 12", "show").contains("field \"12\" hint \"Password (if any)\" (masked)"));
        assertTrue(run("tap Cancel").contains("dialog closed"));
        // There are no grants this time: the second tap goes straight to the password dialog.
        run("tap row 0", "type password 1111", "tap OK");
        until(".*latest toast: Wrong password.*");
        run("tap row 0", "type password 1234", "tap OK");
        until(connectedFirst("Beta"));
    }

    @Test
    public void otherDeviceRowConnectsByTypedAddressOnly() throws Exception {
        startWith(this, "Alpha", "Beta,1234");
        assertTrue(run("tap row 2", "grant", "grant").contains("Connect by IP address"));
        // An empty address is refused.
        assertTrue(run("tap OK").contains("toast: Invalid IP address"));
        // 300 is out of range for a part of an IPv4 address.
        run("tap row 2", "type input_ip_dialog_edittext 300.1.1.1");
        assertTrue(run("tap OK").contains("toast: Invalid IP address"));
        run("tap row 2", "type input_ip_dialog_edittext 127.0.0.3", "type input_ip_dialog_password_edittext 1234", "tap OK");
        until(connectedFirst("Beta"));
    }

    @Test
    public void switchingAndTheConnectionButtonAskThenDisconnect() throws Exception {
        startWith(this, "Alpha", "Beta");
        run("tap row 0", "grant", "grant");
        until(connectedFirst("Alpha"));
        assertTrue(run("tap row 1").contains("Alpha is connected. Disconnect it?"));
        run("tap OK");
        String screen = until(connectedFirst("Beta"));
        assertTrue(screen, screen.contains("\"Alpha\" [ip] \"127.0.0.2\" [status] image icon_list_item_device_no_connected"));
        assertTrue(run("tap delete_dev").contains("Beta is connected. Disconnect it?"));
        run("tap OK");
        // The lookahead requires that no menu is anywhere on the screen, with both rows not
        // connected.
        until("(?!.*\\[delete_dev\\]).*row 0: [^\\n]*no_connected.*row 1: [^\\n]*no_connected.*");
        // Switching and disconnecting must not start a share on any box.
        assertFalse("a share was started unasked", receiver.lines().toString().contains("share granted"));
    }
}
