package cn.zenmerel.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import cn.zenmerel.stubs.Host;
import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;

/**
 * Test bench: the stand-in update server and stand-in devices around the app under Robolectric,
 * and waiting for the app's background work.
 */
public final class Bench {
    public static final Path STUBS = Paths.get("stubs");
    /** The app's process-wide singletons, cleared after each test as a new process would be. */
    private static final String[] SINGLETONS = {
            "cn.zenmerel.blelib.utils.JYWebData", "cn.zenmerel.blelib.ch573.ota.CH573OTAManager",
            "cn.zenmerel.blelib.ch573.CH573BluetoothManager", "com.pritetor.ui.DialogUtil",
            "com.pritetor.ui.ConfigData", "cn.zenmerel.s010.JYFWData010", "cn.zenmerel.s060.JYFWData060",
            "cn.zenmerel.s060.JYFWData062", "cn.zenmerel.s063.JYFWData063", "cn.zenmerel.s082.JYFWData082",
            "cn.zenmerel.s086.JYFWData086", "cn.zenmerel.s087.JYFWData087", "cn.zenmerel.s088.JYFWData088",
            "cn.zenmerel.s088dot3.JYFWData088dot3", "cn.zenmerel.s090.JYFWData090"};

    public final Application app = RuntimeEnvironment.getApplication();
    public final StubServer server;

    /** Starts the stand-in server, points the app at it, turns Bluetooth on and grants permissions. */
    public Bench() throws IOException {
        server = Host.prepare(app);
    }

    /** Loads stubs/devices/NAME.txt and makes the device known to Bluetooth. */
    public StubDevice device(String name) throws IOException {
        StubDevice device = StubDevice.load(STUBS.resolve("devices/" + name + ".txt"));
        device.attach(app);
        return device;
    }

    /** Opens the screen as the app does, with the device's "address" in the intent. */
    public <T extends Activity> T open(Class<T> screen, String address) {
        return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("address", address)).setup().get();
    }

    public void stop() throws ReflectiveOperationException {
        server.stop();
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, letting background threads work; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the main looper and background threads settle for ms. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The item with that id in the screen's toolbar menu. */
    public static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(cn.zenmerel.bleota.R.id.toolbar)).getMenu().findItem(id);
    }

    /** The text the screen's view with that id shows. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
