package app.sort;

import static org.junit.Assert.assertEquals;

import app.evlemex.ServerInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The order of the device list: digit runs compare by value, wherever they end. */
public class AlphanumericComparatorTest {
    @Test
    public void digitRunsCompareByValueThenByLength() {
        List<ServerInfo> devices = new ArrayList<>();
        for (String name : new String[] {"Box 12a", "Box 9b", "Box 10", "Box", "Box 9", "a12", "a09", "Alpha", "Box 1x"}) {
            ServerInfo device = new ServerInfo();
            device.name = name;
            devices.add(device);
        }
        devices.sort(new AlphanumericComparator(Collator.getInstance(Locale.CHINA)));
        List<String> names = new ArrayList<>();
        for (ServerInfo device : devices) {
            names.add(device.name);
        }
        // Digit runs compare by value, so 9 comes before 10 and 12, and a09 before a12. A bare
        // prefix such as Box comes before the longer names.
        assertEquals(Arrays.asList("a09", "a12", "Alpha", "Box", "Box 1x", "Box 9", "Box 9b", "Box 10", "Box 12a"), names);
    }
}
