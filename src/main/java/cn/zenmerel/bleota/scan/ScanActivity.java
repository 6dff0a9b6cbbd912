/*
 * Scans for Bluetooth LE devices, shows them in a list filtered by a saved RSSI threshold and
 * name, and opens a model-specific screen when a row is tapped. initWidget connects the filter
 * widgets to both DeviceAdapter and ConfigData, then restores the saved values. startScan checks
 * location services, Bluetooth and location permission, then hands scanResult to
 * CH573BluetoothManager. Each accepted result is processed on a small thread pool: it is pushed to
 * JYWebData, get_name_server is called under a semaphore, and the adapter is updated on the main
 * thread. A tap stops scanning, fetches the device's hardware string off the main thread, and
 * picks the activity from that string or the stored advertised name.
 */
package cn.zenmerel.bleota.scan;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.blelib.ch573.CH573BluetoothManager;
import cn.zenmerel.blelib.ch573.callback.ScanResult;
import cn.zenmerel.blelib.exception.BLELibException;
import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.blelib.utils.Location;
import cn.zenmerel.blelib.utils.LogUtil;
import cn.zenmerel.bleota.R;
import cn.zenmerel.bleota.scan.ui.DeviceAdapter;
import cn.zenmerel.s010.MainActivity010;
import cn.zenmerel.s060.MainActivity060;
import cn.zenmerel.s062.MainActivity062;
import cn.zenmerel.s063.MainActivity063;
import cn.zenmerel.s082.MainActivity082;
import cn.zenmerel.s086.MainActivity086;
import cn.zenmerel.s087.MainActivity087;
import cn.zenmerel.s088.MainActivity088;
import cn.zenmerel.s088dot3.MainActivity088dot3;
import cn.zenmerel.s090.MainActivity090;

import com.pritetor.ui.ConfigData;
import com.pritetor.ui.DialogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScanActivity extends ScanBaseActivity {
    EditText etName;
    SwitchCompat switchName;
    SeekBar seekBarRssi;
    TextView tvRssi;
    SwitchCompat switchRssi;
    RecyclerView recyclerView;
    DeviceAdapter adapter;
    /**
     * Drives which menu items onCreateOptionsMenu shows; startScan sets it before starting the
     * scan and resets it if the scan fails to start.
     */
    boolean isScanning = false;
    /**
     * Main-looper handler; pool threads use it to post adapter updates, and autoRun and startScan
     * use it to defer work to the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Threshold in dBm. The -57 default is replaced by the saved value in initWidget, and slider
     * progress p maps to p - 90.
     */
    private int rssiThreshold = -57;

    /**
     * 扫描结果处理线程池
     */
    private final ExecutorService scanExecutor = new ThreadPoolExecutor(
            2, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(128),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );

    /**
     * At most three pool tasks are inside get_name_server at once, even though the pool can run
     * four workers and tasks run by the caller on overflow.
     */
    private final Semaphore serverRequestSemaphore = new Semaphore(3);

    /**
     * Inflates the layout, wires listeners and the adapter, and then restores saved filter state.
     * Restoring must come after the adapter exists, because setProgress, setChecked and setText
     * fire the listeners, which call the adapter.
     */
    @Override
    void initWidget() {
        setContentView(R.layout.activity_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Device List");
        setSupportActionBar(toolbar);

        recyclerView = findViewById(R.id.rvDevice);
        etName = findViewById(R.id.etName);
        switchName = findViewById(R.id.switchName);

        seekBarRssi = findViewById(R.id.seekBarRssi);
        tvRssi = findViewById(R.id.tvRssi);
        switchRssi = findViewById(R.id.switchRssi);
        seekBarRssi.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 33 gives -57 dBm. The value is saved on every change, but
                // the adapter only receives it while the RSSI switch is on.
                rssiThreshold = progress - 90;
                tvRssi.setText(rssiThreshold + " dBm");
                ConfigData.getInstance().setRssiFilter(rssiThreshold);
                if (switchRssi.isChecked()) {
                    adapter.setRssiThreshold(rssiThreshold);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Enabling the filter also pushes the current slider value, so the adapter uses the latest
        // threshold rather than an older one.
        switchRssi.setOnCheckedChangeListener((compoundButton, b) -> {
            ConfigData.getInstance().setRssiFilterEnabled(b);
            adapter.setRssiFilterEnabled(b);
            if (b) {
                adapter.setRssiThreshold(rssiThreshold);
            }
        });

        // The trimmed text is passed along with the flag, so enabling the filter applies whatever
        // is already typed.
        switchName.setOnCheckedChangeListener((compoundButton, b) -> {
            ConfigData.getInstance().setNameFilterEnabled(b);
            adapter.setNameFilterEnabled(b, etName.getText().toString().trim());
        });

        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The name is saved even while the switch is off, so turning the switch on later
                // uses the latest text.
                ConfigData.getInstance().setNameFilter(s.toString().trim());
                if (switchName.isChecked()) {
                    adapter.setNameFilterEnabled(true, s.toString().trim());
                }
            }
        });

        // A tap stops the scan before routing to a device screen.
        adapter = new DeviceAdapter(this, new DeviceAdapter.Listener() {
            @Override
            public void onClick(BluetoothDevice device) {
                toAnotherActivity(device.getAddress());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        DividerItemDecoration decoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(decoration);

        // init(this) runs before any getter is read; the restore below feeds the saved values back
        // through the widgets and the adapter.
        ConfigData instance = ConfigData.getInstance();
        instance.init(this);
        rssiThreshold = instance.getRssiFilter();
        // Progress is clamped to 0..70, that is -90 to -20 dBm. A saved -57 gives 33, and a saved
        // -100 gives -10, which is clamped to 0.
        seekBarRssi.setProgress(Math.max(0, Math.min(70, rssiThreshold + 90)));
        tvRssi.setText(rssiThreshold + " dBm");
        switchRssi.setChecked(instance.isRssiFilterEnabled());
        adapter.setRssiFilterEnabled(instance.isRssiFilterEnabled());
        adapter.setRssiThreshold(rssiThreshold);

        // setText fires afterTextChanged, which re-saves the same trimmed name.
        etName.setText(instance.getNameFilter());
        switchName.setChecked(instance.isNameFilterEnabled());
        adapter.setNameFilterEnabled(instance.isNameFilterEnabled(), instance.getNameFilter());
    }

    /**
     * Posting defers startScan until after the current main-thread message has finished.
     */
    @Override
    protected void autoRun() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        });
    }

    /**
     * Start is shown only when idle; stop and the progress indicator are shown only while
     * scanning. invalidateOptionsMenu rebuilds the menu so it reflects isScanning.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.startScan).setVisible(!isScanning);
        menu.findItem(R.id.stopScan).setVisible(isScanning);
        menu.findItem(R.id.indicator).setVisible(isScanning);
        menu.findItem(R.id.indicator).setActionView(R.layout.menu_progress);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Start and stop fall through to invalidateOptionsMenu; the login item returns early
        // without it.
        if (id == R.id.startScan) {
            startScan();
        } else if (id == R.id.stopScan) {
            stopScan();
        } else if (id == R.id.login) {
            DialogUtil.getInstance().showLoginDialog(this, new DialogUtil.ILoginResult() {
                @Override
                public void onLogin(String username, String password) {
                    // After a successful login, the settings-mode message takes precedence over
                    // the work-mode message when both modes are set.
                    if (ConfigData.getInstance().checkLogin(username, password)) {
                        if (ConfigData.getInstance().isSettingsMode()) {
                            showToast("Settings mode enabled");
                        } else if (ConfigData.getInstance().isWorkMode()) {
                            showToast("Work mode enabled");
                        }
                    } else {
                        showToast("Login failed");
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            return true;
        }
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * shutdown refuses new processDevice tasks, but tasks already queued still run and post their
     * updates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanExecutor.shutdown();
    }

    /**
     * Clears the list first; the clear is posted, so it happens even when one of the checks below
     * stops the scan from starting. The checks run in this order: location services (API 29+),
     * Bluetooth enabled, location permission.
     */
    void startScan() {
        LogUtil.d("" + Thread.currentThread().getId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.clear();
            }
        });
        // On API 29 and above, with location services off, the dialog only offers to open the
        // location setting. Scanning does not start, and the user must start it again.
        if (Build.VERSION.SDK_INT >= 29) {
            LogUtil.d("位置服务打开：" + Location.isLocationEnable(this));
            if (!Location.isLocationEnable(this)) {
                DialogUtil.getInstance().showSimpleDialog(this, "Bluetooth scanning requires location services to be enabled", new DialogUtil.IResult() {
                    @Override
                    public void onContinue() {
                        Location.requestLocationService(ScanActivity.this);
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                return;
            }
        }

        if (!isBluetoothAdapterOpened()) {
            showToast("Please turn on Bluetooth first");
            return;
        }

        // The scan proceeds if either fine or coarse location is granted; the code only reports a
        // missing permission and does not request it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showToast("Location permission is not enabled");
            return;
        }

        // The flag is set before the call so the menu shows the scanning state; a BLELibException
        // resets it and shows the message.
        isScanning = true;
        try {
            CH573BluetoothManager.getInstance().startScan(scanResult);
        } catch (BLELibException e) {
            e.printStackTrace();
            isScanning = false;
            showToast(e.getMessage());
        }
        invalidateOptionsMenu();
    }

    /**
     * The flag is cleared first, and stop errors are only logged, so the menu returns to idle even
     * if stopping fails.
     */
    void stopScan() {
        isScanning = false;
        LogUtil.d("stop scanning");
        try {
            CH573BluetoothManager.getInstance().stopScan();
        } catch (BLELibException e) {
            e.printStackTrace();
        }
        invalidateOptionsMenu();
    }

    void toAnotherActivity(String address) {
        stopScan();
        startActivityByDevice(address);
    }

    /**
     * Runs for every scan hit and drops devices without a name or address, devices that are not
     * LE, and hits arriving before the adapter exists. The remaining work goes to the pool to keep
     * this callback short.
     */
    ScanResult scanResult = new ScanResult() {
        @Override
        public void onResult(BluetoothDevice device, int rssi, byte[] advertisingData) {
            if (device.getName() == null) {
                return;
            }
            if (device.getAddress() == null) {
                return;
            }

            // LE is 2 and dual mode is 3, so both keep the bit (3 & 2 = 2). Classic (1) and
            // unknown (0) give 0 and are skipped.
            if ((device.getType() & BluetoothDevice.DEVICE_TYPE_LE) == 0) { // 跳过不支持低功耗蓝牙的设备
                return;
            }
            if (adapter == null) {
                return;
            }

            // With CallerRunsPolicy, once four workers are busy and 128 tasks are queued,
            // processDevice runs on this callback's own thread instead of being rejected.
            scanExecutor.execute(() -> processDevice(device, rssi, advertisingData));
        }

        // Runs on a pool thread. The MAC, name, RSSI text ("-60 db" for -60) and advertising bytes
        // are pushed before the name lookup. The list row is updated only after the lookup returns
        // or is interrupted.
        private void processDevice(BluetoothDevice device, int rssi, byte[] advertisingData) {
            String mac = device.getAddress();
            JYWebData.getInstance().push_ble_device(mac, device.getName(), rssi + " db", advertisingData);
            JYWebData.getInstance().push_advert_name(mac, device.getName());

            try {
                serverRequestSemaphore.acquire();
                try {
                    JYWebData.getInstance().get_name_server(mac);
                } finally {
                    serverRequestSemaphore.release();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored, the lookup is skipped, and the row is still
                // updated.
                Thread.currentThread().interrupt();
            }

            // The adapter is touched only on the main thread.
            handler.post(() -> {
                if (adapter != null) {
                    adapter.update(device, rssi);
                }
            });
        }
    };

    /**
     * Looks up the hardware string on a new thread, then routes on the main thread. hw is a
     * one-element array so the worker can hand its result to onComplete. Exceptions from get_hw or
     * set_connected_mac reach onError and are shown as a toast, and no screen is opened.
     */
    public void startActivityByDevice(String mac) {
        final String[] hw = new String[1];

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // set_connected_mac runs only if get_hw returned without throwing.
                hw[0] = JYWebData.getInstance().get_hw(mac);
                JYWebData.getInstance().set_connected_mac(mac);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.d(e.getMessage());
                        showToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // A null name or hardware string becomes "", so the startsWith and equals
                        // tests below cannot fail on null.
                        final String advert_name = JYWebData.getInstance().get_advert_name(mac);
                        String _advert_name = advert_name != null ? advert_name : "";
                        String _hw = hw[0] != null ? hw[0] : "";
                        // The first matching branch wins, so the order matters. "HW0.88.1" reaches
                        // MainActivity088 before the broader startsWith("HW0.88") test, while
                        // "HW0.88.3" reaches MainActivity088dot3. An advertised name "089" opens
                        // MainActivity082, and "HW0.63.2" opens MainActivity063. Every branch
                        // passes the MAC as the "address" extra. If nothing matches, no activity
                        // is started.
                        if (_hw.startsWith("HW0.10.") || _advert_name.equals("010")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity010.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.60.0") || _hw.equals(
                                "HW0.61.0") || _advert_name.startsWith("S060B") || _advert_name.startsWith("HD")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity060.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.62.0") || _advert_name.equals("062")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity062.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.startsWith("HW0.63.") || _advert_name.startsWith("KT6328A-BLE-2.0")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity063.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.82.0") || _hw.equals("HW0.82.1") || _hw.equals(
                                "HW0.89.1") || _advert_name.equals("089") || _advert_name.equals("082")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity082.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.86.1") || _advert_name.equals("086")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity086.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.87.0") || _advert_name.equals("087")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity087.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.88.0") || _hw.equals("HW0.88.1") || _hw.equals(
                                "HW0.88.2")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity088.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.88.3") || _hw.equals("HW0.88.4") || _hw.startsWith(
                                "HW0.88") || _advert_name.equals("088")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity088dot3.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        } else if (_hw.equals("HW0.90.0") || _advert_name.equals("090")) {
                            Intent intent = new Intent(ScanActivity.this, MainActivity090.class);
                            intent.putExtra("address", mac);
                            startActivity(intent);
                        }
                    }
                });
    }
}
