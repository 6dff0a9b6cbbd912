/*
 * Drives the s010 settings screen under Robolectric against the device and server that Bench
 * supplies. It checks that the device's settings text fills the spinners, the number fields and
 * the sensor list, and that the entry dialog adds, edits and deletes list rows. It checks that
 * Apply writes the form back as settings text, or writes nothing when a field is empty. It also
 * checks that registration and the update offer leave config 0x6000 unwritten. Each test builds a
 * fresh Bench in setUp and stops it in tearDown; the helpers open the screen, lay out the list so
 * its rows exist, and drain the main looper before dialogs are read.
 */
package cn.zenmerel.s010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.s010.ui.ConfigItemFragment;
import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.stubs.StubServer;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity010Test {
    private Bench bench;
    private StubDevice device;
    private MainActivity010 screen;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s010");
        // The address goes into the JYWebData singleton before any screen is opened, so it is
        // already in place when open() or the controller in the recreate test starts the activity.
        JYWebData.getInstance().set_connected_mac(device.address);
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    private void open() {
        // open() returns only once R.id.content is visible, so every test that uses it reads the
        // form after the settings have been shown.
        screen = bench.open(MainActivity010.class, device.address);
        Bench.waitFor("settings", () -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE);
    }

    private List<View> rows() {
        RecyclerView list = screen.findViewById(R.id.id_configListView);
        // A RecyclerView creates child views only during layout, so the list is measured and laid
        // out at a fixed 1000 by 3000 size first; without this getChildCount() can be zero. Only
        // rows inside those bounds are created, so the height must fit every row a test expects.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /**
     * Calls rows() again on every read, so the index refers to the list as it is after an add or
     * delete, not as it was when the test began.
     */
    private String row(int i, int id) {
        return ((TextView) rows().get(i).findViewById(id)).getText().toString();
    }

    private void apply() {
        // Apply is expected to show a confirmation dialog at once; the positive button of the
        // newest dialog is then pressed, so an Apply that showed no dialog would press an older
        // one or fail on null.
        screen.findViewById(R.id.btn_apply).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View entryDialog() {
        // Fragment transactions started by a click are committed later on the main looper, so the
        // looper is drained before the fragment tagged "FileListDialog" is looked up and cast to
        // ConfigItemFragment.
        idle();
        return ((ConfigItemFragment) screen.getSupportFragmentManager().findFragmentByTag("FileListDialog")).getView();
    }

    private void waitRegistered() {
        // Registration counts as finished once the version menu item's title contains HW0.10.0;
        // the null checks cover a menu that is not built yet and an item with no title.
        Bench.waitFor("registration", () -> Bench.menuItem(screen, R.id.version) != null && Bench.menuItem(screen, R.id.version).getTitle() != null
                && Bench.menuItem(screen, R.id.version).getTitle().toString().contains("HW0.10.0"));
    }

    @Test
    public void settingsAreReadAndShown() {
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_model).getVisibility());
        assertEquals("NBLE", ((Spinner) screen.findViewById(R.id.spinner_mode)).getSelectedItem());
        assertEquals("115200", ((Spinner) screen.findViewById(R.id.spinner_com_baudrate)).getSelectedItem());
        assertEquals("5", Bench.text(screen, R.id.m_editTextNum_radius));
        assertEquals("30", Bench.text(screen, R.id.editTextNum_scan_duration));
        assertEquals("3", Bench.text(screen, R.id.editTextNum_scan_retries));
        assertEquals("100", Bench.text(screen, R.id.editTextNum_rs232_out_period));
        assertEquals(2, rows().size());
        assertEquals("1 CC:53:18:AA:00:01", row(0, R.id.device_id));
        // Types are shown in hex: the settings line for CC:53:18:AA:00:01 carries 26, shown as
        // type:1a with offset 2 and size 1, and the second entry's 11 4 2 shows below as type:b
        // offset:4 size: 2.
        assertEquals("type:1a offset:2 size: 1 > 50 io on", row(0, R.id.device_data_io));
        assertEquals("type:1a offset:2 size: 1 put on oil2  connect", row(0, R.id.device_data_out));
        assertEquals("2 CC:53:18:AA:00:02", row(1, R.id.device_id));
        assertEquals("type:b offset:4 size: 2 put on temp1  advertise", row(1, R.id.device_data_out));
    }

    @Test
    public void theEntryDialogClosesWhenTheScreenIsRecreated() {
        // Built through ActivityController instead of bench.open so that recreate() can be called
        // later; the address goes in the "address" extra.
        ActivityController<MainActivity010> controller = Robolectric.buildActivity(MainActivity010.class, new Intent(bench.app, MainActivity010.class).putExtra("address", device.address)).setup();
        screen = controller.get();
        screen.findViewById(R.id.btn_add_sensor).performClick();
        assertNotNull(entryDialog());
        // recreate() destroys the activity and builds a new one, which must register again before
        // its fragment manager is checked; the dialog is expected to be gone instead of restored
        // with the saved state.
        screen = controller.recreate().get();
        waitRegistered();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("FileListDialog"));
    }

    @Test
    public void addingEditingAndDeletingChangeTheList() {
        // This scanned device is pushed into JYWebData before the screen opens, and the new row is
        // expected to carry its address, name and signal text.
        JYWebData.getInstance().push_ble_device("CC:53:18:AA:00:03", "T1", "-60 db", new byte[0]);
        open();
        screen.findViewById(R.id.btn_add_sensor).performClick();
        View dialog = entryDialog();
        ((TextView) dialog.findViewById(R.id.editText_type)).setText("16");
        ((TextView) dialog.findViewById(R.id.editTextNum0_target_value)).setText("9");
        ((Spinner) dialog.findViewById(R.id.spinner0_io_op)).setSelection(2);
        // Type 16 entered in decimal is shown as type:10 in hex, offset and size stay 0 because
        // they are left alone, and index 2 of the operator spinner shows as "=". Pressing OK
        // commits the entry, and idle() lets the list update before it is measured.
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(3, rows().size());
        assertEquals("3 CC:53:18:AA:00:03 T1 -60 db", row(2, R.id.device_id));
        assertEquals("type:10 offset:0 size: 0 = 9 io on", row(2, R.id.device_data_io));

        // Editing row 0 changes only its target, so the row text moves from "> 50" to "> 60" and
        // the rest stays as read.
        rows().get(0).performClick();
        dialog = entryDialog();
        ((TextView) dialog.findViewById(R.id.editTextNum0_target_value)).setText("60");
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals("type:1a offset:2 size: 1 > 60 io on", row(0, R.id.device_data_io));

        rows().get(1).performClick();
        // Deleting the entry at position 1 moves the added device up from the third row to the
        // second, and its row number is renumbered from 3 to 2.
        entryDialog().findViewById(R.id.btn_del).performClick();
        idle();
        assertEquals(2, rows().size());
        assertEquals("2 CC:53:18:AA:00:03 T1 -60 db", row(1, R.id.device_id));
    }

    @Test
    public void applyWritesTheSettingsText() {
        open();
        ((Spinner) screen.findViewById(R.id.spinner_mode)).setSelection(4);
        ((Spinner) screen.findViewById(R.id.spinner_com_baudrate)).setSelection(0);
        ((TextView) screen.findViewById(R.id.editTextNum_scan_duration)).setText("45");
        // Mode index 4 becomes "M 4", baud index 0 becomes 9600 in the P line, and scan duration
        // 45 becomes "U 45". The other lines keep what the form showed: radius 5 as "F 5", retries
        // 3 as "I 3" and period 100 in "P 100".
        apply();
        Bench.waitFor("Ok", () -> "Ok".equals(Bench.toast()));
        // Each sensor is written as a C line followed by its K line; the row shown as connect gets
        // C 1 and the row shown as advertise gets C 0.
        assertEquals("M 4\nS 7\nF 5\nU 45\nI 3\nP 100 9600\nC 1\nK CC:53:18:AA:00:01 26 2 1 3 50 2\nC 0\nK CC:53:18:AA:00:02 11 4 2 0 0 3\n",
                device.getSettings());
    }

    @Test
    public void anEmptyFieldGivesTheErrorAndWritesNothing() {
        open();
        String before = device.getSettings();
        ((TextView) screen.findViewById(R.id.editTextNum_scan_retries)).setText("");
        apply();
        Bench.waitFor("error toast", () -> Bench.toast() != null);
        // Integer parsing of the empty retries field throws NumberFormatException, whose message
        // for "" is the toast text. The settings stay as read, and no "<- 86" line reaches the
        // device log.
        assertEquals("For input string: \"\"", Bench.toast());
        assertEquals(before, device.getSettings());
        assertTrue(device.log().stream().noneMatch(line -> line.startsWith("<- 86")));
    }

    @Test
    public void registrationWritesNothingAndOtaShowsOnlyWhenOffered() {
        open();
        waitRegistered();
        // The server answers the registration POST for this address with 403, and the device's
        // config 0x6000 must stay null after that refusal.
        Bench.waitFor("refused", () -> bench.server.log().stream().anyMatch(line -> line.startsWith("POST /ApiV1/ac id=" + device.address + "&status=0000 -> 403")));
        assertNull(device.getConfig(0x6000));
        assertFalse(Bench.menuItem(screen, R.id.ota_update).isVisible());

        // A firmware entry for HW0.10.0 is added only after the first screen has found none, so
        // the update item turns visible on the next open.
        bench.server.catalogue.add(new StubServer.Firmware("F0101", "S060", "HW0.10.0", "1.3", "F0601.hex"));
        // finish() closes the first screen so that open() creates a new one, which checks for
        // updates again.
        screen.finish();
        open();
        Bench.waitFor("update offered", () -> Bench.menuItem(screen, R.id.ota_update).isVisible());
        assertNull(device.getConfig(0x6000));
    }
}
