package host;

import static org.junit.Assert.assertTrue;

import app.evlemex.EvleMexManager;
import app.share.SearchViewModel;

import com.zalmetia.evlemex2.SearchActivity;

import java.util.ArrayList;

import org.junit.Test;

public class SearchTest extends AppTest {
    @Test
    public void listsEveryBoxSortedByNameThenTheOtherDeviceRow() throws Exception {
        receiver.addBox("Alpha 10", null, "WMB2");
        receiver.addBox("Alpha 9", null, "WMB2");
        receiver.addBox("Beta", null, "WMB2");
        startApp();
        String screen = run("wait 4500", "show");
        // Alpha 9 was added second, so it is at .3, yet it sorts first because 9 compares below
        // 10.
        assertTrue(screen, screen.matches("(?s).*row 0: \\[name\\] \"Alpha 9\" \\[ip\\] \"127.0.0.3\".*"
                + "row 1: \\[name\\] \"Alpha 10\" \\[ip\\] \"127.0.0.2\".*row 2: \\[name\\] \"Beta\".*row 3: \\[name\\] \"Other device\".*"));
    }

    @Test
    public void aSearchEndingBeforeTheModelHasItsScreenIsTaken() throws Exception {
        startApp();
        SearchActivity screen = (SearchActivity) EvleMexManager.getInstance().context;
        // There is no assertion: the call on a fresh model only has to return without throwing.
        new SearchViewModel(screen, screen.messageHandler).onDeviceListUpdated(new ArrayList<>());
    }
}
