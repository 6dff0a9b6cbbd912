/*
 * Runs the scan screen against stub devices and the stub server. Rows take the server's name where
 * it knows the device, and the RSSI and name filters hide rows and are restored after the screen
 * is rebuilt. Login switches between settings and work mode, a tap opens the screen matching the
 * device's hardware, and scanning will not start without location or Bluetooth. Helpers lay out
 * the device list so its rows exist as views, read each row as text, and idle the main looper
 * after menu actions so the toolbar reflects them.
 */
package cn.zenmerel.bleota.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.bleota.R;
import cn.zenmerel.s062.MainActivity062;
import cn.zenmerel.s088.MainActivity088;
import cn.zenmerel.s088dot3.MainActivity088dot3;
import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.testing.Bench;
import com.pritetor.ui.ConfigData;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * An address the stub server has no name or hardware for, so its row shows the address as the
     * name and tapping it starts no screen.
     */
    private static final String UNKNOWN = "CC:53:18:99:00:01";
    private Bench bench;
    /**
     * Shadow of the platform LE scanner; its callback list tells whether a scan is registered.
     */
    private ShadowBluetoothLeScanner scanner;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        scanner = shadowOf(((BluetoothManager) bench.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner());
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    private void device(String name, String address, int rssi) {
        StubDevice device = new StubDevice();
        device.name = name;
        device.address = address;
        device.rssi = rssi;
        // Attaching the stub to the application makes the scanner report it with the given name
        // and signal.
        device.attach(bench.app);
    }

    private ActivityController<ScanActivity> open() {
        return Robolectric.buildActivity(ScanActivity.class).setup();
    }

    private static RecyclerView list(ScanActivity screen) {
        RecyclerView list = screen.findViewById(R.id.rvDevice);
        // A RecyclerView creates child views only during layout, so the list is given a fixed 480
        // by 1600 size on each call; without that, getChildCount would stay zero.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private static int count(ScanActivity screen) {
        // Counts adapter items, which does not depend on which rows have been laid out.
        return list(screen).getAdapter().getItemCount();
    }

    /** Each row as "name address rssi", sorted. */
    private static List<String> rows(ScanActivity screen) {
        RecyclerView list = list(screen);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.tvName) + " " + text(row, R.id.tvAddress) + " " + text(row, R.id.tvRssi));
        }
        // Natural string order makes the on-screen order irrelevant; a row named by its address
        // sorts before names starting with S.
        rows.sort(null);
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tap(ScanActivity screen, String address) {
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.tvAddress).equals(address)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test when no row shows the address, instead of silently doing nothing.
        throw new AssertionError("no row for " + address);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shown(ScanActivity screen, int item) {
        // Idles first so a pending menu refresh has run before visibility is read.
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    private static void select(ScanActivity screen, int item) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void listsDevicesWithServerNamesAndStopsScanning() {
        device("062", "CC:53:18:62:00:01", -45);
        device("CH573", "CC:53:18:87:00:01", -60);
        device("CH573", UNKNOWN, -70);
        ScanActivity screen = open().get();
        // The advertised names 062 and CH573 are replaced by the server's names. The unknown
        // device keeps its address as its name, and after sorting it comes first because C
        // precedes S.
        Bench.waitFor("three rows", () -> count(screen) == 3);
        assertEquals(Arrays.asList(UNKNOWN + " " + UNKNOWN + " -70 dBm", "S062-Inputs CC:53:18:62:00:01 -45 dBm",
                "S087-Radar CC:53:18:87:00:01 -60 dBm"), rows(screen));
        assertTrue(shown(screen, R.id.stopScan));
        assertFalse(shown(screen, R.id.startScan));
        // Stopping swaps which of the two items is visible and leaves no scan callback registered.
        select(screen, R.id.stopScan);
        assertTrue(shown(screen, R.id.startScan));
        assertFalse(shown(screen, R.id.stopScan));
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }

    @Test
    public void filtersHideRowsAndSurviveRestart() {
        device("S060B-Pump", "CC:53:18:60:00:01", -45);
        device("062", "CC:53:18:62:00:01", -50);
        device("S060B-Fan", "CC:53:18:10:00:01", -75);
        ActivityController<ScanActivity> first = open();
        ScanActivity screen = first.get();
        Bench.waitFor("three rows", () -> count(screen) == 3);
        ((SeekBar) screen.findViewById(R.id.seekBarRssi)).setProgress(25);
        screen.findViewById(R.id.switchRssi).performClick();
        assertEquals(2, count(screen));
        ((EditText) screen.findViewById(R.id.etName)).setText("s060b");
        screen.findViewById(R.id.switchName).performClick();
        // The remaining row shows the server name S060-Controller, which does not contain s060b.
        // So the name filter is matched against the advertised name S060B-Pump, ignoring case.
        assertEquals(Arrays.asList("S060-Controller CC:53:18:60:00:01 -45 dBm"), rows(screen));
        // Destroying and rebuilding the screen checks that the filter text, both switches and the
        // seek bar are restored.
        first.pause().stop().destroy();

        ScanActivity again = open().get();
        assertEquals("s060b", ((EditText) again.findViewById(R.id.etName)).getText().toString());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchName)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchRssi)).isChecked());
        assertEquals(25, ((SeekBar) again.findViewById(R.id.seekBarRssi)).getProgress());
        assertEquals("-65 dBm", ((TextView) again.findViewById(R.id.tvRssi)).getText().toString());
        Bench.waitFor("one row", () -> count(again) == 1);
        // Waits a further 300 ms so a late scan result cannot slip a hidden row back in unnoticed.
        Bench.settle(300);
        assertEquals(Arrays.asList("S060-Controller CC:53:18:60:00:01 -45 dBm"), rows(again));
        // The device list kept in the web data holds the advertised name with its signal, followed
        // by a NONE entry.
        assertEquals(Arrays.asList("CC:53:18:60:00:01 S060B-Pump -45 db", "NONE"), JYWebData.getInstance().get_ble_devices());
    }

    /**
     * Logs in through the toolbar item and its dialog, then waits until the named toast appears.
     */
    private void login(ScanActivity screen, String user, String password, String toast) {
        select(screen, R.id.login);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etUsername)).setText(user);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Bench.waitFor("toast " + toast, () -> toast.equals(Bench.toast()));
    }

    @Test
    public void loginSetsSettingsOrWorkModeOrFails() {
        ScanActivity screen = open().get();
        ConfigData config = ConfigData.getInstance();
        login(screen, "nhsettings1", "nhs001", "Settings mode enabled");
        assertTrue(config.isSettingsMode());
        assertFalse(config.isWorkMode());
        login(screen, "001", "001", "Work mode enabled");
        assertFalse(config.isSettingsMode());
        assertTrue(config.isWorkMode());
        // A failed login clears both modes, not only the one enabled last.
        login(screen, "001", "wrong", "Login failed");
        assertFalse(config.isSettingsMode());
        assertFalse(config.isWorkMode());

        // The accounts are settings: a changed work account replaces the built-in one.
        bench.app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("work_account", "fitter").putString("work_account_password", "pump-7").commit();
        login(screen, "fitter", "pump-7", "Work mode enabled");
        assertTrue(config.isWorkMode());
        // After the stored account changes, the built-in 001 account no longer logs in.
        login(screen, "001", "001", "Login failed");
        assertFalse(config.isWorkMode());
    }

    @Test
    public void tapOpensTheScreenForTheServersHardware() {
        // Each case pairs an address with the screen class its tap must open, or with null where
        // the server knows no hardware.
        String[][] cases = {{UNKNOWN, null}, {"CC:53:18:62:00:01", MainActivity062.class.getName()},
                {"CC:53:18:88:00:01", MainActivity088.class.getName()},
                {"CC:53:18:88:03:01", MainActivity088dot3.class.getName()}};
        for (String[] c : cases) {
            device("CH573", c[0], -50);
        }
        ScanActivity screen = open().get();
        Bench.waitFor("four rows", () -> count(screen) == 4);
        for (String[] c : cases) {
            tap(screen, c[0]);
            if (c[1] == null) {
                // For the unknown device the test waits for the connected address to be set and
                // checks that the server received a hw request for it. It then moves on without
                // expecting a started screen.
                Bench.waitFor("hw of " + c[0], () -> c[0].equals(JYWebData.getInstance().connected_mac));
                assertTrue(bench.server.log().contains("POST /ApiV1/hw &id=" + UNKNOWN + " -> 200 "));
                continue;
            }
            Intent[] started = new Intent[1];
            // A started screen is recorded on the application, so the test polls for the next
            // started intent; the address travels in the address extra.
            Bench.waitFor("screen for " + c[0], () -> (started[0] = shadowOf(bench.app).getNextStartedActivity()) != null);
            assertEquals(c[1], started[0].getComponent().getClassName());
            assertEquals(c[0], started[0].getStringExtra("address"));
        }
        // No further screen was started, which shows the unknown device's tap opened none.
        assertNull(shadowOf(bench.app).getNextStartedActivity());
    }

    @Test
    public void noScanWithoutLocationOrBluetooth() {
        LocationManager location = (LocationManager) bench.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        ScanActivity screen = open().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With location off, opening the screen shows this dialog instead of scanning, and the
        // start item stays visible.
        assertEquals("Bluetooth scanning requires location services to be enabled", shadowOf(dialog).getMessage().toString());
        assertTrue(scanner.getScanCallbacks().isEmpty());
        assertTrue(shown(screen, R.id.startScan));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The dialog's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(bench.app).getNextStartedActivity().getAction());

        shadowOf(location).setLocationEnabled(true);
        // Location is back on but Bluetooth is off, so starting a scan from the menu shows a toast
        // and still registers no callback.
        shadowOf(((BluetoothManager) bench.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        select(screen, R.id.startScan);
        assertEquals("Please turn on Bluetooth first", Bench.toast());
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
