/*
 * Shows an eight-channel screen for one BLE device, whose MAC comes from the "address" intent
 * extra. It connects through CH573OTAManager, reads the image info and the 0x8000 config into the
 * JYFWData062 singleton, and shows input_io as High/Low texts and input_io_valid_level as
 * switches. Flipping a switch writes a one-byte command to 0x8000 and then re-reads the config. A
 * main-looper Handler reposts a runnable every 300 ms to re-read the config, while each BLE call
 * runs on a new RxJava thread and is observed on the main thread. Polling starts only after the
 * first successful read and is removed on back, destroy, reconnect or a jump to the OTA screen;
 * any connect error, timeout, invalid device or disconnect closes the screen.
 */
package cn.zenmerel.s062;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;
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
import cn.zenmerel.s060.JYFWData062;

import com.pritetor.ui.DialogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.schedulers.Schedulers;

public class MainActivity062 extends AppCompatActivity {
    /**
     * MAC of the target device, taken from the "address" extra; when it is null, init never
     * connects and the screen shows no data.
     */
    private String address;
    /**
     * Set on a background thread by getTargetImageInfo and replaced by update_register after its
     * 0x6000 write; update_register reads it without a null check, relying on being called only
     * after a non-null read.
     */
    private CurrentImageInfo currentImageInfo;
    /**
     * True once the user confirms the OTA dialog; onResume then finishes this screen on return,
     * and the write callbacks check it before restarting polling.
     */
    private boolean to_ota_activity;
    /**
     * Label for the disabled version menu item; null until the first successful image read, after
     * which invalidateOptionsMenu shows it.
     */
    private String current_version;
    /**
     * Text n shows bit n-1 of input_io as High or Low.
     */
    private TextView textView_chan1, textView_chan2, textView_chan3, textView_chan4, textView_chan5, textView_chan6
            , textView_chan7, textView_chan8;
    /**
     * Switch n mirrors bit n-1 of input_io_valid_level; checked means the bit is 1.
     */
    private Switch switch_chan1, switch_chan2, switch_chan3, switch_chan4
            , switch_chan5, switch_chan6, switch_chan7, switch_chan8;

    /**
     * Bound to the main looper in onCreate, so the polling runnable and every removeCallbacks call
     * act on the UI thread's queue.
     */
    private Handler handler_update_ble_data;
    /**
     * Polling body: each run starts one background config read and then reposts itself after 300
     * ms whatever the read's outcome, so the loop stops only through removeCallbacks.
     */
    private Runnable update_ble_data_Runnable = new Runnable() {
        @Override
        public void run() {
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    // When the link is down, the source returns without signalling, so that tick
                    // updates nothing while the next one is still scheduled.
                    if (!CH573OTAManager.getInstance().isConnected(address)) return;
                    // Reads the same 0x8000 config that button_click writes; a null result is
                    // skipped without a signal.
                    byte[] data_report = CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if (data_report != null) {
                        JYFWData062.getInstance().init(data_report);
                        emitter.onComplete();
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
                        public void onNext(String value) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            DialogUtil.getInstance().hideLoadingDialog();
                        }

                        @Override
                        public void onComplete() {
                            // Only the level texts are refreshed here; the switches change only
                            // after a write or the first read, so polling never fires their
                            // listeners.
                            update_status();
                        }
                    });
            // Reposted right after the read is started, not when it ends, so the 300 ms period is
            // counted from each launch.
            handler_update_ble_data.postDelayed(this, 300);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        to_ota_activity = false;
        // Created before anything can post the runnable.
        handler_update_ble_data = new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_062);
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
        }
        // The title is the advertised name looked up for this MAC, empty if no address was passed;
        // the subtitle shows the raw MAC.
        toolbar.setTitle(address == null ? "" : JYWebData.getInstance().get_advert_name(address));
        if (getIntent() != null) {
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle(address != null ? address : "");
        }
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Views are bound before init starts the connection, because update_status and
        // update_switch write to them once the first read succeeds.
        initWidget();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // ble_keep_alive returns false, so this branch is never taken and the connect and
        // disconnect items stay hidden.
        if (ble_keep_alive()) {
            menu.findItem(R.id.connect).setVisible(!CH573OTAManager.getInstance().isConnected(address));
            menu.findItem(R.id.disconnect).setVisible(CH573OTAManager.getInstance().isConnected(address));
        } else {
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.disconnect).setVisible(false);
        }
        // The OTA item appears only when firmware_id is non-empty; the disabled version item is a
        // read-only label showing current_version.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));
        menu.findItem(R.id.version).setTitle(current_version);
        menu.findItem(R.id.version).setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes through onBackPressed, so it also stops polling and drops the link.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.connect) {
            connect();
        } else if (id == R.id.disconnect) {
            try {
                // cancel runs before disconnect; the OnDisconnect callback from connect then
                // refreshes the menu and closes the screen.
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.ota_update) {
            DialogUtil.getInstance().showSimpleDialog(this
                    , "current version:" + JYWebData.getInstance().getSWVersion() + "\r\n"
                            + "latest  version:" + JYWebData.getInstance().getSWVersionServer() + "\r\n"
                            + "Whether to upgrade to the latest version?"
                    , "Yes"
                    , "No"
                    , new DialogUtil.IResult() {
                        @Override
                        public void onContinue() {
                            // Setting the flag first makes onResume close this screen on return
                            // and keeps the write callbacks from reposting; the runnable is
                            // removed so no periodic 0x8000 read is issued while the OTA screen
                            // works with the same address.
                            to_ota_activity = true;
                            handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
                            Intent intent = new Intent(MainActivity062.this, MainActivityOta.class);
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
        // Only true after an OTA launch; onCreate resets it, so a first start never finishes here.
        if (to_ota_activity) {
            to_ota_activity = false;
            finish();
        }
        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // Polling stops first so no queued read starts while the link is being closed.
        handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
        // Only a connected device is cancelled and disconnected, with false as the second
        // argument, before the default back handling finishes the screen.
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
        // The destroy path passes true to disconnect, while back and the menu pass false.
        if (CH573OTAManager.getInstance().isConnected(address)) {
            // Any exception from disconnect is printed and ignored so teardown still reaches the
            // removal of the polling callback.
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Removes pending polls so the self-reposting runnable does not outlive the screen.
            handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
        } catch (UndeliverableException ignored) {
        }
    }

    private void initWidget() {
        // Views are bound in channel order 1 to 8; text n and switch n both stand for bit n-1.
        textView_chan1 = findViewById(R.id.textView_chan1);
        textView_chan2 = findViewById(R.id.textView_chan2);
        textView_chan3 = findViewById(R.id.textView_chan3);
        textView_chan4 = findViewById(R.id.textView_chan4);
        textView_chan5 = findViewById(R.id.textView_chan5);
        textView_chan6 = findViewById(R.id.textView_chan6);
        textView_chan7 = findViewById(R.id.textView_chan7);
        textView_chan8 = findViewById(R.id.textView_chan8);
        switch_chan1 = findViewById(R.id.switch_chan1);
        switch_chan2 = findViewById(R.id.switch_chan2);
        switch_chan3 = findViewById(R.id.switch_chan3);
        switch_chan4 = findViewById(R.id.switch_chan4);
        switch_chan5 = findViewById(R.id.switch_chan5);
        switch_chan6 = findViewById(R.id.switch_chan6);
        switch_chan7 = findViewById(R.id.switch_chan7);
        switch_chan8 = findViewById(R.id.switch_chan8);
    }

    /**
     * Attaches one listener per switch, mapping switch n to channel index n-1 and its checked
     * state to the written value. Called only after update_switch has set the initial states, so
     * that first sync issues no writes.
     */
    private void switch_ChangeListener_callback() {
        switch_chan1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires on user taps and also on setChecked calls from update_switch whenever the
                // state actually changes.
                if (isChecked)
                    button_click(0, true);
                else
                    button_click(0, false);
            }
        });
        switch_chan2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    button_click(1, true);
                else
                    button_click(1, false);
            }
        });
        switch_chan3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    button_click(2, true);
                else
                    button_click(2, false);
            }
        });
        switch_chan4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    button_click(3, true);
                else
                    button_click(3, false);
            }
        });
        switch_chan5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    button_click(4, true);
                else
                    button_click(4, false);
            }
        });
        switch_chan6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    button_click(5, true);
                else
                    button_click(5, false);
            }
        });
        switch_chan7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    button_click(6, true);
                else
                    button_click(6, false);
            }
        });
        switch_chan8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    button_click(7, true);
                else
                    button_click(7, false);
            }
        });
    }

    /**
     * chan is 0 to 7 as passed by the listeners; status becomes the single value byte.
     */
    private void button_click(final int chan, boolean status) {
        try {
            // Polling is stopped so that no periodic read overlaps this write. It is posted again
            // once the write has ended, unless the screen is closing or the OTA screen has the
            // device.
            handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
        } catch (UndeliverableException ignored) {
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Example: turning switch 3 on gives chan 2 and value_array {0x01}, which
                // JYFWData062.cmd wraps into the frame written to 0x8000.
                byte[] value_array = new byte[1];
                if (status)
                    value_array[0] = 0x01;
                else
                    value_array[0] = 0x00;
                // Only a failed write reports onError; on success the config is re-read so
                // JYFWData062 holds what the device now reports.
                if (CH573OTAManager.getInstance().write_fw_frame(
                        0x8000
                        , JYFWData062.getInstance().cmd(chan, value_array))) {
                    byte[] data_report = CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if (data_report != null) {
                        JYFWData062.getInstance().init(data_report);
                        emitter.onComplete();
                    } else {
                        // A null first read gets exactly one retry.
                        data_report = CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if (data_report != null) {
                            JYFWData062.getInstance().init(data_report);
                            emitter.onComplete();
                        }
                    }
                } else {
                    // The message "Failed!" is what onError shows as a toast.
                    emitter.onError(new Throwable("Failed!"));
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
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both outcomes remove any pending poll before reposting, so at most one
                        // poll is queued, and skip the repost when the screen is finishing or the
                        // OTA screen was opened.
                        showToast(e.getMessage());
                        handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
                        if (!isFinishing() && !to_ota_activity)
                            handler_update_ble_data.postDelayed(update_ble_data_Runnable, 300);
                    }

                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
                        if (!isFinishing() && !to_ota_activity)
                            handler_update_ble_data.postDelayed(update_ble_data_Runnable, 300);
                        // Re-syncs the switches from the freshly read config; a switch whose
                        // device bit differs from the tap is set back, which fires its listener
                        // again.
                        update_switch();
                    }
                });
    }

    private void update_switch() {
        // A value of -1 leaves every switch as it is.
        short temp_io = JYFWData062.getInstance().input_io_valid_level;
        if (temp_io != -1) {
            // Bit k (mask 1<<k) drives switch k+1: for example 0x05 checks switches 1 and 3 as
            // High Level Effective and shows the other six unchecked as Low Level Effective.
            if ((temp_io & 0x01) == 0)
            {
                switch_chan1.setText("Low Level Effective");
                switch_chan1.setChecked(false);
            }
            else
            {
                switch_chan1.setText("High Level Effective");
                switch_chan1.setChecked(true);
            }
            if ((temp_io & 0x02) == 0)
            {
                switch_chan2.setText("Low Level Effective");
                switch_chan2.setChecked(false);
            }
            else
            {
                switch_chan2.setText("High Level Effective");
                switch_chan2.setChecked(true);
            }
            if ((temp_io & 0x04) == 0)
            {
                switch_chan3.setText("Low Level Effective");
                switch_chan3.setChecked(false);
            }
            else
            {
                switch_chan3.setText("High Level Effective");
                switch_chan3.setChecked(true);
            }
            if ((temp_io & 0x08) == 0)
            {
                switch_chan4.setText("Low Level Effective");
                switch_chan4.setChecked(false);
            }
            else
            {
                switch_chan4.setText("High Level Effective");
                switch_chan4.setChecked(true);
            }
            if ((temp_io & 0x10) == 0)
            {
                switch_chan5.setText("Low Level Effective");
                switch_chan5.setChecked(false);
            }
            else
            {
                switch_chan5.setText("High Level Effective");
                switch_chan5.setChecked(true);
            }
            if ((temp_io & 0x20) == 0)
            {
                switch_chan6.setText("Low Level Effective");
                switch_chan6.setChecked(false);
            }
            else
            {
                switch_chan6.setText("High Level Effective");
                switch_chan6.setChecked(true);
            }
            if ((temp_io & 0x40) == 0)
            {
                switch_chan7.setText("Low Level Effective");
                switch_chan7.setChecked(false);
            }
            else
            {
                switch_chan7.setText("High Level Effective");
                switch_chan7.setChecked(true);
            }
            if ((temp_io & 0x80) == 0)
            {
                switch_chan8.setText("Low Level Effective");
                switch_chan8.setChecked(false);
            }
            else
            {
                switch_chan8.setText("High Level Effective");
                switch_chan8.setChecked(true);
            }
        }
    }

    private void update_status() {
        // Same bit layout as update_switch but for the live levels: 0x81 shows High on channels 1
        // and 8 and Low on the other six, and -1 leaves the texts unchanged.
        short temp_io = JYFWData062.getInstance().input_io;
        if (temp_io != -1) {
            if ((temp_io & 0x01) == 0)
                textView_chan1.setText("Low");
            else
                textView_chan1.setText("High");
            if ((temp_io & 0x02) == 0)
                textView_chan2.setText("Low");
            else
                textView_chan2.setText("High");
            if ((temp_io & 0x04) == 0)
                textView_chan3.setText("Low");
            else
                textView_chan3.setText("High");
            if ((temp_io & 0x08) == 0)
                textView_chan4.setText("Low");
            else
                textView_chan4.setText("High");
            if ((temp_io & 0x10) == 0)
                textView_chan5.setText("Low");
            else
                textView_chan5.setText("High");
            if ((temp_io & 0x20) == 0)
                textView_chan6.setText("Low");
            else
                textView_chan6.setText("High");
            if ((temp_io & 0x40) == 0)
                textView_chan7.setText("Low");
            else
                textView_chan7.setText("High");
            if ((temp_io & 0x80) == 0)
                textView_chan8.setText("Low");
            else
                textView_chan8.setText("High");
        }
    }

    /**
     * Reads the address again from the intent; with no address it logs and returns, so no
     * connection, polling or data appears.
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
     * Acts because ble_keep_alive returns false; it takes the MAC from the intent rather than the
     * field, passes true, and prints and ignores any exception. Used when the first image or
     * config read fails.
     */
    private void disconnect() {
        if (!ble_keep_alive()) {
            try {
                CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address")
                        , true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a connection with a timeout argument of 25000 and reports each stage through
     * ConnectStatus; every callback moves to the UI thread because each one touches dialogs, the
     * menu or the activity lifecycle.
     */
    private void connect() {
        try {
            try {
                // Stops any running poll before reconnecting; polling restarts only from
                // getTargetImageInfo after a successful read.
                handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
            } catch (UndeliverableException ignored) {
            }
            CH573OTAManager.getInstance().connect(address, 25000, new ConnectStatus() {
                @Override
                public void OnError(Throwable throwable) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Error, timeout, invalid device and disconnect all end in finish, so
                            // this screen does not stay open after any of them.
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
                            DialogUtil.getInstance().showLoadingDialog(MainActivity062.this
                                    , getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String macAddress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The image read started here is what fills the views, starts polling
                            // and refreshes the menu on success.
                            getTargetImageInfo();
                            DialogUtil.getInstance().hideLoadingDialog();
                            invalidateOptionsMenu();
                        }
                    });
                }

                @Override
                public void onInvalidDevice(String macAddress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            try {
                                // For an invalid device, the link is dropped with false before
                                // closing.
                                CH573OTAManager.getInstance().disconnect(address, false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                }

                @Override
                public void OnConnectTimeout(String macAddress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            finish();
                        }
                    });
                }

                @Override
                public void OnDisconnect(String macAddress, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any disconnect, including one from the menu or the back path,
                            // refreshes the menu and closes the screen.
                            invalidateOptionsMenu();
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
     * Looks up firmware and register data for the connected image. If the lookup leaves a
     * non-empty status, it is written as hex bytes and the image info is re-read and reported.
     * An error still refreshes the menu.
     */
    private void update_register() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Both JYWebData lookups run on this background thread and use currentImageInfo,
                // which is non-null because only getTargetImageInfo's success path calls this
                // method.
                JYWebData.getInstance().get_firmware_work_info(
                        currentImageInfo.getVersionHW()
                        , currentImageInfo.getVersion());
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac
                        , currentImageInfo.getStatus());
                if (JYWebData.getInstance().status != null
                        && !JYWebData.getInstance().status.equals("")) {
                    // A non-empty status goes to the 0x6000 frame; if that write fails, the image
                    // info is not re-read and get_register_end is skipped.
                    if (CH573OTAManager.getInstance().write_fw_frame(
                            0x6000
                            , JYWebData.hexToBytes(JYWebData.getInstance().status))) {
                        currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        if (currentImageInfo == null) {
                            emitter.onError(new Throwable("loading fail"));
                            return;
                        } else {
                            JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac
                                    , currentImageInfo.getStatus());
                        }
                    }
                    // status is cleared whether or not the write worked, so a later call does not
                    // resend it.
                    JYWebData.getInstance().status = null;
                }
                // Reached after a skipped or completed write; only a null re-read after a
                // successful write reports onError.
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both outcomes refresh the menu, so onCreateOptionsMenu re-reads
                        // firmware_id and current_version.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onComplete() {
                        invalidateOptionsMenu();
                    }
                });
    }

    /**
     * Reads the image info first and then the 0x8000 config. A null result from either step is
     * reported as onError, which shows the error and drops the link.
     */
    private void getTargetImageInfo() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Runs on a new thread; the HW and SW versions are copied into JYWebData before
                // the config read, so they are set even if that read fails.
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                if (currentImageInfo == null) {
                    emitter.onError(new Throwable("get fail"));
                } else {
                    JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                    JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());
                    byte[] data_report = CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if (data_report != null) {
                        JYFWData062.getInstance().init(data_report);
                        emitter.onComplete();
                    } else
                        emitter.onError(new Throwable("read failed"));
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
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtil.d(e.getMessage());
                        showToast(e.getMessage());
                        disconnect();
                    }

                    @Override
                    public void onComplete() {
                        // Texts and switches are filled from the first read before the listeners
                        // are attached, so these initial setChecked calls send nothing to the
                        // device.
                        update_status();
                        update_switch();
                        switch_ChangeListener_callback();
                        // current_version becomes "App:" plus the package version name, then the
                        // HW and SW versions, each on its own line after a leading space.
                        current_version = "App:" + getVersionName(getApplicationContext()) + "\r\n "
                                + JYWebData.getInstance().getHWVersion() + "\r\n "
                                + JYWebData.getInstance().getSWVersion();
                        update_register();
                        // This starts the 300 ms polling loop; a switch write pauses it until the
                        // write ends. After that, the runnable keeps reposting itself.
                        handler_update_ble_data.postDelayed(update_ble_data_Runnable, 300);
                    }
                });
    }

    /**
     * Returns the installed package's versionName, or an empty string if the package lookup fails.
     */
    public String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void showToast(final String msg) {
        // Posted to the UI thread so it can be called from any thread; the callers here already
        // run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity062.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // The BLE connection is not kept alive when leaving this screen.
    private boolean ble_keep_alive() {
        // Fixed false, which hides the connect and disconnect menu items and makes disconnect()
        // always act.
        return false;
    }
}
