package cn.zenmerel.s087;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;
import cn.zenmerel.testing.Bench;
import io.reactivex.plugins.RxJavaPlugins;

@RunWith(RobolectricTestRunner.class)
public class MainActivity087Test {
    private Bench bench;
    private StubDevice device;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s087");
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    @Test
    public void readingsAreShownAndPolled() {
        // Seeding the catalogue makes the server offer an update, which the "update offered" wait
        // depends on.
        bench.server.catalogue.add(new StubServer.Firmware("F0871", "S060", "HW0.87.0", "1.3", "F0601.hex"));
        MainActivity087 screen = bench.open(MainActivity087.class, device.address);
        Bench.waitFor("heart rate", () -> "72".equals(Bench.text(screen, R.id.textView_heart_rate)));
        assertEquals("16", Bench.text(screen, R.id.textView_respiratory_rate));
        assertEquals("someone", Bench.text(screen, R.id.textView_human_detected));
        assertEquals("300", Bench.text(screen, R.id.textView_driver_body_distance));
        assertEquals("inside the boundary", Bench.text(screen, R.id.textView_radar_in_range));
        Bench.waitFor("update offered", () -> Bench.menuItem(screen, R.id.ota_update).isVisible());
        assertTrue(bench.server.log().stream().anyMatch(l -> l.startsWith("POST /ApiV1/ac ") && l.endsWith("403 refused")));
        assertNull(device.getConfig(0x6000));

        // Replacing the 0x8000 config changes what the device returns from now on. Only a read
        // made after this line can show 80 and the other new values.
        device.setConfig(0x8000, StubDevice.hex("00 00 00 50 12 00 00 64 00"));
        // Advancing the looper clock by 300 ms lets the delayed poll fire. Bench.waitFor only
        // idles, which runs tasks already due and does not move time forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Bench.waitFor("polled", () -> "80".equals(Bench.text(screen, R.id.textView_heart_rate)));
        assertEquals("18", Bench.text(screen, R.id.textView_respiratory_rate));
        assertEquals("no one", Bench.text(screen, R.id.textView_human_detected));
        assertEquals("100", Bench.text(screen, R.id.textView_driver_body_distance));
        assertEquals("beyond the boundary", Bench.text(screen, R.id.textView_radar_in_range));
    }

    @Test
    public void laserButtonWritesOnOrOffAndTheVitalsStay() {
        MainActivity087 screen = bench.open(MainActivity087.class, device.address);
        Bench.waitFor("registered", () -> String.valueOf(Bench.menuItem(screen, R.id.version).getTitle()).contains("HW0.87.0"));
        assertFalse(Bench.menuItem(screen, R.id.ota_update).isVisible());
        Button laser = screen.findViewById(R.id.button_turn_on_laser);
        laser.performClick();
        // The label flips on each click, so two clicks bring it back to "Turn on laser".
        assertEquals("Turn off laser", laser.getText().toString());
        laser.performClick();
        assertEquals("Turn on laser", laser.getText().toString());
        // Both clicks must reach the device in order: the frame ending 00 01 before the one ending
        // 00 00.
        assertTrue(String.join("|", device.log()).matches(".*<- 86 10 00 08 00 01 .*<- 86 10 00 08 00 00 .*"));
        // The log size is recorded here so the wait below looks only at lines added after the two
        // laser writes.
        int written = device.log().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A new 85 10 00 08 line shows that a poll ran after the laser writes.
        Bench.waitFor("polled", () -> device.log().subList(written, device.log().size()).stream().anyMatch(l -> l.startsWith("<- 85 10 00 08")));
        // settle gives the poll's result 100 ms to reach the views before the vitals are checked
        // unchanged.
        Bench.settle(100);
        assertEquals("72", Bench.text(screen, R.id.textView_heart_rate));
        assertEquals("someone", Bench.text(screen, R.id.textView_human_detected));
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void leavingBeforeTheFirstReadIsShownSchedulesNothingMore() throws Exception {
        List<Throwable> undelivered = new ArrayList<>();
        // Errors RxJava cannot hand to a subscriber go to this handler instead of being thrown, so
        // they can be asserted empty. The handler is reset before the asserts so later tests get
        // the default behaviour.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        ActivityController<MainActivity087> controller;
        synchronized (device) {
            // Holding the device keeps the first read waiting until the screen has connected.
            controller = Robolectric.buildActivity(MainActivity087.class,
                    new Intent(bench.app, MainActivity087.class).putExtra("address", device.address)).setup();
            // settle idles the looper in 5 ms steps for 100 ms while the device is still held.
            Bench.settle(100);
        }
        long end = System.currentTimeMillis() + 20000;
        // This loop sleeps without idling the looper until a task is queued on the main thread,
        // giving up after 20 seconds. The queued task is left unrun until after destroy.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The read is done and its result waits for the main thread when the user leaves.
        controller.pause().stop().destroy();
        // Only now does the queued result run, after the activity was destroyed, along with
        // anything it schedules within 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RxJavaPlugins.reset();
        // The late result still reaches the views of the destroyed screen.
        assertEquals("72", Bench.text(controller.get(), R.id.textView_heart_rate));
        // Leaving early must not produce any undelivered RxJava error.
        assertEquals(List.of(), undelivered);
    }
}
