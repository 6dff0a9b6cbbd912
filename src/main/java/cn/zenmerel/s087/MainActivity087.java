/*
 * Shows live readings from the BLE device whose address arrives in the launching intent, and lets
 * the user toggle its laser or start a firmware update. A successful connect triggers
 * getTargetImageInfo, which reads the image info and the config block at 0x8000, fills the views,
 * then queues update_register and starts polling. Polling posts update_ble_data_Runnable on the
 * main handler every 300 ms, and each run schedules one config read. Every read and the
 * registration work go through a one-thread executor, so they run one at a time; results land in
 * the shared JYFWData087 instance before the main thread displays them.
 */
package cn.zenmerel.s087;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class MainActivity087 extends AppCompatActivity {
    private String address;

    private Button button_turn_on_laser;

    private TextView textView_heart_rate;//心率
    private TextView textView_respiratory_rate;//呼吸率
    private TextView textView_driver_body_distance;//驾驶体距离
    private TextView textView_human_detected;//是否监测到人体
    private TextView textView_radar_in_range;//雷达是否在界

    /**
     * Bound to the main looper, so the polling runnable and its reposting run on the UI thread;
     * only the BLE read itself moves to the executor.
     */
    private Handler handler_update_ble_data;//周期读取
    private CurrentImageInfo currentImageInfo;
    private String current_version;
    /**
     * Set just before the OTA screen starts, so that onResume, on coming back, finishes this
     * screen instead of leaving it open.
     */
    private boolean to_ota_activity;

    /**
     * A single thread, so the polling read, the first image read and the registration calls never
     * overlap; onDestroy shuts it down.
     */
    ScheduledExecutorService scheduledExecutorService;

    /**
     * Each run schedules one config read at 0x8000 and then reposts itself after 300 ms without
     * waiting for that read, so the loop goes on until removeCallbacks is called; queued reads run
     * in order on the one executor thread.
     */
    private Runnable update_ble_data_Runnable = new Runnable() {
        @Override
        public void run() {
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {

                    // When the device is not connected or the read returns null, the emitter
                    // neither completes nor errors, so the views keep their last values for this
                    // tick.
                    if (CH573OTAManager.getInstance().isConnected(address)) {
                        byte[] bytes = CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if (bytes != null) {
                            // init fills the shared instance on the executor thread; onComplete
                            // below reads it on the main thread.
                            JYFWData087.getInstance().init(bytes);
                            emitter.onComplete();
                        }
                    }
                }
            }).subscribeOn(Schedulers.from(scheduledExecutorService))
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
                            // Only hides the loading dialog; the polling loop keeps reposting
                            // regardless.
                            DialogUtil.getInstance().hideLoadingDialog();
                        }

                        @Override
                        public void onComplete() {
                            textView_heart_rate.setText(String.valueOf(JYFWData087.getInstance().heart_rate));
                            textView_respiratory_rate.setText(String.valueOf(JYFWData087.getInstance().breath_rate));
                            textView_driver_body_distance.setText(String.valueOf(JYFWData087.getInstance().distance));
                            // Zero shows "no one" in red; any other value shows "someone" in
                            // green.
                            if (JYFWData087.getInstance().someone_or_noone==0)
                            {
                                textView_human_detected.setText("no one");
                                textView_human_detected.setTextColor(Color.parseColor("#FF0000"));
                            }
                            else
                            {
                                textView_human_detected.setText("someone");
                                textView_human_detected.setTextColor(Color.parseColor("#00FF00"));
                            }

                            // Zero here is shown as outside the boundary, in red; any nonzero
                            // value shows inside, in green.
                            if (JYFWData087.getInstance().radar_out_bound==0)
                            {
                                textView_radar_in_range.setText("beyond the boundary");
                                textView_radar_in_range.setTextColor(Color.parseColor("#FF0000"));
                            }
                            else
                            {
                                textView_radar_in_range.setText("inside the boundary");
                                textView_radar_in_range.setTextColor(Color.parseColor("#00FF00"));
                            }
                        }


                    });

            handler_update_ble_data.postDelayed(this, 300);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag, handler and executor are set up before init() runs, because connect() removes
        // callbacks from the handler and the success path schedules work on the executor.
        to_ota_activity = false;
        handler_update_ble_data = new Handler(Looper.getMainLooper());
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
        setContentView(R.layout.activity_087);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        // The title is the advertised name looked up for this address, or empty when no address
        // was passed.
        toolbar.setTitle(address == null ? "" : JYWebData.getInstance().get_advert_name(address));
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle(address == null ? "" : address);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true); // 设置返回键可用
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initWidget();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // ble_keep_alive always returns false, so both the connect and disconnect items are always
        // hidden.
        if (ble_keep_alive()) {
            menu.findItem(R.id.connect).setVisible(!CH573OTAManager.getInstance().isConnected(address));
            menu.findItem(R.id.disconnect).setVisible(CH573OTAManager.getInstance().isConnected(address));
        } else {
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.disconnect).setVisible(false);
        }


        // The OTA item appears only once firmware_id is non-empty; update_register calls
        // invalidateOptionsMenu on success, so this check runs again then.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));

        // current_version stays null until getTargetImageInfo completes; the item is disabled, so
        // it only displays text.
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
        }
        else if (id == R.id.ota_update) {
            // The dialog compares the device firmware version with the server's; only "Yes" leaves
            // this screen for the OTA one.
            DialogUtil.getInstance().showSimpleDialog(this, "current version:" + JYWebData.getInstance().getSWVersion() + "\r\n" +
                            "latest  version:" + JYWebData.getInstance().getSWVersionServer() +
                            "\r\n" + "Whether to upgrade to the latest version?",
                    "Yes",
                    "No", new DialogUtil.IResult() {
                        @Override
                        public void onContinue() {

                            // Polling stops before the OTA screen starts, so no further config
                            // reads are scheduled from here; the flag then makes onResume close
                            // this screen on return.
                            to_ota_activity = true;
                            handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
                            Intent intent=new Intent(MainActivity087.this, MainActivityOta.class);
                            intent.putExtra("address", address);
                            MainActivity087.this.startActivity(intent);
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
        // The flag is cleared before finish() so the check fires once per OTA launch.
        if (to_ota_activity) {
            to_ota_activity = false;
            finish();
        }

        LogUtil.d(("onResume"));
    }

    @Override
    public void onBackPressed() {
        // Back disconnects a live link before the screen closes.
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
        // The link is closed whenever this screen is destroyed, not only on back.
        if (CH573OTAManager.getInstance().isConnected(address)) {
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {

            // Removing callbacks ends the polling loop, and shutdownNow interrupts a running read
            // and drops queued ones; the isShutdown check in getTargetImageInfo depends on this.
            handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
            scheduledExecutorService.shutdownNow();
        } catch (UndeliverableException e) {

        }

    }

    private void initWidget() {

        button_turn_on_laser = findViewById(R.id.button_turn_on_laser);
        textView_heart_rate = findViewById(R.id.textView_heart_rate);
        textView_respiratory_rate = findViewById(R.id.textView_respiratory_rate);
        textView_driver_body_distance = findViewById(R.id.textView_driver_body_distance);
        textView_human_detected = findViewById(R.id.textView_human_detected);
        textView_radar_in_range = findViewById(R.id.textView_radar_in_range);
        
        // The button stays disabled until getTargetImageInfo completes, so the laser cannot be
        // toggled before the first config read.
        button_turn_on_laser.setEnabled(false);
        button_turn_on_laser.setText("Turn on laser");
        button_turn_on_laser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The label doubles as the laser state: "Turn on laser" sets is_laser_on to 1
                    // and writes {0x00, 0x01} to 32768, which is 0x8000, the address polling
                    // reads. The label flips only when write_fw_frame returns true; this write
                    // runs on the main thread, outside the executor, and any exception leaves the
                    // label unchanged.
                    if (button_turn_on_laser.getText().toString().equalsIgnoreCase("Turn on laser")) {

                        JYFWData087.getInstance().is_laser_on = (byte) 0x01;
                        if (CH573OTAManager.getInstance().write_fw_frame(32768,
                                JYFWData087.getInstance().to_bytes(JYFWData087.BUTTON_TURN_ON_LASER))) {
                            button_turn_on_laser.setText("Turn off laser");
                        }
                    } else if (button_turn_on_laser.getText().toString().equalsIgnoreCase("Turn off laser")) {

                        // Same frame with the flag cleared, {0x00, 0x00}; the label returns to
                        // "Turn on laser" only after a successful write.
                        JYFWData087.getInstance().is_laser_on = (byte) 0x00;
                        if (CH573OTAManager.getInstance().write_fw_frame(32768,
                                JYFWData087.getInstance().to_bytes(JYFWData087.BUTTON_TURN_ON_LASER))) {
                            button_turn_on_laser.setText("Turn on laser");
                        }
                    }

                } catch (Exception e) {
                }
            }
        });

    }

    private void init() {
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        // Without an address no connection is attempted, so the views stay empty and the button
        // stays disabled.
        if (address == null) {
            LogUtil.d("mac address is null");
            return;
        }
        connect();
    }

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
            //disable read data
            try {
                //移除读取
                handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
            } catch (UndeliverableException e) {

            }
            // Polling was stopped above so no reads are queued while the link is rebuilt; each
            // callback below does its work through runOnUiThread, and every failure path hides the
            // dialog and closes this screen.
            CH573OTAManager.getInstance().connect(address, 25000, new ConnectStatus() {
                @Override
                public void OnError(final Throwable error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            MainActivity087.this.finish();
                        }
                    });
                }

                @Override
                public void OnConnecting() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().showLoadingDialog(MainActivity087.this,
                                    getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(final String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reading starts here; the dialog is hidden and the menu rebuilt at
                            // once, without waiting for the read.
                            getTargetImageInfo();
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
                                // MainActivity087.this.address is the field; the callback's own
                                // address parameter shadows it.
                                CH573OTAManager.getInstance().disconnect(MainActivity087.this.address, false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                            MainActivity087.this.finish();
                        }
                    });
                }

                @Override
                public void OnConnectTimeout(String address) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            MainActivity087.this.finish();
                        }
                    });
                }

                @Override
                public void OnDisconnect(String address, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            MainActivity087.this.finish();
                        }
                    });
                }
            });
        } catch (BLELibException e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs the web registration on the polling executor, so its BLE write and read never
     * overlap a polling read. If the server returned a status, that status is written to 0x6000,
     * the image info is read again, and the new status is reported.
     * Errors are ignored here, so the menu is rebuilt only on success.
     */
    private void update_register() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // currentImageInfo was set by getTargetImageInfo, which calls this method only
                // after that read returned non-null.
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(),
                        currentImageInfo.getVersion());
                //1.post 注册

                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac,
                        currentImageInfo.getStatus());
                //2.获取 otadata; 状态寄存器
                if (JYWebData.getInstance().status != null) {
                    if (!JYWebData.getInstance().status.equals("")) {
                        //向状态寄存器设置值
                        if (CH573OTAManager.getInstance().write_fw_frame(0x6000,
                                JYWebData.hexToBytes(JYWebData.getInstance().status))) {
                            // After the status write succeeds, the image info is read again so the
                            // status reported back is the device's new value.
                            currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                            if (currentImageInfo != null) {
                                JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac,
                                        currentImageInfo.getStatus());
                            } else {
                                // This path returns before status is cleared, so it stays set.
                                emitter.onError(new Throwable("loading fail"));
                                return;
                            }
                        }
                        // Reached whether or not the write succeeded, so a failed write is not
                        // retried on a later call.
                        JYWebData.getInstance().status = null;
                    }
                }

                //3.获取 finish
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.from(scheduledExecutorService))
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

                    }

                    @Override
                    public void onComplete() {

                        invalidateOptionsMenu();
                    }
                });
    }

    /**
     * Called from the connect success callback; any failure only logs, leaving the button disabled
     * and polling unstarted.
     */
    private void getTargetImageInfo() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                if (currentImageInfo == null) {
                    emitter.onError(new Throwable("get fail"));
                    return;
                }
                // Versions are stored before the config read, so they stay set even if that read
                // fails.
                JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());
                byte[] bytes = CH573OTAManager.getInstance().get_fw_config(0x8000);
                if (bytes != null) {
                    JYFWData087.getInstance().init(bytes);
                    emitter.onComplete();
                }
                else {
                    emitter.onError(new Throwable("read failed"));
                }
            }
        }).subscribeOn(Schedulers.from(scheduledExecutorService))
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
                        button_turn_on_laser.setEnabled(true);
                        textView_heart_rate.setText(String.valueOf(JYFWData087.getInstance().heart_rate));
                        textView_respiratory_rate.setText(String.valueOf(JYFWData087.getInstance().breath_rate));
                        textView_driver_body_distance.setText(String.valueOf(JYFWData087.getInstance().distance));
                        if (JYFWData087.getInstance().someone_or_noone==0)
                        {
                            textView_human_detected.setText("no one");
                            textView_human_detected.setTextColor(Color.parseColor("#FF0000"));
                        }
                        else
                        {
                            textView_human_detected.setText("someone");
                            textView_human_detected.setTextColor(Color.parseColor("#00FF00"));
                        }

                        if (JYFWData087.getInstance().radar_out_bound==0)
                        {
                            textView_radar_in_range.setText("beyond the boundary");
                            textView_radar_in_range.setTextColor(Color.parseColor("#FF0000"));
                        }
                        else
                        {
                            textView_radar_in_range.setText("inside the boundary");
                            textView_radar_in_range.setTextColor(Color.parseColor("#00FF00"));
                        }

                        // Builds the disabled version item's title from the app, hardware and
                        // firmware versions.
                        current_version = "App:" + getVersionName(getApplicationContext()) + "\r\n " +
                                JYWebData.getInstance().getHWVersion() +
                                "\r\n " + JYWebData.getInstance().getSWVersion();
                        // After onDestroy the executor is shut down: nothing more may be scheduled.
                        if (scheduledExecutorService.isShutdown()) {
                            return;
                        }
                        // Registration is queued on the single executor before the first poll's
                        // read, so it runs first; the first poll fires 300 ms later.
                        update_register();
                        handler_update_ble_data.postDelayed(update_ble_data_Runnable,  300);
                    }
                });
    }

    /**
     * 得到版本名
     *
     * @param context 上下文
     */
    public String getVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Posts through runOnUiThread, so it can be called from the executor thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity087.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Constant false, which keeps both connection menu items hidden.
     */
    private boolean ble_keep_alive() {
        return false;
    }

}
