/*
 * Exercises the s062 channel screen. The device report sets the channel level labels and switch
 * states, a switch click sends one write and the switch keeps its new state, and levels go on
 * updating after a switch is set. The server refuses registration with 403 and config 0x6000 stays
 * null throughout. The update item appears only in the test that adds a HW0.62.0 firmware before
 * opening.
 */
package cn.zenmerel.s062;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity062Test {
    private Bench bench;
    private StubDevice device;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s062");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    @Test
    public void channelLevelsComeFromTheReport() {
        // The firmware is added before the screen opens, so the first update check already sees
        // it.
        bench.server.catalogue.add(new StubServer.Firmware("F0621", "S060", "HW0.62.0", "1.3", "F0601.hex"));
        MainActivity062 screen = bench.open(MainActivity062.class, device.address);
        TextView chan1 = screen.findViewById(R.id.textView_chan1);
        Bench.waitFor("channel 1", () -> "High".equals(chan1.getText().toString()));
        assertEquals("Low", ((TextView) screen.findViewById(R.id.textView_chan2)).getText().toString());
        assertEquals("High", ((TextView) screen.findViewById(R.id.textView_chan3)).getText().toString());
        assertTrue(((Switch) screen.findViewById(R.id.switch_chan8)).isChecked());
        assertFalse(((Switch) screen.findViewById(R.id.switch_chan2)).isChecked());
        Bench.waitFor("update offered", () -> Bench.menuItem(screen, R.id.ota_update).isVisible());
        assertFalse(Bench.menuItem(screen, R.id.disconnect).isVisible());
        assertTrue(bench.server.log().stream().anyMatch(l -> l.startsWith("POST /ApiV1/ac ") && l.endsWith("403 refused")));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void switchWritesOnceAndStaysWhereItIsPut() {
        MainActivity062 screen = bench.open(MainActivity062.class, device.address);
        // String.valueOf turns a null title into "null", so the wait does not throw before the
        // title is set.
        Bench.waitFor("registered", () -> String.valueOf(Bench.menuItem(screen, R.id.version).getTitle()).contains("HW0.62.0"));
        assertFalse(Bench.menuItem(screen, R.id.ota_update).isVisible());
        Switch chan2 = screen.findViewById(R.id.switch_chan2);
        chan2.performClick();
        Bench.waitFor("Set Ok", () -> "Set Ok".equals(Bench.toast()));
        // The extra settle time lets delayed work run, so a second toast, a repeated write or the
        // switch flipping back would show up in the checks below.
        Bench.settle(300);
        assertEquals(1, ShadowToast.shownToastCount());
        // Counts lines starting "<- 86 10 00 08 " over the whole log; one click must produce
        // exactly one.
        assertEquals(1, device.log().stream().filter(l -> l.startsWith("<- 86 10 00 08 ")).count());
        assertTrue(chan2.isChecked());
        assertEquals("00 05 83 00 00 00 00 00", StubDevice.hex(device.getConfig(0x8000)));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void levelsKeepUpdatingAfterASwitchIsSet() {
        MainActivity062 screen = bench.open(MainActivity062.class, device.address);
        Bench.waitFor("registered", () -> String.valueOf(Bench.menuItem(screen, R.id.version).getTitle()).contains("HW0.62.0"));
        ((Switch) screen.findViewById(R.id.switch_chan2)).performClick();
        Bench.waitFor("Set Ok", () -> "Set Ok".equals(Bench.toast()));
        // New report bytes are placed on the device after the switch write, and idleFor runs main
        // looper tasks due in the next 300 ms so that the screen can pick them up.
        device.setConfig(0x8000, StubDevice.hex("00 02 83 00 00 00 00 00"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Bench.waitFor("channel 2 high", () -> "High".equals(Bench.text(screen, R.id.textView_chan2)));
        assertEquals("Low", Bench.text(screen, R.id.textView_chan1));
    }
}
