/*
 * Screen for one BLE device, whose address arrives as the "address" intent extra. On creation it
 * connects, and on success a worker thread reads the image info and the config block into the
 * shared JYFWData090. The main thread then shows battery, hall state and the two settings, and
 * runs web registration, which may write a status frame before disconnecting. The Apply button
 * connects again, writes the chosen advertising interval and transmit power, reads the block back
 * and redraws the same views. Work between connect and disconnect is split between new worker
 * threads, which touch the device and currentImageInfo, and main-thread observers, which touch the
 * views.
 */
package cn.zenmerel.s090;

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

public class MainActivity090 extends AppCompatActivity {

    private LinearLayout llayout_content;
    private String address;
    private Button apply;
    private TextView m_text_hall_status,m_text_bat;
    private String current_version;
    /**
     * Set just before the OTA screen starts. The next onResume sees it and finishes this activity.
     */
    private boolean to_ota_activity = false;
    private Spinner spinner_tx_power,spinner_advertising_interval,spinner_com_baudrate;
    /**
     * The lists backing the spinners. The index lookups parse these same strings, so a power label
     * must start with its level digit, and an interval label must be a plain integer equal to ten
     * times a stored period.
     */
    private ArrayList<String> spinner_com_baudrate_list,spinner_tx_power_list,spinner_advertising_interval_list;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until the first successful read. It is written on worker threads by getTargetImageInfo
     * and update_register, and update_register reads it to report versions and status.
     */
    private CurrentImageInfo currentImageInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_090);
        Toolbar toolbar = findViewById(R.id.toolbar);
        address = null;
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        // The title is the advertised name looked up for the address, and the subtitle shows the
        // raw address.
        toolbar.setTitle((address == null ? "" : JYWebData.getInstance().get_advert_name(address)));
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle((address == null ? "" : address));
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // initWidget must run before init. The connect callbacks and the read observers use the
        // apply button, spinners and text views that initWidget binds.
        initWidget();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        // OTA is offered only when a firmware id is known. The version item is a disabled label
        // showing current_version, which stays null until a config read completes. It changes only
        // when invalidateOptionsMenu rebuilds the menu.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));
        menu.findItem(R.id.version).setTitle(current_version);
        menu.findItem(R.id.version).setEnabled(false);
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
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.ota_update) {
            // Confirming sets to_ota_activity and then starts the OTA screen, so coming back here
            // closes this screen (see onResume).
            DialogUtil.getInstance().showSimpleDialog(this, "current version:" +  JYWebData.getInstance().getSWVersion()+"\r\nlatest  version:" + JYWebData.getInstance().getSWVersionServer() + "\r\nWhether to upgrade to the latest version?", "Yes", "No", new DialogUtil.IResult() {
                @Override
                public void onContinue() {
                    to_ota_activity = true;
                    Intent intent = new Intent(MainActivity090.this, MainActivityOta.class);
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

        // The flag is reset before finish, so only the first resume after leaving for OTA ends the
        // activity.
        if(to_ota_activity)
        {
            to_ota_activity =false;
            finish();
        }
        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // Pending library work is cancelled before the link is dropped. Back navigation goes ahead
        // even if disconnect throws.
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
        // This catches any Exception, not only BLELibException, so a failed disconnect during
        // teardown is only printed.
        if (CH573OTAManager.getInstance().isConnected(address)) {
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initWidget() {
        llayout_content=findViewById(R.id.ll_layout_090);
        // The settings stay hidden until getTargetImageInfo completes a full read.
        llayout_content.setVisibility(View.INVISIBLE);
        m_text_hall_status = findViewById(R.id.textView_hall);
        m_text_bat = findViewById(R.id.m_text_bat);
        spinner_advertising_interval = findViewById(R.id.spinner_adv_interval);
        // Each label is ten times a stored period. "1000" at index 2 matches the constructor
        // default of 100 and is also the fallback index.
        String[] advertising_interval_spinner_str = new String[] {"300","500","1000","1500","2000","2500"};
        spinner_advertising_interval_list = new ArrayList<String>(Arrays.asList(advertising_interval_spinner_str));
        ArrayAdapter<String> spinner_advertising_interval_adapter = new ArrayAdapter<String>(this, R.layout.ble_device_select_item,spinner_advertising_interval_list);
        spinner_advertising_interval_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_advertising_interval.setAdapter(spinner_advertising_interval_adapter);

        spinner_tx_power = findViewById(R.id.spinner_tx_power);
        // Only the first character of each label is parsed, as the power level. The text in
        // brackets is ignored.
        String[] spinner_pwr_str = new String[] {"0(min)","1","2(default)","3","4","5","6(max)"};
        spinner_tx_power_list = new ArrayList<String>(Arrays.asList(spinner_pwr_str));
        ArrayAdapter<String> spinner_tx_power_adapter = new ArrayAdapter<String>(this, R.layout.ble_device_select_item,spinner_tx_power_list);
        spinner_tx_power_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_tx_power.setAdapter(spinner_tx_power_adapter);

        apply = findViewById(R.id.btn_apply);
        // The button stays disabled until a connection succeeds. A failed read disables it again.
        apply.setEnabled(false);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity090.this, "apply to ble controller？", "Yes", "No", new DialogUtil.IResult() {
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
     * The address is read from the intent again. Without one, no connection is made and the
     * settings stay hidden.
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
    /**
     * Because ble_keep_alive returns false, this always disconnects, taking the address from the
     * intent rather than the field.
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
    private void connect() {

        try {
            // Waits up to 25 seconds. Every outcome except success only closes the loading dialog
            // (an invalid device is also disconnected). On a first attempt, that leaves the
            // settings hidden and Apply disabled.
            CH573OTAManager.getInstance().connect(address, 25 * 1000, new ConnectStatus() {
                @Override
                public void OnError(Throwable e) {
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
                            DialogUtil.getInstance().showLoadingDialog(MainActivity090.this, getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String mac) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Starts the background read. Apply is enabled at once and is disabled
                            // again only if that read fails.
                            getTargetImageInfo();
                            apply.setEnabled(true);
                            DialogUtil.getInstance().hideLoadingDialog();
                            //onCreateOptionsMenu依赖于invalidateOptionsMenu函数的执行结果
                            invalidateOptionsMenu();
                        }
                    });
                }

                @Override
                public void onInvalidDevice(String mac) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            // An invalid device is dropped straight away, after the dialog closes.
                            try {
                                CH573OTAManager.getInstance().disconnect(address, false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void OnConnectTimeout(String mac) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                        }
                    });
                }

                @Override
                public void OnDisconnect(String mac, int reason) {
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

    private void update_register()
    {
        // Runs on a new thread after a successful config read. It reports the hardware and
        // software versions and then the image status to the web service. If the service leaves a
        // non-empty hex status, that frame is written at 0x6000, the image info is read again and
        // its new status is reported with get_register_end.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                //注册板卡
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(),currentImageInfo.getVersion());
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                if(JYWebData.getInstance().status!=null&&!JYWebData.getInstance().status.equals("")) {
                    //写入数据
                    if (CH573OTAManager.getInstance().write_fw_frame(0x6000, JYWebData.hexToBytes(JYWebData.getInstance().status))) {
                        currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        if (currentImageInfo == null) {
                            // A null re-read after the write ends the chain in onError, so the
                            // closing get_register_end report and the disconnect below are both
                            // skipped.
                            e.onError(new Throwable("loading fail"));
                            return;
                        }
                        JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                    }
                    // status is cleared whether or not the write succeeded, so a later pass writes
                    // only a status that is set again.
                    JYWebData.getInstance().status=null;
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String value) {
            }

            @Override
            public void onError(Throwable e) {
            }

            // Only completion disconnects and rebuilds the menu, which now shows current_version.
            // onError does nothing, so after an error the link stays open.
            @Override
            public void onComplete() {
                disconnect();
                invalidateOptionsMenu();
            }

        });
    }

    private void getTargetImageInfo() {
        // Reads the image info and stores its versions in JYWebData, then reads the config block
        // at 0x8000 into JYFWData090. A null result from either read ends in onError, so the view
        // updates below never run.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                if (currentImageInfo == null) {
                    e.onError(new Throwable("get fail"));
                    return;
                }
                JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());

                byte[] config = CH573OTAManager.getInstance().get_fw_config(0x8000);
                if(config!=null) {
                    JYFWData090.getInstance().init(config);
                    e.onComplete();
                    return;
                }
                e.onError(new Throwable("read failed"));
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String value) {
            }

            @Override
            public void onError(Throwable e) {
                // Logs the failure and disables Apply. The settings layout stays hidden and the
                // connection is left open.
                LogUtil.d(e.getMessage());
                apply.setEnabled(false);   //禁止交互
            }

            @Override
            public void onComplete() {
                llayout_content.setVisibility(View.VISIBLE);
                apply.setEnabled(true);
                m_text_bat.setText("SOC:"+String.valueOf(JYFWData090.getInstance().soc)+"%");
                // A hall value of 1 shows Open and 0 shows Close. Any other byte shows Unkown.
                if(JYFWData090.getInstance().hall==1){
                    m_text_hall_status.setText("Open");
                }else if(JYFWData090.getInstance().hall==0)
                {
                    m_text_hall_status.setText("Close");
                }else
                {
                    m_text_hall_status.setText("Unkown");
                }
                // With the default period of 100, this selects index 2 (100 * 10 = 1000). A period
                // that matches no label also falls back to index 2.
                spinner_advertising_interval.setSelection(getSpinner_index_advertising_interval(JYFWData090.getInstance().ADV_period_10ms));
                spinner_tx_power.setSelection(getSpinner_index_Tx_power(JYFWData090.getInstance().signal_level));

                // Built here so that the menu rebuilt at update_register's completion shows the
                // app, hardware and software versions.
                current_version = "App:"+ getVersionName(getApplicationContext()) +"\r\n "+ JYWebData.getInstance().getHWVersion() + "\r\n " + JYWebData.getInstance().getSWVersion();
                // Registration starts only after the views are filled. It reuses the open link and
                // the currentImageInfo read above.
                update_register();
            }
        });
    }

    /**
     * Returns the app's versionName, or an empty string if the package lookup fails.
     */
    public  String getVersionName(Context context) {
        //获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        //getPackageName()是当前应用的包名
        PackageInfo packInfo = null;
        String version = "";
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        return version;

    }

    /**
     * Compares the stored level with the leading digit of each label. '2' is char code 50, and 50
     * - 48 = 2, so level 2 selects "2(default)" at index 2. Levels outside 0..6 fall back to index
     * 2.
     */
    private int getSpinner_index_Tx_power(int power)
    {
        int index =2;
        for (int i = 0; i < spinner_tx_power_list.size() ; i++) {
            if(power==(int)(spinner_tx_power_list.get(i).charAt(0))-48)
            {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Compares ten times the stored period with each label parsed as an integer. A period of 150
     * gives 1500, which is index 3. A value that matches no label, such as 120, falls back to
     * index 2.
     */
    private int getSpinner_index_advertising_interval(int interval)
    {
        int index =2;
        for (int i = 0; i < spinner_advertising_interval_list.size() ; i++) {
            if(interval*10==Integer.parseInt(spinner_advertising_interval_list.get(i)))
            {
                index = i;
                break;
            }
        }
        return index;
    }
    
    /**
     * Connects again, because the read session ends with disconnect(), and waits up to 15 seconds.
     * Only a successful connect leads to the write in buttion_apply.
     */
    private void buttion_connect_apply() {

        try {
            CH573OTAManager.getInstance().connect(address, 15 * 1000, new ConnectStatus() {
                @Override
                public void OnError(Throwable e) {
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
                            DialogUtil.getInstance().showLoadingDialog(MainActivity090.this, getString(R.string.connecting));
                        }
                    });
                }
                @Override
                public void OnConnectSuccess(String mac) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The write runs on its own thread. Meanwhile Apply is re-enabled and
                            // the dialog closes straight away, and the result shows later as a
                            // toast or only a log line.
                            buttion_apply();
                            apply.setEnabled(true);
                            DialogUtil.getInstance().hideLoadingDialog();
                            //onCreateOptionsMenu依赖于invalidateOptionsMenu函数的执行结果
                            invalidateOptionsMenu();
                        }
                    });
                }
                @Override
                public void onInvalidDevice(String mac) {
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
                public void OnConnectTimeout(String mac) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            // A timeout also rebuilds the menu, so its items match the current
                            // link state.
                            invalidateOptionsMenu();
                        }
                    });
                }


                @Override
                public void OnDisconnect(String mac, int reason) {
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

    private void buttion_apply() {
        // Copies the spinner choices into the shared JYFWData090 and writes its two packed bytes
        // at 0x8000. It then reads the block back, so the views below show what the device
        // returns.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                // "1500" becomes period 150. The largest label, "2500", gives 250, which still
                // fits the single unsigned byte that to_bytes writes.
                JYFWData090.getInstance().ADV_period_10ms = Integer.parseInt(spinner_advertising_interval.getSelectedItem().toString())/10;
                // "6(max)" gives '6' - 48 = 6, and "0(min)" gives 0.
                int power = spinner_tx_power.getSelectedItem().toString().charAt(0)-48;
                JYFWData090.getInstance().signal_level = (byte)power;

                // A failed write or a null read-back goes to onError, which only logs. The link
                // then stays open, and the views keep their earlier values while JYFWData090
                // already holds the new choices.
                if(CH573OTAManager.getInstance().write_fw_frame(0x8000, JYFWData090.getInstance().to_bytes())) {
                    byte[] config = CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if (config != null) {
                        JYFWData090.getInstance().init(config);
                        e.onComplete();
                        return;
                    }
                    e.onError(new Throwable("read Failed!"));
                }
                else
                {
                    e.onError(new Throwable("write Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String value) {
            }

            @Override
            public void onError(Throwable e) {
                LogUtil.d(e.getMessage());
            }

            @Override
            public void onComplete() {
                // Disconnects, then redraws from the values read back, so the spinners show what
                // the device stored, falling back to index 2 where no label matches.
                disconnect();
                DialogUtil.getInstance().hideLoadingDialog();
                m_text_bat.setText("SOC:"+String.valueOf(JYFWData090.getInstance().soc)+"%");
                if(JYFWData090.getInstance().hall==1){
                    m_text_hall_status.setText("Open");
                }else if(JYFWData090.getInstance().hall==0)
                {
                    m_text_hall_status.setText("Close");
                }else
                {
                    m_text_hall_status.setText("Unkown");
                }
                spinner_advertising_interval.setSelection(getSpinner_index_advertising_interval(JYFWData090.getInstance().ADV_period_10ms));
                spinner_tx_power.setSelection(getSpinner_index_Tx_power(JYFWData090.getInstance().signal_level));
                showToast("Ok");
            }
        });

    }

    /**
     * Posts to the main thread, so it can be called from any thread.
     */
    private void showToast(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity090.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Always false. This hides the connect and disconnect menu items and makes disconnect() drop
     * the link after each read or apply.
     */
    private boolean ble_keep_alive()
    {
        return false;
    }
}
