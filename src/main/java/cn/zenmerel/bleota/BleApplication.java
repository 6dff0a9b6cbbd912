package cn.zenmerel.bleota;

import android.app.Application;

import cn.zenmerel.blelib.ch573.CH573BluetoothManager;
import cn.zenmerel.blelib.ch573.ota.CH573OTAManager;
import cn.zenmerel.blelib.utils.JYWebData;

/**
 * Hands the BLE library and the update-server client the application context once, at start.
 */
public class BleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JYWebData.getInstance().init(this);
        CH573BluetoothManager.getInstance().init(this);
        CH573OTAManager.getInstance().init(this);
    }
}
