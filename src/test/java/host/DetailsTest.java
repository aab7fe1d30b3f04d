package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.evlemex.EvleMexManager;
import app.evlemex.ServerInfo;

import receiver.Box;

public class DetailsTest extends AppTest {
    /** Starts the app, connects the first box (answering the questions and the password lines) and opens its details. */
    private String openDetails(String... password) throws Exception {
        startApp();
        // With one box added, row 1 is the Other device row, so the first search has listed the
        // box.
        until(".*row 1:.*");
        run("tap row 0", "grant", "grant");
        // For a box without a password no lines are given, and this does nothing.
        run(password);
        until(".*icon_list_item_device_connected.*");
        run("tap row 0");
        return until(".*screen: DetailActivity.*");
    }

    @Test
    public void connectedRowOpensDetailsWhosePasswordAndShareRowsWork() throws Exception {
        receiver.addBox("Alpha", "1234", "WMB2");
        String screen = openDetails("type input_ip_dialog_password_edittext 1234", "tap OK");
        // 1234 is shown as eight asterisks, so the mask does not reveal the length.
        assertTrue(screen, screen.matches("(?s).*\\[info_title\\] \"Device name\" \\[info_text\\] \"Alpha\".*\"Version\" \\[info_text\\] \"1.0\""
                + ".*\"IP address\" \\[info_text\\] \"127.0.0.2\".*\"Password\" \\[info_text\\] \"\\*{8}\".*\"Status\" \\[info_text\\] \"Connected\""
                + ".*\"Type\" \\[info_text\\] \"WMB2\".*\"Customer\" \\[info_text\\] \"mtc4000\".*\"Full screen\".*\"Share screen\".*"));
        // Row 3 is the Password row. Its info_menu icon toggles between shown and hidden.
        run("tap row 3 info_menu");
        until(".*\"Password\" \\[info_text\\] \"1234\" \\[info_menu\\] image password_show.*");
        run("tap row 3 info_menu");
        until(".*\"Password\" \\[info_text\\] \"\\*{8}\" \\[info_menu\\] image password_not_show.*");

        // Row 8 is Share screen. Starting it sends the app to the home screen.
        run("tap row 8 info_menu");
        screen = until(".*system screen: home screen.*");
        assertTrue(screen, screen.contains("Screen sharing started") && receiver.waitFor("share granted", 100));
        // Brings the app back to the details screen.
        run("open");
        until(".*\"Status\" \\[info_text\\] \"Sharing screen\".*\"Share screen\"[^\\n]*mirror_opened.*");
        // A second tap stops the share.
        run("tap row 8 info_menu");
        assertTrue(receiver.waitFor("share stopped", 10000));
        until(".*\"Status\" \\[info_text\\] \"Connected\".*\"Share screen\"[^\\n]*mirror_closed.*");
        screen = run("back", "show");
        assertTrue(screen, screen.contains("screen DetailActivity closed") && screen.contains("screen: SearchActivity"));
    }

    @Test
    public void otherTypeHasNoFullScreenRowTheStatusFollowsItsOwnBoxOnlyAndTheBackIconReturns() throws Exception {
        Box box = receiver.addBox("Beta", null, "WMB1");
        String screen = openDetails();
        assertTrue(screen, screen.contains("\"Type\" [info_text] \"WMB1\"") && screen.contains("\"Share screen\""));
        // A WMB1 box has no Full screen row, unlike the WMB2 box above.
        assertFalse(screen, screen.contains("Full screen"));
        // Events for another device (ip 9) must leave this screen's status unchanged.
        ServerInfo other = new ServerInfo();
        other.ipAddress = 9;
        other.shareStatus = 3;
        EvleMexManager.getInstance().dispatcher.onDeviceStatus(other, 3);
        EvleMexManager.getInstance().dispatcher.onConnectStatus(other, 0);
        // 400 ms lets the app act on those events before the check.
        screen = run("wait 400", "show");
        assertTrue(screen, screen.matches("(?s).*\"Status\" \\[info_text\\] \"Connected\".*\"Share screen\"[^\\n]*mirror_closed.*"));
        box.requestDisconnect();
        screen = until(".*\"Not connected\".*");
        assertTrue(screen, screen.contains("\"Status\" [info_text] \"Not connected\""));
        // sback is the back icon in the title.
        screen = run("tap sback", "show");
        assertTrue(screen, screen.contains("screen DetailActivity closed") && screen.contains("screen: SearchActivity"));
    }
}
