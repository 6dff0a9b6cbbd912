/*
 * Holds one shared scanner per process and forwards Android LE scan results to a caller's
 * ScanResult. init must run first. Without it, getAdapter returns null and startScan throws as if
 * Bluetooth were off. startScan and stopScan share the scanner and scanCallback fields. Each start
 * stops the previous callback first, so results from an earlier scan stop before the new one
 * begins.
 */
package cn.zenmerel.blelib.ch573;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;

import java.util.List;

import cn.zenmerel.blelib.ch573.callback.ScanResult;
import cn.zenmerel.blelib.exception.BLELibException;
import cn.zenmerel.blelib.utils.LogUtil;

/**
 * BLE scanning over Android's LE scanner. Each result's device, RSSI and scan-record bytes go to
 * the ScanResult given to startScan.
 */
public class CH573BluetoothManager {
    /**
     * Created lazily by getInstance and given its context by BleApplication at start.
     */
    private static CH573BluetoothManager instance;
    private Context context;
    /**
     * Both are set by startScan, and stopScan needs the pair to stop the matching scan. Only
     * scanCallback is cleared, so a second stopScan does nothing.
     */
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    public static CH573BluetoothManager getInstance() {
        if (instance == null) {
            synchronized (CH573BluetoothManager.class) {
                instance = new CH573BluetoothManager();
            }
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /** The device's Bluetooth adapter, or null when it has none or before init. */
    public BluetoothAdapter getAdapter() {
        if (context == null) {
            return null;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }

    /**
     * A running scan is stopped first, so only the latest ScanResult receives results.
     */
    public void startScan(final ScanResult result) throws BLELibException {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new BLELibException("Bluetooth is off");
        }
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            throw new BLELibException("No BLE scanner");
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, android.bluetooth.le.ScanResult scanResult) {
                // A result without a scan record still reaches the caller, with an empty array
                // instead of null.
                byte[] record = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getBytes() : null;
                result.onResult(scanResult.getDevice(), scanResult.getRssi(), record != null ? record : new byte[0]);
            }

            @Override
            public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                for (android.bluetooth.le.ScanResult scanResult : results) {
                    // Batched results go one by one through the single-result path, which never
                    // reads the callback type.
                    onScanResult(0, scanResult);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Failures are only logged and the ScanResult gets no call.
                LogUtil.d("scan failed: " + errorCode);
            }
        };
        scanner.startScan(scanCallback);
    }

    public void stopScan() throws BLELibException {
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // Android throws this when the adapter is off.
                throw new BLELibException(e.getMessage());
            } finally {
                // Cleared even when stopScan throws, so the next startScan does not try to stop
                // this callback again.
                scanCallback = null;
            }
        }
    }
}
