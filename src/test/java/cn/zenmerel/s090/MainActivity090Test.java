package cn.zenmerel.s090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity090Test {
    private Bench bench;
    private StubDevice device;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s090");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    @Test
    public void reportIsShownThenRegistrationIsRefusedAndUpdateOffered() {
        // This catalogue entry names the device's hardware. It is what lets the update menu item
        // become visible, which the wait for "update offered" needs.
        bench.server.catalogue.add(new StubServer.Firmware("F0901", "S060", "HW0.90.0", "1.3", "F0601.hex"));
        MainActivity090 screen = bench.open(MainActivity090.class, device.address);
        TextView soc = screen.findViewById(R.id.m_text_bat);
        // The battery text is waited for first. The hall state and spinner choices are only
        // asserted once the screen has shown it.
        Bench.waitFor("SOC", () -> "SOC:90%".equals(soc.getText().toString()));
        assertEquals("Close", ((TextView) screen.findViewById(R.id.textView_hall)).getText().toString());
        assertEquals("2000", ((Spinner) screen.findViewById(R.id.spinner_adv_interval)).getSelectedItem());
        assertEquals("6(max)", ((Spinner) screen.findViewById(R.id.spinner_tx_power)).getSelectedItem());
        Bench.waitFor("update offered", () -> Bench.menuItem(screen, R.id.ota_update).isVisible());
        // Some server log line must be a POST to /ApiV1/ac that ended in "403 refused".
        assertTrue(bench.server.log().stream().anyMatch(l -> l.startsWith("POST /ApiV1/ac ") && l.endsWith("403 refused")));
        // The refusal must leave the device's 0x6000 config unset.
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void applyWritesIntervalAndPowerAndKeepsTheReadings() {
        MainActivity090 screen = bench.open(MainActivity090.class, device.address);
        // The version title naming the hardware marks the menu rebuild after the server answered.
        // With an empty catalogue, the update item is hidden then.
        Bench.waitFor("registered", () -> String.valueOf(Bench.menuItem(screen, R.id.version).getTitle()).contains("HW0.90.0"));
        assertFalse(Bench.menuItem(screen, R.id.ota_update).isVisible());
        Spinner interval = screen.findViewById(R.id.spinner_adv_interval);
        Spinner power = screen.findViewById(R.id.spinner_tx_power);
        // Positions 5 and 1 are expected to read back as the items 2500 and 1 after the write.
        interval.setSelection(5);
        power.setSelection(1);
        screen.findViewById(R.id.btn_apply).performClick();
        // The write starts only once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Bench.waitFor("Ok", () -> "Ok".equals(Bench.toast()));
        // StubDevice.hex renders the stored 0x8000 config as spaced lowercase hex, so the whole
        // written frame is compared at once.
        assertEquals("fa 01 00 5a", StubDevice.hex(device.getConfig(0x8000)));
        List<String> log = device.log();
        // Two GATT connections are expected: one from opening the screen and one made for the
        // apply.
        assertEquals(2, Collections.frequency(log, "connectGatt"));
        // After the last connection, a line starting 86 10 00 08 fa 01 must come before a line
        // starting 85 10 00 08.
        assertTrue(String.join("|", log.subList(log.lastIndexOf("connectGatt"), log.size()))
                .matches(".*<- 86 10 00 08 fa 01 .*<- 85 10 00 08 .*"));
        // The spinners keep the chosen items, and the readings shown before the apply are still
        // displayed.
        assertEquals("2500", interval.getSelectedItem());
        assertEquals("1", power.getSelectedItem());
        assertEquals("SOC:90%", Bench.text(screen, R.id.m_text_bat));
        assertEquals("Close", Bench.text(screen, R.id.textView_hall));
        assertNull(device.getConfig(0x6000));
    }
}
