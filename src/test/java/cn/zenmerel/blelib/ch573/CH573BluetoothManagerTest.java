/*
 * Checks that the shared scan manager passes a stubbed device's scan result to the listener and
 * that stopping the scan unregisters it from the platform scanner. A fresh Bench holding one
 * "s062" stub device is built before the test and stopped after it.
 */
package cn.zenmerel.blelib.ch573;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.zenmerel.stubs.StubDevice;
import cn.zenmerel.testing.Bench;

@RunWith(RobolectricTestRunner.class)
public class CH573BluetoothManagerTest {
    private Bench bench;

    @Before
    public void setUp() throws Exception {
        bench = new Bench();
    }

    @After
    public void tearDown() throws Exception {
        bench.stop();
    }

    @Test
    public void scanDeliversTheDevice() throws Exception {
        StubDevice device = bench.device("s062");
        List<Object[]> results = new ArrayList<>();
        // Each result is stored as device, signal strength and raw scan record, so all three can
        // be compared.
        CH573BluetoothManager.getInstance().startScan((d, rssi, record) -> results.add(new Object[] {d, rssi, record}));
        // Results arrive asynchronously, so the test waits until at least one is recorded.
        Bench.waitFor("scan result", () -> !results.isEmpty());
        assertEquals(device.address, ((BluetoothDevice) results.get(0)[0]).getAddress());
        assertEquals(-45, results.get(0)[1]);
        assertArrayEquals(device.scanRecord(), (byte[]) results.get(0)[2]);
        CH573BluetoothManager.getInstance().stopScan();
        BluetoothManager manager = (BluetoothManager) bench.app.getSystemService(Context.BLUETOOTH_SERVICE);
        // An empty callback list on the shadow scanner shows that stopScan removed the scan
        // callback.
        assertTrue(shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
