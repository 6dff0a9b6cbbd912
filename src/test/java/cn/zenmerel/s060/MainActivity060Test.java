/*
 * Covers the s060 settings screen. It reads the device settings into the form and sensor list,
 * edits the list through the entry dialog, applies the form, and handles registration and the
 * update offer. It also tests the login-gated menu that saves, lists, deletes, selects and writes
 * back named settings files. READ is the settings text the device holds at the start, so the apply
 * assertions are written as edits of it. setUp also initialises the ConfigData singleton with the
 * app, which the login, file selection and write tests rely on.
 */
package cn.zenmerel.s060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.pritetor.ui.ConfigData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.s060.ui.ConfigItemFragment;
import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class MainActivity060Test {
    /**
     * Matches the form that settingsAreReadAndShown expects: F 10, U 20, I 2 and P 200 115200
     * appear as radius 10, scan duration 20, retries 2, period 200 and baud 115200, and each C and
     * K pair is one list row. anEmptyFieldGivesTheErrorAndWritesNothing shows this is the device's
     * untouched content.
     */
    private static final String READ = "M 1\nS 9\nF 10\nU 20\nI 2\nP 200 115200\nC 1\nK CC:53:18:BB:00:01 26 2 1 1 40 1\nC 0\nK CC:53:18:BB:00:02 11 4 2 0 0 5\n";
    private Bench bench;
    private StubDevice device;
    private MainActivity060 screen;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
        device = bench.device("s060");
        JYWebData.getInstance().set_connected_mac(device.address);
        // ConfigData is initialised per test with this Bench's application; the login, selection
        // and write tests call checkLogin and read or set the selected settings file through it.
        ConfigData.getInstance().init(bench.app);
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    private void open() {
        screen = bench.open(MainActivity060.class, device.address);
        // Unlike the s010 test, open() here waits for registration, so every test starts after the
        // version title shows HW0.60.0.
        waitRegistered();
    }

    private void waitRegistered() {
        Bench.waitFor("registration", () -> Bench.menuItem(screen, R.id.version).getTitle() != null && Bench.menuItem(screen, R.id.version).getTitle().toString().contains("HW0.60.0"));
    }

    private void select(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<View> rows(RecyclerView list) {
        // Static so that it also lays out the list inside the settings file picker dialog. A
        // RecyclerView has no child views until it is measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<View> rows() {
        return rows(screen.findViewById(R.id.id_configListView));
    }

    private String row(int i, int id) {
        return text(rows().get(i), id);
    }

    private static void yes() {
        // Presses the positive button of the newest alert dialog, so the dialog must have been
        // shown by the click just before.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View entryDialog() {
        idle();
        return ((ConfigItemFragment) screen.getSupportFragmentManager().findFragmentByTag("FileListDialog")).getView();
    }

    private File settingsFile(String name, String text) throws Exception {
        // Files live in the app's external "Settings" directory; mkdirs() creates it when absent.
        // Names follow the "name`hardware" form that the save test shows.
        File file = new File(screen.getExternalFilesDir("Settings"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void settingsAreReadAndShown() {
        open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.content).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_model).getVisibility());
        assertEquals("ble key", ((Spinner) screen.findViewById(R.id.spinner_mode)).getSelectedItem());
        assertEquals("115200", ((Spinner) screen.findViewById(R.id.spinner_com_baudrate)).getSelectedItem());
        assertEquals("10", Bench.text(screen, R.id.m_editTextNum_radius));
        assertEquals("20", Bench.text(screen, R.id.editTextNum_scan_duration));
        assertEquals("2", Bench.text(screen, R.id.editTextNum_scan_retries));
        assertEquals("200", Bench.text(screen, R.id.editTextNum_rs232_out_period));
        assertEquals(2, rows().size());
        assertEquals("1 CC:53:18:BB:00:01", row(0, R.id.device_id));
        assertEquals("type:1a offset:2 size: 1 < 40 io on", row(0, R.id.device_data_io));
        assertEquals("type:1a offset:2 size: 1 output on oil1  connect", row(0, R.id.device_data_out));
        assertEquals("2 CC:53:18:BB:00:02", row(1, R.id.device_id));
        assertEquals("mac output on id  advertise", row(1, R.id.device_data_out));
    }

    @Test
    public void addingEditingAndDeletingChangeTheList() {
        JYWebData.getInstance().push_ble_device("CC:53:18:BB:00:03", "T2", "-55 db", new byte[0]);
        open();
        screen.findViewById(R.id.btn_add_sensor).performClick();
        // No type is typed, so the new row shows type:ff with offset 0. Size 2 is typed, index 3
        // of the output spinner gives temp1, and the entry starts as advertise.
        View dialog = entryDialog();
        ((TextView) dialog.findViewById(R.id.editTextNum0_data_size)).setText("2");
        ((Spinner) dialog.findViewById(R.id.spinner0_output)).setSelection(3);
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals(3, rows().size());
        assertEquals("3 CC:53:18:BB:00:03 T2 -55 db", row(2, R.id.device_id));
        assertEquals("type:ff offset:0 size: 2 output on temp1  advertise", row(2, R.id.device_data_out));

        rows().get(1).performClick();
        dialog = entryDialog();
        // Ticking connect on the entry at position 1 changes its row from advertise to connect and
        // leaves the rest of the text as it was.
        dialog.findViewById(R.id.checkBox_connect).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        idle();
        assertEquals("mac output on id  connect", row(1, R.id.device_data_out));

        rows().get(0).performClick();
        // Deleting the first entry renumbers the remaining entry for CC:53:18:BB:00:02 from 2 to
        // 1.
        entryDialog().findViewById(R.id.btn_del).performClick();
        idle();
        assertEquals(2, rows().size());
        assertEquals("1 CC:53:18:BB:00:02", row(0, R.id.device_id));
    }

    @Test
    public void anAddedEntryIsAnnouncedAtItsOwnRow() {
        open();
        // A one-element array so that the anonymous observer can write the position it sees; -1
        // stays only if no range insert is reported.
        int[] inserted = {-1};
        ((RecyclerView) screen.findViewById(R.id.id_configListView)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // A full notifyDataSetChanged would not call this method, so the assertion also
                // requires the adapter to report a range insert.
                inserted[0] = positionStart;
            }
        });
        screen.findViewById(R.id.btn_add_sensor).performClick();
        // No idle() follows the OK click, so the insert must be announced during the click. With
        // two entries already present it must land at position 2, the end of the list.
        entryDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(2, inserted[0]);
    }

    @Test
    public void theEntryDialogClosesWhenTheScreenIsRecreated() {
        ActivityController<MainActivity060> controller = Robolectric.buildActivity(MainActivity060.class, new Intent(bench.app, MainActivity060.class).putExtra("address", device.address)).setup();
        screen = controller.get();
        screen.findViewById(R.id.btn_add_sensor).performClick();
        assertNotNull(entryDialog());
        // The new activity must register again, and the entry dialog is expected to be gone rather
        // than restored with the saved state.
        screen = controller.recreate().get();
        waitRegistered();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("FileListDialog"));
    }

    @Test
    public void applyWritesTheSettingsText() {
        open();
        ((Spinner) screen.findViewById(R.id.spinner_com_baudrate)).setSelection(0);
        ((TextView) screen.findViewById(R.id.m_editTextNum_radius)).setText("12");
        screen.findViewById(R.id.btn_apply).performClick();
        yes();
        Bench.waitFor("Ok", () -> "Ok".equals(Bench.toast()));
        // READ holds "115200" only once, in the P line, so the replace changes baud alone. Radius
        // 12 replaces "F 10" with "F 12", and every other line must come back unchanged.
        assertEquals(READ.replace("F 10", "F 12").replace("115200", "9600"), device.getSettings());
    }

    @Test
    public void anEmptyFieldGivesTheErrorAndWritesNothing() {
        open();
        ((TextView) screen.findViewById(R.id.editTextNum_rs232_out_period)).setText("");
        screen.findViewById(R.id.btn_apply).performClick();
        yes();
        Bench.waitFor("error toast", () -> Bench.toast() != null);
        // Parsing the emptied period field fails with the NumberFormatException message for an
        // empty string. The device keeps READ, and no "<- 86" line is logged.
        assertEquals("For input string: \"\"", Bench.toast());
        assertEquals(READ, device.getSettings());
        assertTrue(device.log().stream().noneMatch(line -> line.startsWith("<- 86")));
    }

    @Test
    public void registrationWritesNothingAndOtaShowsOnlyWhenOffered() {
        open();
        // The version label can show before registration ends, so the menu is waited for.
        Bench.waitFor("update offered", () -> Bench.menuItem(screen, R.id.ota_update).isVisible());
        // The registration POST for this address is answered with 403, and config 0x6000 stays
        // null after it.
        assertTrue(bench.server.log().stream().anyMatch(line -> line.startsWith("POST /ApiV1/ac id=" + device.address + "&status=0000 -> 403")));
        assertNull(device.getConfig(0x6000));

        bench.server.catalogue.clear();
        screen.finish();
        open();
        // With the catalogue emptied, a fresh screen must hide the update item again.
        Bench.waitFor("offer withdrawn", () -> !Bench.menuItem(screen, R.id.ota_update).isVisible());
        assertNull(device.getConfig(0x6000));
    }

    @Test
    public void loginAndSaveWritesTheSettingsFile() throws Exception {
        open();
        // Save is hidden until the login dialog switches on settings mode.
        assertFalse(Bench.menuItem(screen, R.id.save).isVisible());
        select(R.id.s060_login);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) login.findViewById(R.id.etUsername)).setText("nhsettings1");
        ((TextView) login.findViewById(R.id.etPassword)).setText("nhs001");
        yes();
        idle();
        assertEquals("Settings mode enabled", Bench.toast());
        assertTrue(Bench.menuItem(screen, R.id.save).isVisible());

        select(R.id.save);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etFileName)).setText("door");
        // The file name typed as "door" is stored as "door`HW0.60.0", with the device's hardware
        // version after a backtick. The toast shows only the typed name, and the content is the
        // device's current settings, here READ.
        yes();
        Bench.waitFor("saved", () -> "Saved: door".equals(Bench.toast()));
        File file = new File(screen.getExternalFilesDir("Settings"), "door`HW0.60.0");
        assertEquals(READ, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void selectSettingsListsSelectsAndDeletes() throws Exception {
        // Login goes straight through ConfigData before the screen opens, so the file menu is used
        // here without the login dialog.
        ConfigData.getInstance().checkLogin("001", "001");
        open();
        File gate = settingsFile("gate`HW0.60.0", READ);
        settingsFile("door`HW0.60.0", READ);
        // The files are written after open(), so the picker must read the directory when it is
        // chosen and not when the screen starts. It lists each file by the part before the
        // backtick.
        select(R.id.select_settings);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView list = picker.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, R.id.file));
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("door") && names.contains("gate"));

        // Rows are found by name because the test does not rely on the picker's order; the delete
        // button asks for confirmation before the file is removed.
        rows(list).get(names.indexOf("gate")).findViewById(R.id.btn_delete).performClick();
        yes();
        idle();
        assertEquals("Deleted", Bench.toast());
        assertFalse(gate.exists());
        assertEquals(1, rows(list).size());

        // After the delete only "door" is left at row 0. Clicking it stores the full file name in
        // ConfigData and renames the write menu item with the short name.
        rows(list).get(0).performClick();
        idle();
        assertEquals("Selected: door", Bench.toast());
        assertEquals("door`HW0.60.0", ConfigData.getInstance().getSelectedSettingsFile());
        assertEquals("Write Device - door", Bench.menuItem(screen, R.id.write_dev).getTitle().toString());
    }

    @Test
    public void writeDeviceWritesAndChecksTheFileButRefusesOtherHardware() throws Exception {
        ConfigData.getInstance().checkLogin("001", "001");
        open();
        String saved = READ.replace("U 20", "U 25");
        // The file's hardware suffix HW0.61.0 differs from the device's HW0.60.0, so the write is
        // refused with the toast and sends nothing. The single write counted further down covers
        // this refused attempt too.
        settingsFile("old`HW0.61.0", saved);
        ConfigData.getInstance().setSelectedSettingsFile("old`HW0.61.0");
        select(R.id.write_dev);
        idle();
        assertEquals("HW version mismatch: file=HW0.61.0, device=HW0.60.0", Bench.toast());

        settingsFile("door`HW0.60.0", saved);
        ConfigData.getInstance().setSelectedSettingsFile("door`HW0.60.0");
        select(R.id.write_dev);
        Bench.waitFor("verified", () -> "Write & verify OK: door`HW0.60.0".equals(Bench.toast()));
        assertEquals(saved, device.getSettings());
        List<String> log = device.log();
        // Exactly one "<- 86 10 00 00" line is allowed over the whole log, and the verify step is
        // checked as a "<- 85 10 00 00" line logged after that write.
        List<String> writes = log.stream().filter(line -> line.startsWith("<- 86 10 00 00")).collect(Collectors.toList());
        assertEquals(1, writes.size());
        assertTrue(log.subList(log.indexOf(writes.get(0)), log.size()).stream().anyMatch(line -> line.startsWith("<- 85 10 00 00")));
        // The saved text changes U 20 to U 25, so the form is expected to be read again and show
        // 25 for scan duration.
        Bench.waitFor("refresh", () -> "25".equals(Bench.text(screen, R.id.editTextNum_scan_duration)));
    }
}
