package host;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RefreshTest extends AppTest {
    @Test
    public void pullSearchesAgainDropsSilentBoxesButTheConnectedOneAndCloses() throws Exception {
        ConnectTest.startWith(this, "Alpha", "Beta", "Gamma");
        run("tap row 2", "grant", "grant");
        until(ConnectTest.connectedFirst("Gamma"));
        // Boxes 2 and 3 are Beta and Gamma. Gamma is connected, so only Beta should drop.
        receiver.box(2).setSearchable(false);
        receiver.box(3).setSearchable(false);
        assertTrue(run("pull", "show").contains("\"Refreshing...\""));
        // Beta is gone, Alpha stays second, and the refresh indicator has closed.
        until("(?!.*Refreshing).*row 0: \\[name\\] \"Gamma\"[^\\n]*connected\\n"
                + "    row 1: \\[name\\] \"Alpha\"[^\\n]*\\n    row 2: \\[name\\] \"Other device\".*");
    }
}
