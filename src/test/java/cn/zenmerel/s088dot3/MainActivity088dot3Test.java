package cn.zenmerel.s088dot3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity088dot3Test {
    private Bench bench;
    private StubDevice device;
    private MainActivity088dot3 screen;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s088dot3");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    private void open() {
        screen = bench.open(MainActivity088dot3.class, device.address);
        // The last cell of the table is used as the sign that the initial reads have all been
        // shown.
        Bench.waitFor("table", () -> Bench.text(screen, R.id.textView_k_volume9).equals("450.0"));
    }

    private int selected(int id) {
        return ((Spinner) screen.findViewById(id)).getSelectedItemPosition();
    }

    private void select(int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
    }

    private String frame() {
        return StubDevice.hex(device.getConfig(0x8000));
    }

    private String press(int id, boolean confirm) {
        // The toast count is taken before the click, so only a toast caused by this press ends the
        // wait.
        int shown = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Bench.waitFor("toast", () -> ShadowToast.shownToastCount() > shown);
        return Bench.toast();
    }

    @Test
    public void readingsAndTableAreShownAndPolled() {
        open();
        assertEquals("25℃", Bench.text(screen, R.id.textView_temperature));
        assertEquals("2°", Bench.text(screen, R.id.textView_tilt_angle));
        assertEquals("0A0B0C", Bench.text(screen, R.id.textView_FLS_Hex_Data));
        assertEquals("60.0", Bench.text(screen, R.id.textView_liquid_height));
        assertEquals("30.0", Bench.text(screen, R.id.textView_volume));
        assertEquals("300.0", Bench.text(screen, R.id.textView_tank_height));
        assertEquals("YES", Bench.text(screen, R.id.textView_radar));
        assertEquals("turn off", Bench.text(screen, R.id.button_save_radar_switch));
        assertEquals(5, selected(R.id.spinner_filter));
        assertEquals(3, selected(R.id.spinner_adertising_interval));
        assertEquals(4, selected(R.id.spinner_tx_power));
        assertEquals(2, selected(R.id.spinner_proto_id));
        assertEquals("10.0", Bench.text(screen, R.id.textView_k_height1));
        assertEquals("90.0", Bench.text(screen, R.id.textView_k_height9));
        assertEquals("50.0", Bench.text(screen, R.id.textView_k_volume1));
        // The battery is not shown after the first reads. Advancing the clock by 500 ms lets a
        // poll fill it in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bench.waitFor("battery", () -> Bench.text(screen, R.id.textView_battery).equals("80%"));
    }

    @Test
    public void acknowledgedCommandsReportTheReadBack() {
        open();
        assertEquals("Set Ok", press(R.id.button_empty, true));
        // An accepted empty command leaves 08 01 in the 0x8080 config.
        assertEquals("08 01", StubDevice.hex(device.getConfig(0x8080)));
        device.refuses = true;
        assertEquals("fail", press(R.id.button_full, true));
        // The refused full command is still written to the device, leaving 09 00 in 0x8090, but
        // the screen reports "fail".
        assertEquals("09 00", StubDevice.hex(device.getConfig(0x8090)));
        device.refuses = false;
        select(R.id.spinner_filter, 7);
        assertEquals("Set Ok", press(R.id.button_save_filter, false));
        // The whole 0x8000 frame is compared after the filter save.
        assertEquals("00 02 41 0a 0b 0c 01 2c 34 0f 02 58 0b b8 07 50 02", frame());
    }

    @Test
    public void savesWriteTheirFramesAndReadTheNewValuesBack() {
        open();
        // Tilt-to-zero asks for confirmation; the new tilt is only seen after the next poll.
        assertEquals("Set Ok", press(R.id.button_tilt_to_zero, true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bench.waitFor("tilt polled", () -> Bench.text(screen, R.id.textView_tilt_angle).equals("0°"));
        assertEquals("25℃", Bench.text(screen, R.id.textView_temperature));
        // The battery value was filled by that same poll.
        assertEquals("80%", Bench.text(screen, R.id.textView_battery));
        ((TextView) screen.findViewById(R.id.textView_tank_height)).setText("150.5");
        assertEquals("Set Ok", press(R.id.button_save_tank_height, false));
        // The radar button sends without a toast. Its label flipping to "turn on" is the only sign
        // that it finished.
        screen.findViewById(R.id.button_save_radar_switch).performClick();
        Bench.waitFor("radar off", () -> Bench.text(screen, R.id.button_save_radar_switch).equals("turn on"));
        select(R.id.spinner_tx_power, 6);
        assertEquals("Set Ok", press(R.id.button_save_tx_power, false));
        select(R.id.spinner_adertising_interval, 0);
        assertEquals("Set Ok", press(R.id.button_save_adertising_interval, false));
        select(R.id.spinner_proto_id, 4);
        assertEquals("Set Ok", press(R.id.button_save_proto_id, false));
        // The tank height, radar, power, interval and protocol saves above are all checked
        // together in this one frame.
        assertEquals("00 00 41 0a 0b 0c 01 2c 26 03 02 58 05 e1 05 50 04", frame());
        ((TextView) screen.findViewById(R.id.textView_k_height9)).setText("95.5");
        assertEquals("Set Ok", press(R.id.button_setparameter, false));
        // Editing one table cell and saving rewrites the table data in the 0x8040 config.
        assertTrue(StubDevice.hex(device.getConfig(0x8040)).startsWith("04 02 bc 03 20 03 bb 00"));
        // Going back and opening again reads everything from the device, so the values below come
        // from what was stored there.
        screen.onBackPressed();
        open();
        assertEquals("150.5", Bench.text(screen, R.id.textView_tank_height));
        assertEquals("turn on", Bench.text(screen, R.id.button_save_radar_switch));
        assertEquals(6, selected(R.id.spinner_tx_power));
        assertEquals(0, selected(R.id.spinner_adertising_interval));
        assertEquals(4, selected(R.id.spinner_proto_id));
        assertEquals("95.5", Bench.text(screen, R.id.textView_k_height9));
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
        // No catalogue entry is added, so the first pass expects the update offered by the
        // server's starting catalogue. Clearing it makes the second pass see none.
        for (boolean offered : new boolean[] {true, false}) {
            open();
            Bench.waitFor("menu rebuilt", () -> Bench.menuItem(screen, R.id.version).getTitle() != null);
            assertEquals(offered, Bench.menuItem(screen, R.id.ota_update).isVisible());
            screen.onBackPressed();
            bench.server.catalogue.clear();
        }
        // Registration must have sent status 5a03 and been answered 403.
        assertTrue(bench.server.log().toString().contains("&status=5a03 -> 403"));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void readBacksThatReturnNothingEndTheSave() {
        open();
        // From here on, read-backs after each write return nothing, so every save ends with
        // "Failed!".
        device.unreadable = true;
        select(R.id.spinner_tx_power, 6);
        assertEquals("Failed!", press(R.id.button_save_tx_power, false));
        select(R.id.spinner_proto_id, 4);
        assertEquals("Failed!", press(R.id.button_save_proto_id, false));
        // After a failed save, its button is enabled again so the user can retry.
        assertTrue(screen.findViewById(R.id.button_save_proto_id).isEnabled());
    }

    @Test
    public void aPollDuringASaveLeavesTheValueItSends() throws InterruptedException {
        open();
        // Every write is refused from here, so the filter save retries until it gives up and
        // reports "fail".
        device.refuses = true;
        select(R.id.spinner_filter, 7);
        int shown = ShadowToast.shownToastCount();
        synchronized (device) {
            // a poll's read waits for the device when the filter save starts; every try is sent again
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            screen.findViewById(R.id.button_save_filter).performClick();
            // Holding the lock 100 ms more gives the click time to start the save while the poll's
            // read is still blocked.
            Thread.sleep(100);
        }
        Bench.waitFor("toast", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("fail", Bench.toast());
        // Five identical filter frames were sent. Every retry carried the selected value, even
        // with a poll running beside the save.
        assertEquals(5, device.log().stream().filter(line -> line.startsWith("<- 86 10 00 08 02 07")).count());
    }

    @Test
    public void leavingWhileTheFirstReadFinishesStartsNoPoll() throws InterruptedException {
        ActivityController<MainActivity088dot3> left;
        synchronized (device) {
            // connected; the first read waits for the device
            left = Robolectric.buildActivity(MainActivity088dot3.class,
                    new Intent(bench.app, MainActivity088dot3.class).putExtra("address", device.address)).setup();
            // settle keeps the looper running for 300 ms so the screen connects while the read
            // stays blocked.
            Bench.settle(300);
        }
        // the read finishes while the main thread is busy, and the screen is left before its result comes
        long end = System.currentTimeMillis() + 5000;
        // The 85 10 06 08 line is taken as the first read having reached the device. The wait
        // gives up after 5 seconds.
        while (device.log().stream().noneMatch(line -> line.startsWith("<- 85 10 06 08")) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // A further 100 ms lets the read complete and post its result before the screen is left.
        Thread.sleep(100);
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A next task time of zero means nothing is left on the main looper, so the late result
        // scheduled no poll.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
