package cn.zenmerel.blelib.ch573.callback;

import android.bluetooth.BluetoothDevice;

public interface ScanResult {
    /**
     * @param advertisingData the raw scan record bytes, empty when the result has none
     */
    void onResult(BluetoothDevice device, int rssi, byte[] advertisingData);
}
