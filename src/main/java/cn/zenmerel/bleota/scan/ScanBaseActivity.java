/*
 * Shared base for scan screens. onCreate builds the views through initWidget and runs autoRun at
 * once when the scan permissions are held. Otherwise it asks for them and runs autoRun from the
 * result callback once they are all granted. Subclasses also get a Bluetooth-on check and a toast
 * helper callable from any thread.
 */
package cn.zenmerel.bleota.scan;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import cn.zenmerel.blelib.ch573.CH573BluetoothManager;

/**
 * Builds the screen, asks for the runtime permissions that scanning needs and starts autoRun once
 * they are granted.
 */
public abstract class ScanBaseActivity extends AppCompatActivity {
    private static final int REQUEST_PERMISSIONS = 1;

    abstract void initWidget();

    protected abstract void autoRun();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWidget();
        // initWidget has already run, so autoRun can use the views it built.
        if (permissionsGranted()) {
            autoRun();
        } else {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            // From API 31, scanning and connecting need their own runtime permissions besides
            // location.
            if (Build.VERSION.SDK_INT >= 31) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant is checked again instead of reading grantResults. A partial grant or a denial
        // leaves autoRun unrun until the screen is created again.
        if (requestCode == REQUEST_PERMISSIONS && permissionsGranted()) {
            autoRun();
        }
    }

    /** Fine or coarse location is enough, as startScan checks. */
    private boolean permissionsGranted() {
        boolean location = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        boolean bluetooth = Build.VERSION.SDK_INT < 31
                || (granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT));
        return location && bluetooth;
    }

    private boolean granted(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isBluetoothAdapterOpened() {
        // False before init or on a device without an adapter, since getAdapter returns null then.
        BluetoothAdapter adapter = CH573BluetoothManager.getInstance().getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void showToast(final String msg) {
        // Posted to the UI thread so scan and connect callbacks on other threads can call it.
        runOnUiThread(() -> Toast.makeText(ScanBaseActivity.this, msg, Toast.LENGTH_SHORT).show());
    }
}
