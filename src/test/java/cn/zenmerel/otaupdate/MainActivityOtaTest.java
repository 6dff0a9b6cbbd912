/*
 * Runs the firmware update end to end from the 062 screen. The stub server offers a catalogue
 * entry, the OTA menu item asks for confirmation, and the update screen started by the resulting
 * intent downloads the file and flashes the stub device. The status text is polled until it
 * reports success or a failure, after which the flash contents and the server's reports are
 * checked.
 */
package cn.zenmerel.otaupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.Arrays;

import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.s062.MainActivity062;
import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivityOtaTest {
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

    /** Opens the 062 screen, picks its OTA item, answers Yes and opens the update screen it starts. */
    private TextView update(String file) {
        // Offers version 1.4 for hardware HW0.62.0 under the given file name, so a name the server
        // lacks exercises the download error.
        bench.server.catalogue.add(new StubServer.Firmware("F0621", "S060", "HW0.62.0", "1.4", file));
        JYWebData.getInstance().set_connected_mac(device.address);
        MainActivity062 screen = bench.open(MainActivity062.class, device.address);
        Toolbar toolbar = screen.findViewById(cn.zenmerel.s062.R.id.toolbar);
        // The item may be absent or hidden at first, so the test polls until it is present and
        // visible.
        Bench.waitFor("OTA item", () -> {
            MenuItem item = toolbar.getMenu().findItem(cn.zenmerel.s062.R.id.ota_update);
            return item != null && item.isVisible();
        });
        toolbar.getMenu().performIdentifierAction(cn.zenmerel.s062.R.id.ota_update, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Whether to upgrade to the latest version?"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits 50 ms so the start of the update screen has been recorded.
        Bench.settle(50);
        Intent intent = shadowOf(bench.app).getNextStartedActivity();
        assertEquals(MainActivityOta.class.getName(), intent.getComponent().getClassName());
        assertEquals(device.address, intent.getStringExtra("address"));
        // Robolectric records started intents without launching them, so the update screen is
        // built here from that intent.
        MainActivityOta ota = Robolectric.buildActivity(MainActivityOta.class, intent).setup().get();
        return ota.findViewById(R.id.tvStatus);
    }

    private static boolean ends(TextView status) {
        String text = status.getText().toString();
        // Any text containing "failed" counts as an end, which covers both download and verify
        // errors.
        return text.startsWith("Update succeeded") || text.contains("failed");
    }

    @Test
    public void downloadsFlashesAndReports() throws Exception {
        TextView status = update("F0601.hex");
        Bench.waitFor("update", () -> ends(status));
        assertEquals("Update succeeded", status.getText().toString());
        // The expected image is the hex file's lines joined and decoded, compared with the same
        // length of stub flash.
        byte[] image = StubDevice.hex(String.join("", Files.readAllLines(Bench.STUBS.resolve("server/firmware/F0601.hex"))));
        assertArrayEquals(image, device.flash(0, image.length));
        // A successful update leaves exactly one report, holding the address, the hardware and the
        // new version.
        assertEquals(Arrays.asList(device.address + " HW0.62.0 1.4"), bench.server.reports);
    }

    @Test
    public void missingFirmwareFileShowsTheErrorAndFlashesNothing() {
        TextView status = update("missing.hex");
        Bench.waitFor("error", () -> ends(status));
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Download failed"));
        byte[] erased = new byte[64];
        Arrays.fill(erased, (byte) 0xFF);
        // The first 64 bytes are still all 0xFF, so nothing was written to flash.
        assertArrayEquals(erased, device.flash(0, 64));
        assertTrue(device.log().stream().noneMatch(line -> line.startsWith("<- 81")));
        assertTrue(bench.server.reports.isEmpty());
    }

    @Test
    public void verifyMismatchIsAFailure() {
        // A fault at 0x21 surfaces as a verify failure at 0x20, and no report is sent.
        device.faults.add(0x21);
        TextView status = update("F0601.hex");
        Bench.waitFor("failure", () -> ends(status));
        assertEquals("Verify failed at 0x20", status.getText().toString());
        assertTrue(bench.server.reports.isEmpty());
    }
}
