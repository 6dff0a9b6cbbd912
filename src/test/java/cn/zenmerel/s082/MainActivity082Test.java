/*
 * Checks the s082 screen. The full report fills SOC, radius, odometer, radius side, advertising
 * protocol, interval and power, while a shorter report still fills SOC, radius and odometer but
 * shows interval 1000. Apply writes the edited form, including the right side and reset to zero. A
 * reopened screen then shows the new radius, odometer 0 and the same SOC. Registration is refused
 * and config 0x6000 stays null.
 */
package cn.zenmerel.s082;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity082Test {
    private Bench bench;
    private StubDevice device;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s082");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    @Test
    public void reportIsShownThenRegistrationIsRefusedAndUpdateOffered() {
        // The firmware is added before opening so the update item can appear after the refused
        // registration.
        bench.server.catalogue.add(new StubServer.Firmware("F0821", "S060", "HW0.82.2", "1.3", "F0601.hex"));
        MainActivity082 screen = bench.open(MainActivity082.class, device.address);
        Bench.waitFor("SOC", () -> "SOC:80%".equals(Bench.text(screen, R.id.m_text_bat)));
        assertEquals("66.04", Bench.text(screen, R.id.m_editTextNum_radius));
        assertEquals("12345", Bench.text(screen, R.id.m_editTextNum_odo));
        assertTrue(((RadioButton) screen.findViewById(R.id.m_radioButton_radius_left)).isChecked());
        // The protocol spinner holds numbers, so the expected 1 is boxed to an Integer and
        // compared with the selected item.
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner_adv_proto)).getSelectedItem());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_adv_proto).getVisibility());
        assertEquals("500", ((Spinner) screen.findViewById(R.id.spinner_adv_interval)).getSelectedItem());
        assertEquals("3", ((Spinner) screen.findViewById(R.id.spinner_tx_power)).getSelectedItem());
        Bench.waitFor("update offered", () -> Bench.menuItem(screen, R.id.ota_update).isVisible());
        assertTrue(bench.server.log().stream().anyMatch(l -> l.startsWith("POST /ApiV1/ac ") && l.endsWith("403 refused")));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void shortReportShowsTheFieldsItHolds() {
        // These 11 bytes replace the device's report before the screen opens. The expected SOC,
        // radius and odometer match the full-report test, while the interval reads 1000 instead of
        // 500.
        device.setConfig(0x8000, StubDevice.hex("7b 14 84 42 00 03 50 00 00 30 39"));
        MainActivity082 screen = bench.open(MainActivity082.class, device.address);
        Bench.waitFor("SOC", () -> "SOC:80%".equals(Bench.text(screen, R.id.m_text_bat)));
        assertEquals("66.04", Bench.text(screen, R.id.m_editTextNum_radius));
        assertEquals("12345", Bench.text(screen, R.id.m_editTextNum_odo));
        assertEquals("1000", ((Spinner) screen.findViewById(R.id.spinner_adv_interval)).getSelectedItem());
    }

    @Test
    public void applyWritesTheFormAndKeepsTheSoc() {
        MainActivity082 screen = bench.open(MainActivity082.class, device.address);
        Bench.waitFor("registered", () -> String.valueOf(Bench.menuItem(screen, R.id.version).getTitle()).contains("HW0.82.2"));
        assertFalse(Bench.menuItem(screen, R.id.ota_update).isVisible());
        ((EditText) screen.findViewById(R.id.m_editTextNum_radius)).setText("70.5");
        ((EditText) screen.findViewById(R.id.m_editTextNum_odo)).setText("20000");
        screen.findViewById(R.id.m_radioButton_radius_right).performClick();
        // With reset to zero ticked, the odometer typed as 20000 is expected to come back as 0 on
        // the reopened screen.
        screen.findViewById(R.id.checkBox_reset_to_zero).performClick();
        screen.findViewById(R.id.btn_apply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Bench.waitFor("Ok", () -> "Ok".equals(Bench.toast()));
        // After Apply, config 0x8000 must hold exactly these 13 bytes.
        assertEquals("00 00 8d 42 01 03 50 00 00 00 00 32 01", StubDevice.hex(device.getConfig(0x8000)));
        // A second screen reads the device again, so the values below come from what Apply wrote:
        // radius 70.5 survives, and SOC stays at 80%.
        MainActivity082 reopened = bench.open(MainActivity082.class, device.address);
        Bench.waitFor("SOC", () -> "SOC:80%".equals(Bench.text(reopened, R.id.m_text_bat)));
        assertEquals("70.5", Bench.text(reopened, R.id.m_editTextNum_radius));
        assertEquals("0", Bench.text(reopened, R.id.m_editTextNum_odo));
        assertNull(device.getConfig(0x6000));
    }
}
