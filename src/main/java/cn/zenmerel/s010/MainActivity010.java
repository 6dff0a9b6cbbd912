/*
 * Shows and edits the configuration of a BLE controller whose address arrives in the intent. init
 * connects through the CH573OTAManager singleton, and on success getTargetImageInfo reads the
 * image info and a config string off the main thread, loads it into the JYFWData010 singleton and
 * fills the form; update_register then runs the web registration steps. The form (baud rate, mode,
 * four numeric fields and a list of at most 30 CtrlConfig entries) edits JYFWData010 in place, and
 * Apply encodes it with MakeCode and writes it back. Version data lives in the JYWebData
 * singleton, which also drives the menu. Connection errors, timeouts, invalid devices and
 * disconnects finish the activity.
 */
package cn.zenmerel.s010;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.zenmerel.blelib.ch573.callback.ConnectStatus;
import cn.zenmerel.blelib.ch573.ota.CH573OTAManager;
import cn.zenmerel.blelib.ch573.ota.entry.CurrentImageInfo;
import cn.zenmerel.blelib.exception.BLELibException;
import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.blelib.utils.LogUtil;
import cn.zenmerel.otaupdate.MainActivityOta;
import cn.zenmerel.otaupdate.ui.FileListDialog;
import cn.zenmerel.s010.other.CtrlConfig;
import cn.zenmerel.s010.ui.ConfigAdapter;
import cn.zenmerel.s010.ui.ConfigItemFragment;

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
 * 功能描述：主界面。
 */
public class MainActivity010 extends AppCompatActivity {
    /**
     * Image info read from the device; assigned on background threads by getTargetImageInfo and
     * update_register and passed to the web calls in update_register.
     */
    private CurrentImageInfo currentImageInfo;
    /**
     * Device MAC from the intent extra "address"; stays null when the extra is missing, and then
     * init never connects.
     */
    private String address;
    /**
     * Text for the disabled version menu item, built only when the config load completes; until
     * then the item is given a null title.
     */
    private String current_version;
    /**
     * Raised just before MainActivityOta is started, so that the next onResume, on return from
     * that screen, finishes this activity.
     */
    private boolean to_ota_activity = false;
    /**
     * Panel holding the mode spinner; its visibility also decides which model value the add button
     * records.
     */
    private LinearLayout linearLayout_model;
    /**
     * Main form, kept invisible until the device config has been read.
     */
    private LinearLayout llayout_content;
    private Spinner spinner_com_baudrate;
    /**
     * Backing list for the baud spinner; the selection is restored by looking up the stored rate,
     * as text, in this list.
     */
    private ArrayList<String> spinner_com_baudrate_list;
    private Spinner spinner_mode;
    /**
     * Mode labels; the selected position, 0 to 4, is what gets stored as JYFWData010.model.
     */
    private ArrayList<String> spinner_mode_list;
    private TextView tv_sensor_update_frequency;
    private TextView tv_scan_duration;
    private TextView tv_scan_retries;
    private TextView tv_rs232_out_period;
    RecyclerView configListView;
    ConfigAdapter configListAdapter;
    private Button add;
    /**
     * Disabled until the config has loaded, so nothing is written before the form holds the
     * device's values.
     */
    private Button apply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        to_ota_activity = false;
        setContentView(R.layout.activity_010);
        Toolbar toolbar = findViewById(R.id.toolbar);

        //get parameter data address from intent
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        // The title is the advertised name JYWebData keeps for this address, or an empty string
        // when no address was passed.
        toolbar.setTitle(address == null ? "" : JYWebData.getInstance().get_advert_name(address));
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle(address == null ? "" : address);
        }

        setSupportActionBar(toolbar);
        //显示导航按钮
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Widgets and listeners must exist before init, because the connect callbacks and the
        // later config load touch them.
        initWidget();

        // init may return without connecting; in that case the form stays hidden and only the menu
        // is usable.
        init();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_010, menu);

        // ble_keep_alive always returns false here, so only the else branch runs: connect is
        // hidden and disconnect keeps whatever visibility the inflated menu gives it.
        if (ble_keep_alive()) {
            MenuItem connect = menu.findItem(R.id.connect);
            if (connect != null) {
                connect.setVisible(!CH573OTAManager.getInstance().isConnected(address));
            }
            MenuItem disconnect = menu.findItem(R.id.disconnect);
            if (disconnect != null) {
                disconnect.setVisible(CH573OTAManager.getInstance().isConnected(address));
            }
        } else {
            MenuItem connect = menu.findItem(R.id.connect);
            if (connect != null) {
                connect.setVisible(false);
            }
        }

        MenuItem mnuUpdate = menu.findItem(R.id.ota_update);
        if (mnuUpdate != null) {
            // The OTA item is shown only while JYWebData holds a non-empty firmware id; each
            // invalidateOptionsMenu re-runs this check against the current value.
            if (JYWebData.getInstance().firmware_id.equals("")) {
                mnuUpdate.setVisible(false);
            } else {
                mnuUpdate.setVisible(true);
            }
        }

        //显示版本号
        MenuItem version = menu.findItem(R.id.version);
        if (version != null) {
            // current_version is null until getTargetImageInfo completes; the
            // invalidateOptionsMenu that follows update_register rebuilds the menu with the filled
            // text.
            version.setTitle(current_version);
            version.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.connect) {
            connect();
        } else if (id == R.id.disconnect) {
            try {
                // The running operation is cancelled before disconnecting, the same order
                // onBackPressed uses.
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.ota_update) {
            // The dialog compares the version read from the device with the one JYWebData got from
            // the server; Yes opens the OTA screen for the same address.
            DialogUtil.getInstance().showSimpleDialog(this,
                    "current version:" + JYWebData.getInstance().getSWVersion() + "\r\nlatest  version:" + JYWebData.getInstance().getSWVersionServer() + "\r\nWhether to upgrade to the latest version?",
                    "Yes", "No", new DialogUtil.IResult() {
                        @Override
                        public void onContinue() {
                            // The flag is raised before startActivity, so when this screen resumes
                            // after the OTA screen, onResume closes it.
                            to_ota_activity = true;
                            Intent intent = new Intent(MainActivity010.this, MainActivityOta.class);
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
        // Fires only after returning from the OTA screen; the flag is reset first so the check
        // acts once.
        if (to_ota_activity) {
            to_ota_activity = false;
            finish();
        }
        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // Only a connected device is cancelled and disconnected; the default back handling runs in
        // every case.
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
        // Disconnect here passes true, whereas the menu and back paths pass false.
        if (CH573OTAManager.getInstance().isConnected(address)) {
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initWidget() {
        linearLayout_model = findViewById(R.id.linearLayout_model);
        // Both panels stay INVISIBLE, still taking layout space, until the completion handler in
        // getTargetImageInfo shows them.
        linearLayout_model.setVisibility(View.INVISIBLE);
        llayout_content = findViewById(R.id.content);
        llayout_content.setVisibility(View.INVISIBLE);

        add = findViewById(R.id.btn_add_sensor);
        apply = findViewById(R.id.btn_apply);

        spinner_com_baudrate = findViewById(R.id.spinner_com_baudrate);
        // Only these two rates are offered; a stored rate outside them makes indexOf return -1
        // when the selection is restored.
        spinner_com_baudrate_list = new ArrayList<>(Arrays.asList("9600", "115200"));
        ArrayAdapter<String> spinner_com_baudrate_adapter = new ArrayAdapter<>(MainActivity010.this, R.layout.ble_device_select_item, spinner_com_baudrate_list); //Spinner适配器
        spinner_com_baudrate_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_com_baudrate.setAdapter(spinner_com_baudrate_adapter);

        spinner_mode = findViewById(R.id.spinner_mode);
        // Order matters: the position, not the label, is stored as the model, so "ble com" is 0
        // and "Russia" is 4.
        spinner_mode_list = new ArrayList<>(Arrays.asList("ble com", "ble key", "tire pressure", "NBLE", "Russia"));
        ArrayAdapter<String> spinner_mode_adapter = new ArrayAdapter<>(MainActivity010.this, R.layout.ble_device_select_item, spinner_mode_list); //Spinner适配器
        spinner_mode_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_mode.setAdapter(spinner_mode_adapter);

        tv_sensor_update_frequency = findViewById(R.id.m_editTextNum_radius);
        tv_scan_duration = findViewById(R.id.editTextNum_scan_duration);
        tv_scan_retries = findViewById(R.id.editTextNum_scan_retries);
        tv_rs232_out_period = findViewById(R.id.editTextNum_rs232_out_period);

        configListView = findViewById(R.id.id_configListView);
        configListAdapter = new ConfigAdapter(MainActivity010.this, new ConfigAdapter.Listener() {
            @Override
            public void onClick(CtrlConfig config) {
                // Editing opens the dialog with the chosen config and false; the position is
                // captured now and used by both the OK and the Delete handlers.
                final ConfigItemFragment config_item_fragment = ConfigItemFragment.newInstance(config, false);
                final int pos = configListAdapter.getItemPosition(config);
                config_item_fragment.show(getSupportFragmentManager(), FileListDialog.class.getSimpleName());
                config_item_fragment.setOkOnClickListener(new ConfigItemFragment.OnBtnClickListener() {
                    @Override
                    public void onClick() {
                        // The adapter and JYFWData010.ctrl_config_list are kept in the same order,
                        // so the same index replaces the entry in both.
                        configListAdapter.update(config_item_fragment.get_ctrl_config(), pos);
                        JYFWData010.getInstance().ctrl_config_list.set(pos, config_item_fragment.get_ctrl_config());
                    }
                });
                config_item_fragment.setDelOnClickListener(new ConfigItemFragment.OnBtnClickListener() {
                    @Override
                    public void onClick() {
                        // Delete removes the same index from both lists; for example, deleting pos
                        // 2 of 5 leaves 4 entries, and the later items shift down by one in both.
                        configListAdapter.delete(pos);
                        JYFWData010.getInstance().ctrl_config_list.remove(pos);
                    }
                });
            }

        });

        apply.setEnabled(false);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity010.this, "apply to ble controller？",
                        "Yes", "No", new DialogUtil.IResult() {
                            @Override
                            public void onContinue() {
                                button_apply();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
            }
        });

        configListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        configListView.setAdapter(configListAdapter);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        configListView.addItemDecoration(dividerItemDecoration);

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model is recorded before the new-item dialog opens: the spinner position
                // when the mode panel is visible, otherwise 0.
                if (linearLayout_model.getVisibility() == View.VISIBLE) {
                    JYFWData010.getInstance().model = spinner_mode.getSelectedItemPosition();
                } else {
                    JYFWData010.getInstance().model = 0;
                }


                // A new item starts from an empty name, 255 and zeros, and the dialog gets true
                // where editing passes false.
                final ConfigItemFragment config_item_fragment = ConfigItemFragment.newInstance(new CtrlConfig("", 255, 0, 0, 0, 0, 0, 0), true);
                config_item_fragment.show(getSupportFragmentManager(), FileListDialog.class.getSimpleName());
                config_item_fragment.setOkOnClickListener(new ConfigItemFragment.OnBtnClickListener() {
                    @Override
                    public void onClick() {
                        // Capacity is checked when OK is pressed: with 29 items the new one is
                        // appended at index 29, making 30; with 30 it is refused and a toast is
                        // shown.
                        if (configListAdapter.getItemCount() < 30) {
                            // Calling update with the current count as the position appends to the
                            // adapter, matching the add to ctrl_config_list on the next line.
                            configListAdapter.update(config_item_fragment.get_ctrl_config(), configListAdapter.getItemCount());
                            JYFWData010.getInstance().ctrl_config_list.add(config_item_fragment.get_ctrl_config());
                        } else
                            showToast("max is 30");
                    }
                });
            }
        });
    }


    /**
     * Runs on a new thread: it copies the form values into JYFWData010, encodes them with MakeCode
     * and writes the bytes with write_fw_config060 at 0; the outcome is shown as a toast on the
     * main thread.
     */
    private void button_apply() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Unlike the add handler, this takes the spinner position even when the mode panel
                // is hidden.
                JYFWData010.getInstance().model = spinner_mode.getSelectedItemPosition();
                // The baud rate is parsed from the selected label; for example, "115200" gives
                // 115200.
                JYFWData010.getInstance().spinner_com_baudrate = Integer.parseInt(spinner_com_baudrate.getSelectedItem().toString());
                // A blank or non-numeric field makes parseInt throw; RxJava routes that to
                // onError, which toasts the exception message, and nothing is written.
                JYFWData010.getInstance().sensor_update_frequency = Integer.parseInt(tv_sensor_update_frequency.getText().toString());
                JYFWData010.getInstance().scan_duration = Integer.parseInt(tv_scan_duration.getText().toString());
                JYFWData010.getInstance().scan_retries = Integer.parseInt(tv_scan_retries.getText().toString());
                JYFWData010.getInstance().rs232_frame_period = Integer.parseInt(tv_rs232_out_period.getText().toString());

                // write_fw_config060 reports success as a boolean; false becomes the "Failed!"
                // error.
                if (CH573OTAManager.getInstance().write_fw_config060(0, JYFWData010.getInstance().MakeCode().getBytes())) {
                    emitter.onComplete();
                } else {
                    emitter.onError(new Throwable("Failed!"));
                }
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
                        showToast(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        showToast("Ok");
                    }
                });
    }

    /**
     * Reads the address from the intent again; if there is none, it logs and never connects,
     * leaving the form hidden.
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

    private void disconnect() {
        try {
            // Takes the address from the intent rather than the field, and passes true as
            // onDestroy does.
            CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a connection with 25000L as the timeout argument; each callback body runs through
     * runOnUiThread because it touches dialogs, the menu or the activity lifecycle.
     */
    private void connect() {
        try {
            CH573OTAManager.getInstance().connect(address, 25000L, new ConnectStatus() {
                @Override
                public void OnError(Throwable e) {
                    // Any connection error closes the loading dialog and finishes the activity.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            finish();
                        }
                    });
                }

                @Override
                public void OnConnecting() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().showLoadingDialog(MainActivity010.this, getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String devAddr) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Config loading starts on success, but it runs in the background, so
                            // the dialog is hidden and the menu rebuilt before the data arrives.
                            getTargetImageInfo();
                            DialogUtil.getInstance().hideLoadingDialog();
                            invalidateOptionsMenu();
                        }
                    });
                }

                @Override
                public void onInvalidDevice(String devAddr) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            try {
                                // An invalid device is disconnected with false before the activity
                                // finishes.
                                CH573OTAManager.getInstance().disconnect(address, false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                }

                @Override
                public void OnConnectTimeout(String devAddr) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            invalidateOptionsMenu();
                            finish();
                        }
                    });
                }

                @Override
                public void OnDisconnect(String devAddr, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                            // A reported disconnect refreshes the menu and ends this screen.
                            finish();
                        }
                    });
                }
            });
        } catch (BLELibException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread after a successful load. It fetches firmware work info and the register
     * state from JYWebData; if that leaves a non-empty status hex string, it writes the string as
     * a frame at 0x6000, re-reads the image info and reports the new status with get_register_end.
     */
    private void update_register() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                //get firmware work info
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(), currentImageInfo.getVersion());

                //get register state
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                // status is filled in by get_register; null or empty means there is nothing to
                // write.
                if ((JYWebData.getInstance().status != null) && (!JYWebData.getInstance().status.equals(""))) {
                    // hexToBytes turns the status hex text into the frame bytes; a false write
                    // skips both the re-read and get_register_end.
                    if (CH573OTAManager.getInstance().write_fw_frame(0x6000, JYWebData.hexToBytes(JYWebData.getInstance().status))) {
                        // The image info is re-read so get_register_end receives the status the
                        // device reports after the write.
                        currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        if (currentImageInfo == null) {
                            // This error, like any thrown by the web calls, still refreshes
                            // the menu in the observer.
                            emitter.onError(new Throwable("loading fail"));
                            return;
                        } else {
                            JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                        }
                    }
                    // status is cleared after a write attempt, whether it succeeded or not, so the
                    // value is not written again unless get_register sets it anew.
                    JYWebData.getInstance().status = null;
                }
                emitter.onComplete();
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
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onComplete() {
                        invalidateOptionsMenu();
                    }
                });
    }

    /**
     * Reads the current image info and the config block from the device on a new thread. Then, on
     * the main thread, it fills the form, enables Apply, builds the version text and starts
     * update_register.
     */
    private void getTargetImageInfo() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                // Without image info the load stops here: onError only logs, so the form stays
                // hidden and Apply stays disabled.
                if (currentImageInfo == null) {
                    emitter.onError(new Throwable("get fail"));
                    return;
                }
                JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());
                // sw_minor is the second dot-separated part of the software version, cast to byte;
                // for example, "1.3" gives 3.
                JYWebData.getInstance().sw_minor = (byte) Integer.parseInt(currentImageInfo.getVersion().split("\\.")[1]);

                // Reads at offset 0, the same offset button_apply writes to; a null read leaves
                // whatever JYFWData010 already held.
                byte[] data = CH573OTAManager.getInstance().read_fw_config060(0);
                if (data != null) {
                    // new String decodes the bytes with the platform default charset before
                    // JYFWData010 parses them.
                    JYFWData010.getInstance().init(new String(data));
                }
                emitter.onComplete();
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
                    }

                    @Override
                    public void onComplete() {
                        // The mode panel appears for hardware versions starting "HW0.64." or a
                        // software minor of 1 or more; for example, software "1.0" on other
                        // hardware keeps it hidden, and the stored model is not shown.
                        if ((JYWebData.getInstance().getHWVersion().startsWith("HW0.64.")) ||
                                (JYWebData.getInstance().sw_minor >= 1)
                        ) {
                            linearLayout_model.setVisibility(View.VISIBLE);
                            spinner_mode.setSelection(JYFWData010.getInstance().model);
                        } else {
                            linearLayout_model.setVisibility(View.INVISIBLE);
                        }
                        // The stored rate is turned into text and looked up in the spinner list.
                        spinner_com_baudrate.setSelection(spinner_com_baudrate_list.indexOf("" + JYFWData010.getInstance().spinner_com_baudrate));
                        tv_sensor_update_frequency.setText("" + JYFWData010.getInstance().sensor_update_frequency);
                        tv_scan_duration.setText("" + JYFWData010.getInstance().scan_duration);
                        tv_scan_retries.setText("" + JYFWData010.getInstance().scan_retries);
                        tv_rs232_out_period.setText("" + JYFWData010.getInstance().rs232_frame_period);

                        // The adapter is loaded from ctrl_config_list, which sets up the index
                        // alignment that the edit and add handlers rely on.
                        configListAdapter.update(JYFWData010.getInstance().ctrl_config_list);

                        apply.setEnabled(true);
                        llayout_content.setVisibility(View.VISIBLE);

                        // The version text joins the app versionName and the hardware and software
                        // versions with CRLF; the menu shows it after the invalidateOptionsMenu
                        // that update_register triggers on either outcome.
                        current_version = "App:" + getVersionName(getApplicationContext())
                                + "\r\n " + JYWebData.getInstance().getHWVersion() + "\r\n " + JYWebData.getInstance().getSWVersion();
                        update_register();
                    }
                });


    }

    /**
     * Returns this package's versionName, or an empty string if the package lookup fails.
     */
    public String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity010.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Does the same refresh as the load completion, except that it never hides the mode panel and
     * leaves Apply and the content panel untouched.
     */
    private void refreshUI() {
        if ((JYWebData.getInstance().getHWVersion().startsWith("HW0.64.")) ||
                (JYWebData.getInstance().sw_minor >= 1)
        ) {
            linearLayout_model.setVisibility(View.VISIBLE);
            spinner_mode.setSelection(JYFWData010.getInstance().model);
        }
        spinner_com_baudrate.setSelection(spinner_com_baudrate_list.indexOf("" + JYFWData010.getInstance().spinner_com_baudrate));
        tv_sensor_update_frequency.setText("" + JYFWData010.getInstance().sensor_update_frequency);
        tv_scan_duration.setText("" + JYFWData010.getInstance().scan_duration);
        tv_scan_retries.setText("" + JYFWData010.getInstance().scan_retries);
        tv_rs232_out_period.setText("" + JYFWData010.getInstance().rs232_frame_period);
        configListAdapter.update(JYFWData010.getInstance().ctrl_config_list);
    }

    //connect/disconnect menu items are shown only when this returns true
    private boolean ble_keep_alive() {
        return false;
    }
}
