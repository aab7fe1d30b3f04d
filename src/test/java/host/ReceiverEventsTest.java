package host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.evlemex.EvleMexManager;
import app.evlemex.MediaDevice;
import receiver.Box;

public class ReceiverEventsTest extends AppTest {
    /**
     * No menu anywhere, and row 0 not connected.
     */
    private static final String GONE = "(?!.*\\[delete_dev\\]).*row 0: [^\\n]*no_connected.*";

    @Test
    public void typedAddressGetsNameVersionTypeFromTheBoxThenItsDisconnectIsObeyed() throws Exception {
        Box box = receiver.addBox("Alpha", null, "WMB3");
        box.version = "2.7";
        box.hostName = "Hall";
        // The box does not answer searches, so only the typed address reaches it.
        receiver.box(1).setSearchable(false);
        startApp();
        run("wait 4500", "tap Other device", "grant", "grant", "type input_ip_dialog_edittext 127.0.0.2", "tap OK");
        until(ConnectTest.connectedFirst("Hall"));
        MediaDevice record = EvleMexManager.getInstance().getShareDevice();
        // Name, version and type come from the box's own answer.
        assertEquals("Hall 2.7 WMB3", record.name + " " + record.version + " " + record.wmbType);
        box.requestDisconnect();
        until(GONE);
    }

    @Test
    public void sixSecondsOfSilenceDisconnects() throws Exception {
        ConnectTest.startWith(this, "Alpha");
        run("tap row 0", "grant", "grant");
        until(ConnectTest.connectedFirst("Alpha"));
        // Once the box goes silent, the row must still be connected after about 5 s and gone some
        // time later.
        receiver.box(1).setSilent(true);
        run("wait 5000");
        until(ConnectTest.connectedFirst("Alpha"));
        run("wait 1500");
        until(GONE);
    }
}
