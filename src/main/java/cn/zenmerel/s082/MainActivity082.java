/*
 * Lets the user read and edit a device's settings over BLE through CH573OTAManager, choosing the
 * device by the "address" intent extra. onCreate sets up the widgets and connects. On success,
 * getTargetImageInfo reads the image info and a config block at 0x8000 on a new thread into the
 * JYFWData082 singleton and fills the form. update_register then exchanges register data through
 * JYWebData and drops the link. The Apply button reconnects, and buttion_apply copies the form
 * back into JYFWData082 and writes its bytes to 0x8000 before disconnecting, so those two
 * singletons are the state shared by the read and write paths.
 */
package cn.zenmerel.s082;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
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

/**
 * Each RxJava chain here does its device and web I/O on a new thread and gets its results on the
 * main thread, and the connect callbacks post their UI work through runOnUiThread.
 */
public class MainActivity082 extends AppCompatActivity {
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * MAC address from the "address" extra, used as the key for every CH573OTAManager call and for
     * the advertised-name lookup; init stops before connecting when it is null.
     */
    private String address;
    /**
     * Menu title text built only after a successful read, so the version item has no title until a
     * later invalidateOptionsMenu, such as the ones in update_register's callbacks, rebuilds the
     * menu.
     */
    private String current_version;
    /**
     * Written on background threads by getTargetImageInfo and update_register; update_register
     * reads its version and status, and it is only started from getTargetImageInfo's onComplete,
     * after a non-null value was stored.
     */
    private CurrentImageInfo currentImageInfo;


    /**
     * Shows "SOC:<n>%" and is also the text buttion_apply parses the SOC value back from.
     */
    private TextView m_text_bat;

    private EditText m_text_diameter;
    private EditText m_text_odometer;
    private RadioButton m_radioButton_radius_left;
    private RadioButton m_radioButton_radius_right;
    private CheckBox m_checkBox_reset_to_zero;

    private Button apply;

    private LinearLayout llayout_content;

    //adv proto: 0 or 1
    private Spinner spinner_adv_proto;
    /**
     * Each position equals its value, so a stored adv_proto_type is used directly as the selection
     * index and the selected position is written back as the value.
     */
    private ArrayList<Integer> spinner_adv_proto_list;

    //tx power: 0 ~ 6  ,default = 2
    private Spinner spinner_tx_power;
    /**
     * Only the first character of each entry is used as the level: "2(default)" yields 2 through
     * charAt(0) - '0'.
     */
    private ArrayList<String> spinner_tx_power_list;

    //advertising interval (ms)
    private Spinner spinner_advertising_interval;
    /**
     * Entries are in milliseconds while JYFWData082.ADV_period_10ms holds tens of milliseconds, so
     * conversions divide by 10: "500" corresponds to 50.
     */
    private ArrayList<String> spinner_advertising_interval_list;

    private LinearLayout ll_tx_power;
    private LinearLayout ll_adv_interval;

    private LinearLayout ll_adv_proto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_082);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        // The title comes from JYWebData's advertised-name lookup for the address; with no address
        // extra the title and subtitle are empty.
        toolbar.setTitle((address == null) ? "" : JYWebData.getInstance().get_advert_name(address));
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle((address == null) ? "" : address);
        }
        setSupportActionBar(toolbar);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // initWidget must run before init, because connect's success path enables the apply
        // button, and getTargetImageInfo fills views that only initWidget looks up.
        initWidget();
        init();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // ble_keep_alive always returns false, so the connect and disconnect items are always
        // hidden and the link is opened and closed only by the automatic read and apply flows.
        if (ble_keep_alive()) {
            menu.findItem(R.id.connect).setVisible(!CH573OTAManager.getInstance().isConnected(address));
            menu.findItem(R.id.disconnect).setVisible(CH573OTAManager.getInstance().isConnected(address));
        } else {
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.disconnect).setVisible(false);
        }
        // The OTA item appears only when JYWebData holds a non-empty firmware_id.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));

        menu.findItem(R.id.version).setTitle(current_version);
        // Disabled so the version entry acts as a read-only label.
        menu.findItem(R.id.version).setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Set when the user accepts the upgrade; onResume reads it to close this screen once the user
     * comes back from MainActivityOta.
     */
    private boolean to_ota_activity = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.connect) {
            connect();
        } else if (id == R.id.disconnect) {
            try {
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.ota_update) {
            // The dialog shows the device's and the server's software versions; only Yes opens
            // MainActivityOta, passing on the same address extra.
            DialogUtil.getInstance().showSimpleDialog(this, "current version:" + JYWebData.getInstance().getSWVersion() + "\r\nlatest  version:" + (JYWebData.getInstance().getSWVersionServer()) + "\r\nWhether to upgrade to the latest version?", "Yes", "No", new DialogUtil.IResult() {
                @Override
                public void onContinue() {
                    to_ota_activity = true;
                    Intent intent = new Intent(MainActivity082.this, MainActivityOta.class);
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
        // onResume also runs on first start, while the flag is still false; it is true only on
        // return from MainActivityOta, and it is cleared before finish so it acts once.
        if (to_ota_activity) {
            to_ota_activity = false;
            finish();
        }

        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // Only a connected link is cancelled and dropped here, with disconnect's second argument
        // false; onDestroy repeats the connection check and passes true instead.
        if (CH573OTAManager.getInstance().isConnected(address)) {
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
        if (CH573OTAManager.getInstance().isConnected(address)) {
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Looks up the views, keeps the content area invisible until getTargetImageInfo has filled it,
     * and binds the three spinners to fixed lists. The Apply button asks for confirmation before
     * reconnecting through buttion_connect_apply.
     */
    private void initWidget() {
        llayout_content = findViewById(R.id.content);
        llayout_content.setVisibility(View.INVISIBLE);

        ll_tx_power = findViewById(R.id.ll_tx_power);
        ll_adv_interval = findViewById(R.id.ll_adv_interval);
        ll_adv_proto = findViewById(R.id.ll_adv_proto);

        m_text_diameter = findViewById(R.id.m_editTextNum_radius);
        m_text_odometer = findViewById(R.id.m_editTextNum_odo);
        m_text_bat = findViewById(R.id.m_text_bat);

        m_radioButton_radius_left = findViewById(R.id.m_radioButton_radius_left);
        m_radioButton_radius_right = findViewById(R.id.m_radioButton_radius_right);
        m_checkBox_reset_to_zero = findViewById(R.id.checkBox_reset_to_zero);

        spinner_advertising_interval = findViewById(R.id.spinner_adv_interval);
        spinner_advertising_interval_list = new ArrayList<String>(Arrays.asList(new String[]{"200", "300", "500", "1000", "1500", "2000", "2500"}));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ble_device_select_item, spinner_advertising_interval_list);
        adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_advertising_interval.setAdapter(adapter);

        spinner_tx_power = findViewById(R.id.spinner_tx_power);
        spinner_tx_power_list = new ArrayList<String>(Arrays.asList(new String[]{"0(min)", "1", "2(default)", "3", "4", "5", "6(max)"}));
        ArrayAdapter<String> adapter_power = new ArrayAdapter<String>(this, R.layout.ble_device_select_item, spinner_tx_power_list);
        adapter_power.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_tx_power.setAdapter(adapter_power);

        spinner_adv_proto = findViewById(R.id.spinner_adv_proto);
        spinner_adv_proto_list = new ArrayList<>(Arrays.asList(new Integer[]{0, 1}));
        ArrayAdapter<Integer> adapter_adv_proto = new ArrayAdapter<Integer>(this, R.layout.ble_device_select_item, spinner_adv_proto_list);
        adapter_adv_proto.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_adv_proto.setAdapter(adapter_adv_proto);

        apply = findViewById(R.id.btn_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity082.this, "apply to ble controller？", "Yes", "No", new DialogUtil.IResult() {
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

    /**
     * Reads the address again and connects; with no address, no connection is attempted and the
     * content stays hidden.
     */
    private void init() {
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        if (address == null) {
            LogUtil.d("mac address is null");
            return;
        }
        connect();
    }


    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void connect() {

        // Opens a link with a 25000 timeout. Success starts getTargetImageInfo, an invalid device
        // is disconnected, and errors and timeouts only close the loading dialog. A
        // BLELibException thrown by connect itself is only printed.
        try {
            CH573OTAManager.getInstance().connect(address, 25000, new ConnectStatus() {
                @Override
                public void OnError(Throwable ex) {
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

                            DialogUtil.getInstance().showLoadingDialog(MainActivity082.this, getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getTargetImageInfo only starts the background read, so Apply is
                            // enabled and the dialog is hidden at once; its onError disables Apply
                            // again if the read fails.
                            getTargetImageInfo();
                            apply.setEnabled(true);
                            DialogUtil.getInstance().hideLoadingDialog();
                            invalidateOptionsMenu();
                        }
                    });
                }

                @Override
                public void onInvalidDevice(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            try {
                                // Uses the activity's address field, not the callback parameter of
                                // the same name.
                                CH573OTAManager.getInstance().disconnect(MainActivity082.this.address, false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void OnConnectTimeout(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            invalidateOptionsMenu();
                        }
                    });
                }

                @Override
                public void OnDisconnect(String address, int status) {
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

    /**
     * Because ble_keep_alive always returns false, this always tries to drop the link, taking the
     * address from the intent rather than the field; any exception is only printed.
     */
    private void disconnect() {
        if (!ble_keep_alive()) {
            try {
                CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address"), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private void update_register() {
        // Runs after a successful read: JYWebData fetches firmware work info, then register data
        // for the connected MAC and current status. When that leaves a non-empty JYWebData.status,
        // the status is written to 0x6000, image info is read again and reported through
        // get_register_end. On both completion and error the link is dropped and the menu rebuilt.
        Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws Exception {
                        JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(), currentImageInfo.getVersion());

                        //get register
                        JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                        if (JYWebData.getInstance().status != null && !JYWebData.getInstance().status.equals("")) {

                            // hexToBytes turns the status hex string into the frame bytes; a false
                            // return skips the re-read and get_register_end but still clears
                            // status.
                            boolean b = CH573OTAManager.getInstance().write_fw_frame(0x6000, JYWebData.hexToBytes(JYWebData.getInstance().status));
                            if (b) {
                                CurrentImageInfo mCurrentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                                currentImageInfo = mCurrentImageInfo;
                                // A null re-read ends the chain through onError before status is
                                // cleared.
                                if (mCurrentImageInfo == null) {
                                    e.onError(new Throwable("loading fail"));
                                    return;
                                }

                                //get register-end
                                JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                            }
                            // Cleared so the same status is not written again on a later run.
                            JYWebData.getInstance().status = null;
                        }

                        e.onComplete();
                    }
                })
                .subscribeOn(Schedulers.newThread())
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
                        // Both outcomes disconnect and call invalidateOptionsMenu, which also puts
                        // the newly built current_version onto the menu.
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


    private void getTargetImageInfo() {
        // Reads the device's current image info and its config block at 0x8000 on a new thread. It
        // stores the versions in JYWebData and the decoded block in JYFWData082, and the UI is
        // filled in onComplete on the main thread.
        Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws Exception {
                        CurrentImageInfo mCurrentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        currentImageInfo = mCurrentImageInfo;
                        if (mCurrentImageInfo == null) {
                            e.onError(new Throwable(getString(R.string.get_image_info_fail)));
                            return;
                        }

                        JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                        JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());


                        // Minor numbers come from the dotted version strings: software "1.3" gives
                        // 3 from index 1, and hardware "1.0.2" gives 2 from index 2. Too few parts
                        // or a non-number throws, which Observable.create routes to onError.
                        JYFWData082.getInstance().device_sw_minor = (byte) Integer.parseInt(currentImageInfo.getVersion().split("\\.")[1]);
                        JYFWData082.getInstance().device_hw_minor = (byte) Integer.parseInt(currentImageInfo.getVersionHW().split("\\.")[2]);

                        // A null block fails the read; otherwise JYFWData082.init decodes it
                        // before completion.
                        byte[] data = CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if (data != null) {
                            JYFWData082.getInstance().init(data);
                            e.onComplete();
                        } else {
                            e.onError(new Throwable("read failed"));
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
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
                        // A failed read disables Apply and drops the link, and the content area
                        // stays invisible.
                        LogUtil.d(e.getMessage());
                        apply.setEnabled(false);
                        disconnect();
                    }

                    @Override
                    public void onComplete() {

                        apply.setEnabled(true);

                        // Made visible only now, so the form is never shown before it holds device
                        // values.
                        llayout_content.setVisibility(View.VISIBLE);


                        // Values other than 0 and 1 leave both radio buttons as they were.
                        if (JYFWData082.getInstance().installed_left_or_right == 0) {
                            m_radioButton_radius_left.setChecked(true);
                            m_radioButton_radius_right.setChecked(false);
                        } else if (JYFWData082.getInstance().installed_left_or_right == 1) {
                            m_radioButton_radius_left.setChecked(false);
                            m_radioButton_radius_right.setChecked(true);
                        }

                        m_text_bat.setText("SOC:" + String.valueOf(JYFWData082.getInstance().soc) + "%");

                        m_text_diameter.setText(String.valueOf(JYFWData082.getInstance().diameter));
                        m_text_odometer.setText(String.valueOf(JYFWData082.getInstance().odometer));

                        // Stored values are mapped back to list positions; the two helpers below
                        // define the fallbacks for unmatched values.
                        spinner_advertising_interval.setSelection(getSpinner_index_advertising_interval(JYFWData082.getInstance().ADV_period_10ms));
                        spinner_tx_power.setSelection(getSpinner_index_Tx_power(JYFWData082.getInstance().signal_level));

                        spinner_adv_proto.setSelection(JYFWData082.getInstance().adv_proto_type);

                        //------------------------------------------------------

                        if (JYFWData082.getInstance().device_sw_minor == 0) {
                            // Software minor 0 hides the tx power and interval rows, and hardware
                            // minor below 2 hides the protocol row. Hidden rows keep their spinner
                            // selections, which buttion_apply still reads and writes.
                            ll_tx_power.setVisibility(View.GONE);
                            ll_adv_interval.setVisibility(View.GONE);
                        }

                        if (JYFWData082.getInstance().device_hw_minor < 2) {
                            ll_adv_proto.setVisibility(View.GONE);
                        }


                        //------------------------------------------------------

                        current_version = "App:" + getVersionName(getApplicationContext()) + "\r\n " + JYWebData.getInstance().getHWVersion() + "\r\n " + JYWebData.getInstance().getSWVersion();

                        // update_register runs last, after current_version is built from the app
                        // versionName and the stored hardware and software versions, and its
                        // callbacks close the link and rebuild the menu.
                        update_register();
                    }
                });
    }

    /**
     * Returns the installed package's versionName, or an empty string if the package lookup throws
     * NameNotFoundException.
     */
    public String getVersionName(Context context) {

        try {

            PackageInfo packageInfo = context.getPackageManager()

                    .getPackageInfo(context.getPackageName(), 0);

            return packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }

        return "";

    }
    /**
     * Maps a stored level to a spinner position by the leading digit of each entry: level 5
     * matches "5" at index 5. A level with no matching entry, such as 9, falls back to index 2,
     * the "2(default)" entry.
     */
    private int getSpinner_index_Tx_power(byte Tx_power) {
        for (int i = 0; i < spinner_tx_power_list.size(); i++) {
            if (Tx_power == (byte) (spinner_tx_power_list.get(i).charAt(0) - '0')) {
                return i;
            }
        }
        return 2;
    }

    /**
     * Compares the stored tens-of-ms value with each entry divided by 10: 150 matches "1500" at
     * index 4. No match, such as 70, returns index 3, the "1000" entry.
     */
    private int getSpinner_index_advertising_interval(int advertising_interval) {
        for (int i = 0; i < spinner_advertising_interval_list.size(); i++) {
            if (advertising_interval == Integer.parseInt(spinner_advertising_interval_list.get(i)) / 10) {
                return i;
            }
        }
        return 3;
    }

    /**
     * Reconnects with a 15000 timeout before writing, since the read path has already dropped the
     * link. On success it calls buttion_apply; the other callbacks mirror connect, except that a
     * disconnect here rebuilds the menu.
     */
    private void buttion_connect_apply() {

        try {
            CH573OTAManager.getInstance().connect(address, 15000, new ConnectStatus() {
                @Override
                public void OnError(Throwable ex) {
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

                            DialogUtil.getInstance().showLoadingDialog(MainActivity082.this, getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // buttion_apply only starts the background write, so Apply is enabled
                            // and the dialog is hidden before the write result arrives.
                            buttion_apply();

                            apply.setEnabled(true);
                            DialogUtil.getInstance().hideLoadingDialog();
                            invalidateOptionsMenu();
                        }
                    });
                }

                @Override
                public void onInvalidDevice(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            try {
                                CH573OTAManager.getInstance().disconnect(MainActivity082.this.address, false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void OnConnectTimeout(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            invalidateOptionsMenu();
                        }
                    });
                }

                @Override
                public void OnDisconnect(String address, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                        }
                    });
                }
            });
        } catch (BLELibException e) {
            e.printStackTrace();
        }
    }

    private void buttion_apply() {
        // Copies the form into JYFWData082, serialises it with to_bytes and writes it to 0x8000,
        // the block getTargetImageInfo reads. It then drops the link whether or not the write
        // succeeded.
        Observable
                .create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> e) throws Exception {

                        // If neither radio button is checked, installed_left_or_right keeps the
                        // value last read from the device.
                        if (m_radioButton_radius_left.isChecked())
                            JYFWData082.getInstance().installed_left_or_right = 0;
                        if (m_radioButton_radius_right.isChecked())
                            JYFWData082.getInstance().installed_left_or_right = 1;
                        if (m_checkBox_reset_to_zero.isChecked())
                            JYFWData082.getInstance().reset_to_zero = 1;
                        else JYFWData082.getInstance().reset_to_zero = 0;

                        // Recovers SOC from the label: "SOC:87%" splits on ":" into "SOC" and
                        // "87%", leaving "87"; text without a colon gives "0". Byte.parseByte
                        // accepts only -128 to 127 and throws otherwise.
                        String str_bat = m_text_bat.getText().toString();
                        String[] str_array = str_bat.split(":");
                        str_bat = "0";
                        if (str_array.length > 1)
                            str_bat = str_array[1].replace("%", "");
                        JYFWData082.getInstance().soc = Byte.parseByte(str_bat);
                        // Empty or non-numeric text throws here. Observable.create passes the
                        // exception to onError, which shows its message in a toast and closes the
                        // link, and nothing is written.
                        JYFWData082.getInstance().diameter = Float.parseFloat(m_text_diameter.getText().toString());
                        // Parsed as a double and then cast to long, which truncates toward zero,
                        // so "123.9" stores 123.
                        JYFWData082.getInstance().odometer = (long) Double.parseDouble(m_text_odometer.getText().toString());

                        // The selected millisecond value goes back to tens of milliseconds: "2000"
                        // stores 200.
                        JYFWData082.getInstance().ADV_period_10ms = Integer.parseInt(spinner_advertising_interval.getSelectedItem().toString()) / 10;

                        JYFWData082.getInstance().adv_proto_type = (byte) spinner_adv_proto.getSelectedItemPosition();

                        String str_tx_power = spinner_tx_power.getSelectedItem().toString();
                        // Uses the leading digit again: "6(max)" gives 6.
                        int tx_power = str_tx_power.charAt(0) - '0';
                        JYFWData082.getInstance().signal_level = (byte) tx_power;


                        // Fields not assigned above keep the values that init decoded from the
                        // last read, so to_bytes sends them back unchanged.
                        boolean flag = CH573OTAManager.getInstance().write_fw_frame(0x8000, JYFWData082.getInstance().to_bytes());
                        if (!flag) {
                            disconnect();
                            e.onError(new Throwable("Failed!"));
                        } else {
                            disconnect();
                            e.onComplete();
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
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
                        DialogUtil.getInstance().hideLoadingDialog();
                        LogUtil.d(e.getMessage());
                        showToast(e.getMessage());
                        disconnect();
                    }

                    @Override
                    public void onComplete() {
                        // Cleared after a successful write, so the next Apply sends reset_to_zero
                        // 0 unless the box is ticked again.
                        m_checkBox_reset_to_zero.setChecked(false);
                        showToast("Ok");

                    }
                });
    }


    /**
     * Posts through runOnUiThread, so it can be called from any thread.
     */
    private void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity082.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Always false: this hides the manual connect and disconnect items and makes disconnect always
     * drop the link.
     */
    private boolean ble_keep_alive() {
        return false;
    }

}
