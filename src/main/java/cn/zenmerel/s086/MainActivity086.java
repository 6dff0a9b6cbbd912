/*
 * Shows and edits the advertising interval and transmit power of one BLE device, whose address
 * comes from the launching Intent, and shows its hall state and battery SOC. onCreate connects
 * through the shared CH573OTAManager. On success, getTargetImageInfo reads the image info and the
 * 0x8000 config into the JYFWData086 singleton on a worker thread and fills the views. It then
 * starts update_register, which exchanges a status with JYWebData, may write it at 0x6000, and
 * disconnects. The Apply button reconnects, and buttion_apply writes the spinner values at 0x8000,
 * reads them back and refreshes the views. Each device step runs on a new thread and posts its
 * outcome to the main thread.
 */
package cn.zenmerel.s086;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.zenmerel.blelib.ch573.callback.ConnectStatus;
import cn.zenmerel.blelib.ch573.ota.CH573OTAManager;
import cn.zenmerel.blelib.ch573.ota.entry.CurrentImageInfo;
import cn.zenmerel.blelib.exception.BLELibException;
import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.blelib.utils.LogUtil;
import cn.zenmerel.otaupdate.MainActivityOta;

import com.pritetor.ui.DialogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity086 extends AppCompatActivity {
    /**
     * Taken from the Intent extra "address". Every manager call uses it, and when it is null init
     * returns before connecting.
     */
    private String address;
    /**
     * Set only after a successful config read. onCreateOptionsMenu shows it as a disabled item, so
     * the title is null before that.
     */
    private String current_version;
    /**
     * Set when the user accepts the OTA dialog, so that onResume finishes this screen when the OTA
     * activity returns.
     */
    private boolean to_ota_activity = false;

    /**
     * Written on worker threads: getTargetImageInfo sets it first, and update_register reads it
     * and then replaces it after its write.
     */
    private CurrentImageInfo currentImageInfo;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept invisible until a config read succeeds.
     */
    private LinearLayout llayout_content;
    private Spinner spinner_advertising_interval;
    /**
     * Interval choices in milliseconds; the device stores them divided by 10.
     */
    private ArrayList<String> spinner_advertising_interval_list;
    private Spinner spinner_tx_power;
    /**
     * The first character of each entry is the power level digit, 0 to 6.
     */
    private ArrayList<String> spinner_tx_power_list;
    private Button apply;
    private TextView m_text_hall_status;
    private TextView m_text_bat;
    private Spinner spinner_com_baudrate;
    private ArrayList<String> spinner_com_baudrate_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_086);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent() != null){
            address = getIntent().getStringExtra("address");
        }
        // The title uses the advertised name stored for this address and the subtitle uses the raw
        // address; both are empty when no address was passed.
        toolbar.setTitle(address==null?"":JYWebData.getInstance().get_advert_name(address));
        if (getIntent() != null){
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle(address == null?"" : address);
        }

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // initWidget must run before init, because the connect callbacks enable apply and fill
        // views that initWidget looks up.
        initWidget();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // ble_keep_alive always returns false, so the connect and disconnect items are always
        // hidden.
        if (ble_keep_alive()) {
            menu.findItem(R.id.connect).setVisible(!CH573OTAManager.getInstance().isConnected(address));
            menu.findItem(R.id.disconnect).setVisible(CH573OTAManager.getInstance().isConnected(address));
        } else {
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.disconnect).setVisible(false);
        }
        // The OTA item appears only when firmware_id is non-empty; each invalidateOptionsMenu call
        // re-evaluates it.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));
        // Shows current_version as a read-only label.
        menu.findItem(R.id.version).setTitle(current_version);
        menu.findItem(R.id.version).setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home){
            onBackPressed();
        }else if (id == R.id.connect){
            connect();
        }else if (id == R.id.disconnect){
            try {
                // Cancels any running manager operation before dropping the link; user-driven
                // disconnects pass false, while onDestroy and disconnect() pass true.
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.ota_update) {
            DialogUtil.getInstance().showSimpleDialog(this,
                    "current version:" + JYWebData.getInstance().getSWVersion() +
                            "\r\nlatest  version:" + JYWebData.getInstance().getSWVersionServer() +
                            "\r\nWhether to upgrade to the latest version?",
                    "Yes",
                    "No",
                    new DialogUtil.IResult() {
                        @Override
                        public void onContinue() {
                            // Makes onResume finish this screen once the OTA activity is done, so
                            // back navigation skips it.
                            to_ota_activity = true;
                            Intent intent = new Intent(MainActivity086.this, MainActivityOta.class);
                            intent.putExtra("address", address);
                            startActivity(intent);
                        }
                        @Override
                        public void onCancel() {
                        }
                    });
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return from the OTA screen, the flag is cleared and this activity closes.
        if (to_ota_activity) {
            to_ota_activity = false;
            finish();
        }
        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // Drops an open link before leaving, so the device is not left connected after this screen
        // closes.
        if (CH573OTAManager.getInstance().isConnected(address)){
            CH573OTAManager.getInstance().cancel();
            try {
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second release of the link for exits that bypass the back button; any exception is
        // only logged.
        if (CH573OTAManager.getInstance().isConnected(address)){
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initWidget(){
        llayout_content = findViewById(R.id.ll_layout_086);
        // INVISIBLE rather than GONE keeps the layout's space while no config has been read.
        llayout_content.setVisibility(View.INVISIBLE);

        m_text_hall_status = findViewById(R.id.textView_hall);
        m_text_bat = findViewById(R.id.m_text_bat);

        spinner_advertising_interval = findViewById(R.id.spinner_adv_interval);
        // Values are in milliseconds; getSpinner_index_advertising_interval matches them by
        // dividing by 10, for example 1000 becomes 100.
        String[] data1 = {"300", "500", "1000", "1500", "2000","2500"};
        spinner_advertising_interval_list = new ArrayList<>(Arrays.asList(data1));
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_advertising_interval_list);
        adapter1.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_advertising_interval.setAdapter(adapter1);

        spinner_tx_power = findViewById(R.id.spinner_tx_power);
        // Only charAt(0) of each label is used, by buttion_apply and getSpinner_index_Tx_power, so
        // the text in brackets is display only.
        String[] data2 ={"0(min)", "1", "2(default)", "3","4","5","6(max)"};
        spinner_tx_power_list = new ArrayList<>(Arrays.asList(data2));
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_tx_power_list);
        adapter2.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_tx_power.setAdapter(adapter2);


        apply = findViewById(R.id.btn_apply);
        // Stays disabled until a connection succeeds.
        apply.setEnabled(false);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation; Yes reconnects and writes through buttion_connect_apply,
                // and No does nothing.
                DialogUtil.getInstance().showSimpleDialog(MainActivity086.this,
                        "apply to ble controller？",
                        "Yes",
                        "No",
                        new DialogUtil.IResult() {
                            @Override
                            public void onContinue() {
                                buttion_connect_apply();
                            }
                            @Override
                            public void onCancel() {
                            }
                        });
            }
        });
    }

    private void init(){
        // Reads the address from the Intent again; without one, nothing connects and the content
        // stays hidden.
        if (getIntent() != null){
            address = getIntent().getStringExtra("address");
        }
        if (address == null){
            LogUtil.d("mac address is null");
            return;
        }

        connect(); // connect target device
    }

    private void disconnect(){
        // ble_keep_alive returns false, so this branch always runs and the link is dropped after
        // each read or write cycle. It uses the Intent's address, which is the same value the
        // field holds.
        if (!ble_keep_alive()) {
            try {
                CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address"), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void connect(){
        try {
            // Uses a 25 s connect timeout. Callbacks are posted with runOnUiThread before touching
            // the UI. Error and timeout only hide the loading dialog, while an invalid device is
            // also disconnected.
            CH573OTAManager.getInstance().connect(address, 25 * 1000,
                    new ConnectStatus() {
                        @Override
                        public void OnError(Throwable throwable) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().hideLoadingDialog();
                                }
                            });
                        }

                        @Override
                        public void OnConnecting() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().showLoadingDialog(MainActivity086.this, getString(R.string.connecting));
                                }
                            });
                        }

                        @Override
                        public void OnConnectSuccess(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Starts the background read. Apply is enabled here before
                                    // that read finishes, and the read's onError disables it
                                    // again.
                                    getTargetImageInfo();
                                    apply.setEnabled(true);
                                    DialogUtil.getInstance().hideLoadingDialog();
                                    invalidateOptionsMenu();
                                }
                            });
                        }

                        @Override
                        public void onInvalidDevice(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().hideLoadingDialog();
                                    try {
                                        CH573OTAManager.getInstance().disconnect(address, false);
                                    } catch (BLELibException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void OnConnectTimeout(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().hideLoadingDialog();
                                }
                            });
                        }

                        @Override
                        public void OnDisconnect(String s, int i) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().hideLoadingDialog();
                                }
                            });
                        }
                    });
        } catch (BLELibException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread. It queries JYWebData with the HW/SW version and the image status. If a
     * status string comes back, it is written at 0x6000, the image info is re-read, and the new
     * status is reported. Both onComplete and onError disconnect and refresh the menu.
     */
    private void update_register(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                // Both JYWebData calls block on this worker thread, and their result is read back
                // from JYWebData.status.
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(),
                        currentImageInfo.getVersion());
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac,
                        currentImageInfo.getStatus());
                // A null or empty status means there is nothing to write, so the stream completes
                // without touching the device.
                if (JYWebData.getInstance().status == null || JYWebData.getInstance().status.equals("")){
                    emitter.onComplete();
                    return ;
                }
                // status is a hex string, converted to bytes before the write at 0x6000.
                boolean result = CH573OTAManager.getInstance().write_fw_frame(0x6000,
                        JYWebData.hexToBytes(JYWebData.getInstance().status));
                // If the write fails, the stream still clears status and completes normally rather
                // than with an error.
                if (result) {
                    currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                    if (currentImageInfo == null) {
                        emitter.onError(new Throwable("loading fail"));
                        return;
                    } else {
                        JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac,
                                currentImageInfo.getStatus());
                    }
                }
                // Clearing status means a later run writes only what the next server query
                // returns.
                JYWebData.getInstance().status = null;
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String value) {

            }

            @Override
            public void onError(Throwable e) {
                // Both outcomes close the link, so the initial visit holds the connection only for
                // this read-and-register cycle.
                disconnect();
                invalidateOptionsMenu();
            }

            @Override
            public void onComplete() {
                disconnect();
                invalidateOptionsMenu();
            }
        });
    }
    /**
     * Reads image info and the config on a new thread, and stores the HW/SW versions in JYWebData.
     * Any failure disables Apply, leaves the layout hidden and drops the link. Success fills the UI
     * and then runs update_register.
     */
    private void getTargetImageInfo(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // A null result ends the stream with an error, and onError then disables apply and
                // disconnects.
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                if (currentImageInfo == null){
                    emitter.onError(new Throwable("get fail"));
                } else {
                    JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                    JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());
                    // The config block sits at 0x8000, the same address buttion_apply writes.
                    byte[] buffer = CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if (buffer != null){
                        // init ignores buffers shorter than 4 bytes and keeps earlier values, but
                        // the stream still completes and the views show those values.
                        JYFWData086.getInstance().init(buffer);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Throwable("read failed"));
                    }
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String value) {

            }

            @Override
            public void onError(Throwable e) {
                LogUtil.d(e.getMessage());
                apply.setEnabled(false);
                disconnect();
            }

            @Override
            public void onComplete() {
                llayout_content.setVisibility(View.VISIBLE);
                apply.setEnabled(true);

                // soc is a signed byte, so a raw value above 127 would show as negative, for
                // example 200 shows as -56.
                m_text_bat.setText("SOC:"+String.valueOf(JYFWData086.getInstance().soc)+"%");
                // hall 1 shows Open and 0 shows Close; any other value shows the fallback text.
                if (JYFWData086.getInstance().hall == 1){
                    m_text_hall_status.setText("Open");
                } else if (JYFWData086.getInstance().hall == 0){
                    m_text_hall_status.setText("Close");
                } else {
                    m_text_hall_status.setText("Unkown");
                }

                // Device values missing from the lists fall back to index 2, which is 1000 ms and
                // level 2.
                spinner_advertising_interval.setSelection(getSpinner_index_advertising_interval(
                        JYFWData086.getInstance().ADV_period_10ms));
                spinner_tx_power.setSelection(getSpinner_index_Tx_power(
                        JYFWData086.getInstance().signal_level));
                // Only this path sets current_version; the menu shows it after the
                // invalidateOptionsMenu that ends update_register.
                current_version = "App:" + getVersionName(getApplicationContext()) +"\r\n " +
                        JYWebData.getInstance().getHWVersion() + "\r\n " + JYWebData.getInstance().getSWVersion();
                // Runs after the views are filled, and is the step that finally disconnects.
                update_register();
            }
        });
    }

    public String getVersionName(Context context) {
        try {
            // 获取软件版本名，对应 AndroidManifest.xml 下android:versionName
            return context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty version name if the package lookup fails.
            e.printStackTrace();
            return "";
        }
    }

    private int getSpinner_index_Tx_power(byte val){
        for (int i = 0; i < spinner_tx_power_list.size(); ++i){
            // Subtracting 0x30 turns the ASCII digit into its value: "6(max)" gives 54 - 48 = 6,
            // so level 6 selects index 6.
            if (val == spinner_tx_power_list.get(i).charAt(0) - 0x30) return i;
        }
        // Unmatched levels select index 2, the "2(default)" entry.
        return 2;
    }

    private int getSpinner_index_advertising_interval(int val){
        for (int i = 0; i < spinner_advertising_interval_list.size(); ++i){
            // Uses integer division, so "1500" / 10 = 150 matches a stored 150; the first match
            // wins.
            if (Integer.parseInt(spinner_advertising_interval_list.get(i)) / 10 == val) return i;
        }
        // Unmatched periods select index 2, the 1000 ms entry.
        return 2;
    }


    private void buttion_connect_apply(){
        try {
            // Opens a fresh connection with a 15 s timeout, because the link from the initial read
            // is closed once update_register finishes.
            CH573OTAManager.getInstance().connect(address, 15*1000,
                    new ConnectStatus() {
                        @Override
                        public void OnError(Throwable throwable) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().hideLoadingDialog();
                                }
                            });
                        }

                        @Override
                        public void OnConnecting() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().showLoadingDialog(MainActivity086.this, getString(R.string.connecting));
                                }
                            });
                        }

                        @Override
                        public void OnConnectSuccess(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The write runs on a worker thread, so apply is re-enabled
                                    // and the dialog hidden before the write completes.
                                    buttion_apply();
                                    apply.setEnabled(true);
                                    DialogUtil.getInstance().hideLoadingDialog();
                                    invalidateOptionsMenu();
                                }
                            });
                        }

                        @Override
                        public void onInvalidDevice(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().hideLoadingDialog();
                                    try {
                                        CH573OTAManager.getInstance().disconnect(address, false);
                                    } catch (BLELibException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void OnConnectTimeout(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.getInstance().hideLoadingDialog();
                                    // Refreshes the menu after a timeout; the connect timeout in
                                    // connect() does not do this.
                                    invalidateOptionsMenu();
                                }
                            });
                        }

                        @Override
                        public void OnDisconnect(String s, int i) {
                            // Does nothing on the UI; the loading dialog is hidden by the success
                            // or failure callbacks.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    });
        } catch (BLELibException e) {
            e.printStackTrace();
        }
    }

    private boolean ble_keep_alive(){
        // Constant false: the menu hides connect and disconnect, and disconnect() always drops the
        // link after each cycle.
        return false;
    }
    private void buttion_apply(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Converts the selections back to device units: "2000" ms becomes 200, and "4"
                // becomes level 4 via charAt(0) - 0x30.
                JYFWData086.getInstance().ADV_period_10ms =
                        Integer.parseInt(spinner_advertising_interval.getSelectedItem().toString())/10;
                JYFWData086.getInstance().signal_level = (byte) (spinner_tx_power.getSelectedItem().toString().charAt(0) - 0x30);

                // to_bytes sends only the period and the level; hall and soc are not sent.
                boolean result = CH573OTAManager.getInstance().write_fw_frame(0x8000,
                        JYFWData086.getInstance().to_bytes());
                // The read-back shows what the device actually stored and refreshes hall and SOC.
                if (result) {
                    byte[] buffer = CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if (buffer != null) {
                        JYFWData086.getInstance().init(buffer);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Throwable("read Failed!"));
                    }
                } else {
                    emitter.onError(new Throwable("write Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String value) {

            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged; there is no toast and no view change.
                LogUtil.d(e.getMessage());
            }

            @Override
            public void onComplete() {

                // Closes the link before updating the views; the values shown come from the
                // read-back, not the spinners.
                disconnect();


                DialogUtil.getInstance().hideLoadingDialog();
                m_text_bat.setText("SOC:"+String.valueOf(JYFWData086.getInstance().soc)+"%");
                if (JYFWData086.getInstance().hall == 1){
                    m_text_hall_status.setText("Open");
                } else if (JYFWData086.getInstance().hall == 0){
                    m_text_hall_status.setText("Close");
                } else {
                    m_text_hall_status.setText("Unkown");
                }
                spinner_advertising_interval.setSelection(getSpinner_index_advertising_interval(
                        JYFWData086.getInstance().ADV_period_10ms));
                spinner_tx_power.setSelection(getSpinner_index_Tx_power(
                        JYFWData086.getInstance().signal_level));

                // showToast posts through runOnUiThread, which runs at once when already on the
                // main thread, as here.
                showToast("Ok");
            }
        });
    }

    private void showToast(String str){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity086.this, str, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
