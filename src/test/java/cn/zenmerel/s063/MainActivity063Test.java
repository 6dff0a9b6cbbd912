/*
 * Tests the s063 screen. The device report fills the SOC text, the hall state, and the advertising
 * interval and transmit power spinners. Apply writes the chosen interval and power over a second
 * connection and leaves the readings on screen, and Apply stays disabled when the device's
 * hardware array differs from the default. Registration is refused by the server and config 0x6000
 * stays null.
 */
package cn.zenmerel.s063;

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
public class MainActivity063Test {
    private Bench bench;
    private StubDevice device;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s063");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    @Test
    public void reportIsShownThenRegistrationIsRefusedAndUpdateOffered() {
        // The firmware is added before opening so the update item can turn visible once
        // registration is refused.
        bench.server.catalogue.add(new StubServer.Firmware("F0631", "S060", "HW0.63.0", "1.3", "F0601.hex"));
        MainActivity063 screen = bench.open(MainActivity063.class, device.address);
        TextView soc = screen.findViewById(R.id.m_text_bat);
        Bench.waitFor("SOC", () -> "SOC:85%".equals(soc.getText().toString()));
        assertEquals("Down", ((TextView) screen.findViewById(R.id.textView_hall)).getText().toString());
        assertEquals("1500", ((Spinner) screen.findViewById(R.id.spinner_adv_interval)).getSelectedItem());
        assertEquals("4", ((Spinner) screen.findViewById(R.id.spinner_tx_power)).getSelectedItem());
        Bench.waitFor("update offered", () -> Bench.menuItem(screen, R.id.ota_update).isVisible());
        assertTrue(bench.server.log().stream().anyMatch(l -> l.startsWith("POST /ApiV1/ac ") && l.endsWith("403 refused")));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void applyWritesIntervalAndPowerAndKeepsTheReadings() {
        MainActivity063 screen = bench.open(MainActivity063.class, device.address);
        Bench.waitFor("registered", () -> String.valueOf(Bench.menuItem(screen, R.id.version).getTitle()).contains("HW0.63.0"));
        assertFalse(Bench.menuItem(screen, R.id.ota_update).isVisible());
        Spinner interval = screen.findViewById(R.id.spinner_adv_interval);
        Spinner power = screen.findViewById(R.id.spinner_tx_power);
        // Index 5 of the interval spinner and index 1 of the power spinner are expected to read
        // "2500" and "1" after Apply.
        interval.setSelection(5);
        power.setSelection(1);
        screen.findViewById(R.id.btn_apply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Bench.waitFor("Ok", () -> "Ok".equals(Bench.toast()));
        assertEquals("fa 01 01 55", StubDevice.hex(device.getConfig(0x8000)));
        List<String> log = device.log();
        // Apply is expected to open a second connection, so exactly two connectGatt entries
        // appear. The pattern then requires, after the last one, a "<- 86 10 00 08 fa 01" write
        // followed by a "<- 85 10 00 08" line.
        assertEquals(2, Collections.frequency(log, "connectGatt"));
        assertTrue(String.join("|", log.subList(log.lastIndexOf("connectGatt"), log.size()))
                .matches(".*<- 86 10 00 08 fa 01 .*<- 85 10 00 08 .*"));
        // The spinners keep the chosen values, and the SOC and hall readings shown before Apply
        // stay on screen.
        assertEquals("2500", interval.getSelectedItem());
        assertEquals("1", power.getSelectedItem());
        assertEquals("SOC:85%", Bench.text(screen, R.id.m_text_bat));
        assertEquals("Down", Bench.text(screen, R.id.textView_hall));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void applyStaysOffWhenTheHardwareIsNotA063() {
        // Changing the device's hardware array before the screen opens makes the screen see
        // another hardware.
        device.hw = new int[] {0, 64, 0};
        MainActivity063 screen = bench.open(MainActivity063.class, device.address);
        // The wait ends once a "<- 84" line is logged, the step the label calls image info; Apply
        // must still be disabled after it.
        Bench.waitFor("image info", () -> device.log().stream().anyMatch(l -> l.startsWith("<- 84")));
        assertFalse(screen.findViewById(R.id.btn_apply).isEnabled());
    }
}
