package cn.zenmerel.s088;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity088Test {
    private Bench bench;
    private StubDevice device;
    private MainActivity088 screen;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s088");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    private void open() {
        screen = bench.open(MainActivity088.class, device.address);
        // The last table cell is used as the sign that the whole table has been read.
        Bench.waitFor("table", () -> Bench.text(screen, R.id.textView_k_volume9).equals("450.0"));
    }

    private String press(int id, boolean confirm) {
        // The toast count is taken before clicking, so the wait ends only on a toast caused by
        // this press, not on an older one.
        int shown = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        if (confirm) {
            // Only buttons that ask for confirmation pass true. Without the positive click,
            // nothing would be sent and no toast would come.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Bench.waitFor("toast", () -> ShadowToast.shownToastCount() > shown);
        return Bench.toast();
    }

    private String frame() {
        return StubDevice.hex(device.getConfig(0x8000));
    }

    @Test
    public void readingsAndTableAreShown() {
        // device.hw is set before opening. With this value, the net address row is shown and its
        // baud and address fields are filled.
        device.hw = new int[] {0, 88, 2};
        open();
        assertEquals("25℃", Bench.text(screen, R.id.textView_temperature));
        assertEquals("3°", Bench.text(screen, R.id.textView_tilt_angle));
        assertEquals("12AB00", Bench.text(screen, R.id.textView_FLS_Hex_Data));
        assertEquals("100.0", Bench.text(screen, R.id.textView_liquid_height));
        assertEquals("123.4", Bench.text(screen, R.id.textView_volume));
        assertEquals("200.0", Bench.text(screen, R.id.textView_tank_height));
        assertEquals(3, ((Spinner) screen.findViewById(R.id.spinner_filter)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.m_tablerow_net_address).getVisibility());
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinner_baud_rate)).getSelectedItemPosition());
        assertEquals("200", Bench.text(screen, R.id.textView_net_address));
        assertEquals("10.0", Bench.text(screen, R.id.textView_k_height1));
        assertEquals("90.0", Bench.text(screen, R.id.textView_k_height9));
        assertEquals("50.0", Bench.text(screen, R.id.textView_k_volume1));
    }

    @Test
    public void acknowledgedCommandsReportTheReadBack() {
        open();
        assertEquals("Set Ok", press(R.id.button_empty, true));
        // The empty command leaves 08 01 in the device's 0x8080 config.
        assertEquals("08 01", StubDevice.hex(device.getConfig(0x8080)));
        device.refuses = true;
        // With refuses set, the same kind of press reports "fail" instead of "Set Ok". Clearing it
        // again lets the retry succeed.
        assertEquals("fail", press(R.id.button_full, true));
        device.refuses = false;
        assertEquals("Set Ok", press(R.id.button_full, true));
        ((Spinner) screen.findViewById(R.id.spinner_filter)).setSelection(5);
        device.refuses = true;
        assertEquals("fail", press(R.id.button_save_filter, false));
        device.refuses = false;
        assertEquals("Set Ok", press(R.id.button_save_filter, false));
        device.refuses = true;
        assertEquals("fail", press(R.id.button_empty, true));
        // The 0x8000 frame is compared as a whole after the accepted and refused presses above.
        assertEquals("00 03 41 12 ab 00 04 d2 00 c0 03 e8 07 d0 05 c8", frame());
    }

    @Test
    public void savesWriteTheirFramesAndReadTheNewValuesBack() {
        open();
        assertEquals("Set Ok", press(R.id.button_tilt_to_zero, true));
        // Advancing the clock by 500 ms lets the next poll run and read back the zeroed tilt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bench.waitFor("tilt polled", () -> Bench.text(screen, R.id.textView_tilt_angle).equals("0°"));
        assertEquals("25℃", Bench.text(screen, R.id.textView_temperature));
        ((TextView) screen.findViewById(R.id.textView_tank_height)).setText("150.5");
        assertEquals("Set Ok", press(R.id.button_save_tank_height, false));
        ((Spinner) screen.findViewById(R.id.spinner_baud_rate)).setSelection(3);
        assertEquals("Set Ok", press(R.id.button_save_serial_baud_rate, false));
        ((TextView) screen.findViewById(R.id.textView_net_address)).setText("201");
        assertEquals("Set Ok", press(R.id.button_save_net_address, false));
        // The three saves above are checked together in the single 0x8000 frame.
        assertEquals("00 00 41 12 ab 00 04 d2 04 80 03 e8 05 e1 03 c9", frame());
        ((TextView) screen.findViewById(R.id.textView_k_height9)).setText("95.5");
        assertEquals("Set Ok", press(R.id.button_setparameter, false));
        // Changing one table cell and saving rewrites the table data in the 0x8040 and 0x8060
        // configs.
        assertTrue(StubDevice.hex(device.getConfig(0x8040)).startsWith("04 02 bc 03 20 03 bb 00"));
        assertTrue(StubDevice.hex(device.getConfig(0x8060)).startsWith("06 0d ac 0f a0 11 94 00"));
        // Going back and opening again reads everything from the device, so the values below show
        // what was stored there, not what the views still held.
        screen.onBackPressed();
        open();
        assertEquals("150.5", Bench.text(screen, R.id.textView_tank_height));
        assertEquals(3, ((Spinner) screen.findViewById(R.id.spinner_baud_rate)).getSelectedItemPosition());
        assertEquals("201", Bench.text(screen, R.id.textView_net_address));
        assertEquals("95.5", Bench.text(screen, R.id.textView_k_height9));
        assertEquals("123.4", Bench.text(screen, R.id.textView_volume));
    }

    @Test
    public void pasteFillsTheTable() {
        open();
        ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("k", "1 11\n2 22\n3"));
        assertEquals("Set Ok", press(R.id.button_paste, true));
        assertEquals("1", Bench.text(screen, R.id.textView_k_height0));
        assertEquals("22", Bench.text(screen, R.id.textView_k_volume1));
        assertEquals("3", Bench.text(screen, R.id.textView_k_height2));
        assertEquals("100.0", Bench.text(screen, R.id.textView_k_volume2));
    }

    @Test
    public void registrationIsRefusedAndOtaShowsOnlyWhenOffered() {
        bench.server.catalogue.add(new StubServer.Firmware("F0880", "S060", "HW0.88.0", "1.3", "F0884.hex"));
        // The first pass has the catalogue entry, so the update item shows. Clearing the catalogue
        // makes the second pass open with nothing offered.
        for (boolean offered : new boolean[] {true, false}) {
            open();
            // A non-null version title shows the menu has been rebuilt after the server answered.
            Bench.waitFor("menu rebuilt", () -> Bench.menuItem(screen, R.id.version).getTitle() != null);
            assertEquals(offered, Bench.menuItem(screen, R.id.ota_update).isVisible());
            assertFalse(Bench.menuItem(screen, R.id.disconnect).isVisible());
            screen.onBackPressed();
            bench.server.catalogue.clear();
        }
        // Registration must have sent status 5a01 and been answered 403.
        assertTrue(bench.server.log().toString().contains("&status=5a01 -> 403"));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void aShortStatusReplyIsPassedOver() {
        // This reply is 12 bytes long, while the full frames above are 16.
        device.setConfig(0x8000, StubDevice.hex("00 03 41 12 ab 00 04 d2 00 c0 03 e8"));
        open();
        // With the short reply, the temperature stays at 0℃, so the screen ignored it.
        assertEquals("0℃", Bench.text(screen, R.id.textView_temperature));
    }

    @Test
    public void readBacksThatReturnNothingEndTheSave() {
        device.hw = new int[] {0, 88, 2};
        open();
        // From here on, the read-backs that follow each write come back empty.
        device.unreadable = true;
        screen.findViewById(R.id.button_setparameter).performClick();
        // The button being enabled again marks the end of the parameter save, so the next presses
        // do not overlap it.
        Bench.waitFor("parameters", () -> screen.findViewById(R.id.button_setparameter).isEnabled());
        ((TextView) screen.findViewById(R.id.textView_tank_height)).setText("150.5");
        assertEquals("Failed!", press(R.id.button_save_tank_height, false));
        assertEquals("Failed!", press(R.id.button_save_net_address, false));
        // A failed save re-enables its button so it can be tried again.
        assertTrue(screen.findViewById(R.id.button_save_net_address).isEnabled());
    }
}
