/*
 * Shows and edits the settings of an HW0.63 device over BLE, for the address passed in the intent.
 * onCreate connects, and on success getTargetImageInfo reads the image info and the config block
 * at 0x8000 on a background thread into the shared JYFWData063. It then fills the views and chains
 * to update_register, which talks to JYWebData and drops the link. Apply reconnects, and
 * buttion_apply writes the spinner choices back, re-reads the block and redisplays it.
 * currentImageInfo and the JYFWData063 fields are written on worker threads and read on the main
 * thread, and apply stays disabled until a config read succeeds.
 */
package cn.zenmerel.s063;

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
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity063 extends AppCompatActivity {


    /**
     * Set by getTargetImageInfo and replaced in update_register after a successful status write.
     * update_register reads its hardware version, version and status.
     */
    private CurrentImageInfo currentImageInfo;
    private TextView m_text_hall_status;
    private TextView m_text_bat;
    private LinearLayout llayout_content;

    private Spinner spinner_advertising_interval;
    /**
     * Intervals in milliseconds. The device stores them in 10 ms units, so each entry is divided
     * by 10 when it is matched or written.
     */
    private ArrayList<String> spinner_advertising_interval_list;
    private Spinner spinner_tx_power;
    /**
     * Each label starts with the power level digit, which is parsed by subtracting 48 ('0') from
     * its first character.
     */
    private ArrayList<String> spinner_tx_power_list;

    private Spinner spinner_com_baudrate;
    private ArrayList<String> spinner_com_baudrate_list;
    private Button apply;
    /**
     * BLE address from the intent extra "address". When it is null, init skips connecting and the
     * toolbar shows empty strings.
     */
    private String address;
    /**
     * Title of the disabled version menu item. It stays null until a config read completes.
     */
    private String current_version;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the OTA screen is launched, so that onResume finishes this activity when the user
     * comes back to it.
     */
    private boolean to_ota_activity = false;






    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_063);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        // The title is the advertised name JYWebData returns for this address, and the subtitle is
        // the raw address.
        if (address == null)
            toolbar.setTitle("");
        else
            toolbar.setTitle(JYWebData.getInstance().get_advert_name(address));
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
            if (address == null)
                toolbar.setSubtitle("");
            else
                toolbar.setSubtitle(address);
        }
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        // Must run before init, because the connect callbacks use apply, llayout_content and the
        // text views.
        initWidget();

        // init reads the address again and starts the first connection.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //加载菜单文件到 menu
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // ble_keep_alive returns false, so both connect and disconnect items end up hidden.
        if (ble_keep_alive()) {
            menu.findItem(R.id.connect).setVisible(!CH573OTAManager.getInstance().isConnected(address));
            menu.findItem(R.id.disconnect).setVisible(CH573OTAManager.getInstance().isConnected(address));
        } else {
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.disconnect).setVisible(false);

        }
        // OTA is offered only when JYWebData holds a non-empty firmware_id.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));
        // current_version is filled after the config read. The invalidateOptionsMenu calls in
        // update_register rebuild the menu so that it appears.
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
                // cancel runs before disconnect, in the same order as onBackPressed.
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.ota_update) {
            // The dialog compares the device's software version with the server's, both taken from
            // JYWebData.
            DialogUtil.getInstance().showSimpleDialog(this, "current version:" + JYWebData.getInstance().getSWVersion() + "\r\nlatest  version:" + JYWebData.getInstance().getSWVersionServer() + "\r\nWhether to upgrade to the latest version?", "Yes", "No", new DialogUtil.IResult() {
                @Override
                public void onContinue() {
                    to_ota_activity = true;
                    // The address is passed on so that the OTA screen can reach the same device.
                    Intent intent = new Intent(MainActivity063.this, MainActivityOta.class);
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
        if (to_ota_activity) {
            to_ota_activity = false;
            finish();
        }


        LogUtil.d("onResume");
    }


    @Override
    public void onBackPressed() {
        // An open link is cancelled and closed with false as the second argument, while onDestroy
        // passes true.
        if (CH573OTAManager.getInstance().isConnected(address)) {
            CH573OTAManager.getInstance().cancel();//停止连接指令
            try {
                CH573OTAManager.getInstance().disconnect(address, false);//断开连接
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // There is nothing to close when the link is already down.
        if (!CH573OTAManager.getInstance().isConnected(address)) {
            return;
        }
        try {
            CH573OTAManager.getInstance().disconnect(address, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The content panel starts invisible and apply starts disabled. Only a successful config read
     * in getTargetImageInfo turns both on.
     */
    private void initWidget() {
        llayout_content = findViewById(R.id.ll_layout_063);
        llayout_content.setVisibility(View.INVISIBLE);

        m_text_hall_status = findViewById(R.id.textView_hall);
        m_text_bat=findViewById(R.id.m_text_bat);

        spinner_advertising_interval = findViewById(R.id.spinner_adv_interval);
        spinner_advertising_interval_list = new ArrayList<String>(Arrays.asList("300", "500", "1000", "1500", "2000", "2500"));
        //String类型适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ble_device_select_item, spinner_advertising_interval_list);
        adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        //绑定适配器到控件：
        spinner_advertising_interval.setAdapter(adapter);

        spinner_tx_power = findViewById(R.id.spinner_tx_power);
        spinner_tx_power_list = new ArrayList<String>(Arrays.asList("0(min)", "1", "2(default)", "3", "4", "5", "6(max)"));
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.ble_device_select_item, spinner_tx_power_list);
        adapter1.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_tx_power.setAdapter(adapter1);





        apply = findViewById(R.id.btn_apply);
        apply.setEnabled(false);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user confirms first. On Yes a fresh connection is opened, because
                // update_register drops the link after the first read.
                DialogUtil.getInstance().showSimpleDialog(MainActivity063.this, "apply to ble controller？", "Yes", "No", new DialogUtil.IResult() {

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
     * Returns without connecting when the intent carries no address.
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
     * ble_keep_alive returns false, so every call closes the link. The address is read from the
     * intent again rather than taken from the field.
     */
    private void disconnect() {
        //断开连接
        if (!ble_keep_alive()) {
            try {
                CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address"), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each callback moves to the main thread with runOnUiThread before it touches the loading
     * dialog, the views or the menu.
     */
    private void connect() {
        try {
            CH573OTAManager.getInstance().connect(address, 25000, new ConnectStatus() {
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
                    //正在连接
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().showLoadingDialog(MainActivity063.this, getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String address) {
                    //连接成功
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Starts the background config read; apply stays disabled until that
                            // read has finished.
                            getTargetImageInfo();
                            apply.setEnabled(false);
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
                                CH573OTAManager.getInstance().disconnect(MainActivity063.this.address, false);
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

                        }
                    });
                }

                @Override
                public void OnDisconnect(String address, int status) {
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
     * Runs on a new thread after the first successful config read. It asks JYWebData for firmware
     * info and a register status for connected_mac. When a non-empty hex status comes back, it is
     * written at 24576, and only if that write succeeds is the image info re-read and
     * get_register_end reported.
     */
    private void update_register() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(),currentImageInfo.getVersion());
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac,currentImageInfo.getStatus());
                if(JYWebData.getInstance().status != null&&!JYWebData.getInstance().status.equals("")) {
                    boolean done = CH573OTAManager.getInstance().write_fw_frame(24576,JYWebData.hexToBytes(JYWebData.getInstance().status));
                    if (!done) {
                        //验证失败
                    }else{
                        currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        if (currentImageInfo == null) {
                            // This error also reaches the observer, which disconnects just as on
                            // completion.
                            emitter.onError(new Throwable("loading fail"));
                            return;
                        }
                        JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac,currentImageInfo.getStatus());
                    }
                    // status is cleared whether or not the write succeeded, so it is not written
                    // again on a later run.
                    JYWebData.getInstance().status=null;
                }


                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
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
     * Reads the image info on a new thread. For hardware strings that start with "HW0.63." it
     * stores both versions in JYWebData and loads the 0x8000 config into JYFWData063. For any
     * other hardware string the emitter gets neither onComplete nor onError. The observer then
     * does nothing, so the panel stays hidden and apply stays disabled.
     */
    private void getTargetImageInfo() {

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                if (currentImageInfo == null) {
                    emitter.onError(new Throwable("get fail"));
                    return;
                }

                if(currentImageInfo.getVersionHW().startsWith("HW0.63."))
                {
                    JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                    JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());


                    byte [] config=CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if(config!=null)
                    {
                        JYFWData063.getInstance().init(config);
                        emitter.onComplete();
                    }else {
                        emitter.onError(new Throwable("read failed"));
                    }
                }
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull String s) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        LogUtil.d(e.getMessage());
                        // After a failed read apply stays disabled, so the user cannot write.
                        apply.setEnabled(false);

                    }

                    @Override
                    public void onComplete() {
                        // The panel and apply are enabled only here, once JYFWData063 holds values
                        // just read from the device.
                        llayout_content.setVisibility(View.VISIBLE);
                        apply.setEnabled(true);

                        m_text_bat.setText("SOC:"+String.valueOf(JYFWData063.getInstance().soc) + "%");
                        // A key_status of 1 shows Down, 0 shows Release, and any other value shows
                        // Unkown.
                        if (JYFWData063.getInstance().key_status==1) {
                            //按下
                            m_text_hall_status.setText("Down");
                        } else if (JYFWData063.getInstance().key_status== 0) {
                            //释放
                            m_text_hall_status.setText("Release");
                        } else {
                            m_text_hall_status.setText("Unkown");//未知
                        }
                        // ADV_period_10ms is in 10 ms units, so 100 selects "1000" at index 2.
                        spinner_advertising_interval.setSelection(getSpinner_index_advertising_interval(JYFWData063.getInstance().ADV_period_10ms));

                        
                        spinner_tx_power.setSelection(getSpinner_index_Tx_power(JYFWData063.getInstance().signal_level));


                        // Saved for the version menu item, which shows it once update_register
                        // invalidates the menu.
                        current_version = "App:"+getVersionName(MainActivity063.this.getApplicationContext()) + "\r\n "+JYWebData.getInstance().getHWVersion()+"\r\n "+JYWebData.getInstance().getSWVersion();
                        // Chained here so that registration uses the currentImageInfo that was
                        // just read.
                        update_register();
                    }
                });
    }

    /**
     * Returns an empty string when the package lookup fails.
     */
    public  String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Compares signal_level with each label's leading digit. '6' - 48 gives 6, so level 6 selects
     * index 6. A level with no label, for example 9, falls back to index 2, the "2(default)"
     * entry.
     */
    private int getSpinner_index_Tx_power(byte signal_level) {
        int idx = 2;
        for (int i = 0; i < spinner_tx_power_list.size(); i++) {
            if (signal_level == (spinner_tx_power_list.get(i).charAt(0) - 48)) {
                return i;
            }
        }
        return idx;
    }


    /**
     * interval is in 10 ms units and each list entry is in milliseconds, so 150 matches "1500" at
     * index 3. When nothing matches, index 2 is returned, the "1000" entry.
     */
    private int getSpinner_index_advertising_interval(int interval) {
        int idx = 2;
        for (int i = 0; i < spinner_advertising_interval_list.size(); i++) {
            if (interval == (Integer.parseInt(spinner_advertising_interval_list.get(i)) / 10)) {
                return i;
            }
        }
        return idx;
    }




    /**
     * Reconnects before writing, because the link was dropped after the first read. On success
     * buttion_apply starts, and apply is re-enabled at once while the write continues in the
     * background.
     */
    private void buttion_connect_apply() {
        try {
            CH573OTAManager.getInstance().connect(address, 15000, new ConnectStatus() {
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
                    //正在连接
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().showLoadingDialog(MainActivity063.this, getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String address) {
                    //连接成功
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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
                                CH573OTAManager.getInstance().disconnect(MainActivity063.this.address, false);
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
                            // Unlike the callback in connect(), a timeout here also rebuilds the
                            // menu.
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
     * Takes the spinner choices and converts them to device units: "1500" becomes 150 and "6(max)"
     * becomes 6. It writes to_bytes at 0x8000, then reads the block back. After that, JYFWData063
     * holds what the device returned, including key_status and soc, which to_bytes does not send.
     */
    private void buttion_apply() {

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                    // The spinners are read on the worker thread that subscribeOn creates, not on
                    // the main thread.
                    JYFWData063.getInstance().ADV_period_10ms=Integer.parseInt(spinner_advertising_interval.getSelectedItem().toString())/10;
                    int level=spinner_tx_power.getSelectedItem().toString().charAt(0)-48;
                    JYFWData063.getInstance().signal_level=(byte)level;


                    boolean done = CH573OTAManager.getInstance().write_fw_frame(0x8000,JYFWData063.getInstance().to_bytes());
                    if (done) {
                        // The block is read back only after a successful write, and init ignores a
                        // block shorter than four bytes.
                        byte[] config = CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if (config != null) {
                            JYFWData063.getInstance().init(config);
                            emitter.onComplete();
                        } else {
                            emitter.onError(new Throwable("read Failed!"));
                        }
                    } else {
                        emitter.onError(new Throwable("write Failed!"));
                    }
                }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull String s) {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Errors are only logged and the link is dropped; the loading dialog was
                        // already hidden in OnConnectSuccess.
                        LogUtil.d(e.getMessage());
                        disconnect();
                    }

                    @Override
                    public void onComplete() {
                        // The link is dropped before the views are refreshed from the read-back
                        // values.
                        disconnect();
                        DialogUtil.getInstance().hideLoadingDialog();

                        m_text_bat.setText("SOC:"+String.valueOf(JYFWData063.getInstance().soc) + "%");
                        if (JYFWData063.getInstance().key_status==1) {
                            //按下
                            m_text_hall_status.setText("Down");
                        } else if (JYFWData063.getInstance().key_status== 0) {
                            //释放
                            m_text_hall_status.setText("Release");
                        } else {
                            m_text_hall_status.setText("Unkown");//未知
                        }
                        spinner_advertising_interval.setSelection(getSpinner_index_advertising_interval(JYFWData063.getInstance().ADV_period_10ms));
                        spinner_tx_power.setSelection(getSpinner_index_Tx_power(JYFWData063.getInstance().signal_level));

                        // showToast posts through runOnUiThread, so it can be called from any
                        // thread.
                        showToast("Ok");

                    }
                });

    }

    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity063.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Constant false. It keeps the connect and disconnect menu items hidden and makes disconnect()
     * close the link on every call.
     */
    private boolean ble_keep_alive() {
        return false;
    }
}
