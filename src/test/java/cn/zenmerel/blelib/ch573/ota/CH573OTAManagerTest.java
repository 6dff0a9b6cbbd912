/*
 * Drives the shared OTA manager against one stubbed "s062" device: connecting, reading image info,
 * reading and writing firmware config, flashing an image, and the two connect failures. Every
 * connection callback is recorded as a string in events in arrival order. The connect helper
 * requires that list to be exactly the connecting event followed by the expected outcome, so a
 * stray callback fails the test.
 */
package cn.zenmerel.blelib.ch573.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenmerel.blelib.ch573.callback.ConnectStatus;
import cn.zenmerel.blelib.ch573.ota.command.CommandUtil;
import cn.zenmerel.blelib.ch573.ota.entry.CurrentImageInfo;
import cn.zenmerel.blelib.exception.BLELibException;
import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class CH573OTAManagerTest {
    private Bench bench;
    private StubDevice device;
    private CH573OTAManager ota;
    /**
     * Filled by status and read by the assertions, in the order the callbacks arrive.
     */
    private final List<String> events = new ArrayList<>();
    private final ConnectStatus status = new ConnectStatus() {
        public void OnError(Throwable t) { events.add("error"); }
        public void OnConnecting() { events.add("connecting"); }
        public void OnConnectSuccess(String mac) { events.add("success " + mac); }
        public void onInvalidDevice(String mac) { events.add("invalid " + mac); }
        public void OnConnectTimeout(String mac) { events.add("timeout " + mac); }
        public void OnDisconnect(String mac, int s) { events.add("disconnect " + mac); }
    };

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s062");
        ota = CH573OTAManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    private void connect(String outcome) throws BLELibException {
        // A 5000 ms timeout is passed; the timeout test runs the clock just past it.
        ota.connect(device.address, 5000, status);
        Bench.waitFor(outcome, () -> events.contains(outcome + " " + device.address));
        assertEquals(Arrays.asList("connecting", outcome + " " + device.address), events);
    }

    @Test
    public void connectsReadsImageInfoAndDisconnects() throws Exception {
        connect("success");
        assertTrue(ota.isConnected(device.address));
        CurrentImageInfo info = ota.getCurrentImageInfo();
        assertEquals("HW0.62.0", info.getVersionHW());
        assertEquals("1.2", info.getVersion());
        assertArrayEquals(StubDevice.hex("0000"), info.getStatus());
        ota.disconnect(device.address, false);
        Bench.waitFor("drop", () -> events.contains("disconnect " + device.address));
        assertFalse(ota.isConnected(device.address));
        // Once disconnected, reading a config address gives null.
        assertNull(ota.get_fw_config(0x8000));
    }

    @Test
    public void frameWrittenIsReadBack() throws Exception {
        connect("success");
        byte[] frame = StubDevice.hex("01 02 03 04 05 06 07 08");
        assertTrue(ota.write_fw_frame(0x8030, frame));
        // The read may be longer than the frame, so only its first 8 bytes are compared.
        assertArrayEquals(frame, Arrays.copyOf(ota.get_fw_config(0x8030), 8));
        byte[] wide = StubDevice.hex("a0 a1 a2 a3 a4 a5 a6 a7 a8 a9 aa ab ac ad ae af b0");
        // These 17 bytes are placed straight into the stub, so the read is checked on its own, and
        // it is longer than the 8-byte frame written above.
        device.setConfig(0x8090, wide);
        assertArrayEquals(wide, ota.get_fw_config(0x8090));
    }

    @Test
    public void settingsSpanningFramesAreReadBack() throws Exception {
        connect("success");
        // The first text is several newline-separated lines and the second is exactly 32 ASCII
        // characters. Each is written at offset 0 and must come back unchanged, both from the stub
        // and through read_fw_config060, with no padding.
        for (String text : new String[] {"in1 = door\nout2 = lamp\nmode = 3\nlevel = 9\n", "0123456789abcdef0123456789ABCDEF"}) {
            assertTrue(ota.write_fw_config060(0, text.getBytes(StandardCharsets.UTF_8)));
            assertEquals(text, device.getSettings());
            assertEquals(text, new String(ota.read_fw_config060(0), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void updateWritesTheImageAndReportsAVerifyMismatch() throws Exception {
        connect("success");
        byte[] image = new byte[100];
        // A first update with a blank 100-byte image runs before the patterned one, so the flash
        // check also shows that the second run replaced the first run's bytes.
        ota.update(image, (step, current, total) -> { });
        for (int i = 0; i < image.length; i++) {
            // Each byte is i*7+1, for example 1, 8 and 15 for the first three, so a misplaced byte
            // would show.
            image[i] = (byte) (i * 7 + 1);
        }
        List<String> steps = new ArrayList<>();
        ota.update(image, (step, current, total) -> steps.add(step + " " + current + "/" + total));
        assertArrayEquals(image, device.flash(0, image.length));
        assertTrue(steps.contains("Verify 100/100"));
        // The last progress call is End with the full count, after Verify has reached 100 of 100.
        assertEquals("End 100/100", steps.get(steps.size() - 1));
        assertTrue(device.log().contains("<- " + StubDevice.hex(CommandUtil.getEndCommand())));
        device.faults.add(0x23);
        BLELibException e = assertThrows(BLELibException.class, () -> ota.update(image, (s, c, t) -> { }));
        // The fault was added at byte 0x23, yet the message names 0x20.
        assertEquals("Verify failed at 0x20", e.getMessage());
        // Calling cancel from inside the progress callback makes update throw "Update cancelled".
        e = assertThrows(BLELibException.class, () -> ota.update(image, (s, c, t) -> ota.cancel()));
        assertEquals("Update cancelled", e.getMessage());
    }

    @Test
    public void deviceWithoutTheServiceIsInvalid() throws Exception {
        device.offersService = false;
        connect("invalid");
        // Idling 6 seconds, past the 5000 ms timeout, shows that an invalid device brings no later
        // timeout or disconnect event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(ota.isConnected(device.address));
        assertEquals(2, events.size());
    }

    @Test
    public void deviceThatNeverAnswersTimesOut() throws Exception {
        device.connects = false;
        ota.connect(device.address, 5000, status);
        // Idling without advancing the clock runs only the connecting callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("connecting"), events);
        // 5001 ms is just past the 5000 ms timeout given to connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertEquals(Arrays.asList("connecting", "timeout " + device.address), events);
        assertFalse(ota.isConnected(device.address));
    }
}
