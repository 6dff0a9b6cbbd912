/*
 * Drives a settings and live-readings screen for one BLE device whose address arrives as the
 * "address" intent extra. onCreate binds the views, then connect() opens the link through
 * CH573OTAManager. On success, getTargetImageInfo reads the version info and five get_fw_config
 * results into the shared JYFWData088dot3 singleton, fills the views, calls update_register and
 * starts a 300 ms poll that refreshes the live readings. Each save button disables itself and runs
 * a background Observable: the singleton is serialized with to_bytes, written with write_fw_frame
 * and read back, and the button is re-enabled on the main thread. all_buttions_is_enable serves as
 * the busy lock: new saves refuse to start, and poll ticks skip parsing, while any listed button
 * is disabled. Pressing back stops the poll and disconnects, and every connect callback other than
 * success finishes the activity.
 */
package cn.zenmerel.s088dot3;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.Spinner;
import android.widget.TableRow;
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

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity088dot3 extends AppCompatActivity {

    /**
     * Device address taken from the "address" intent extra; every CH573OTAManager call is keyed by
     * it, and when it is null init skips connecting altogether.
     */
    private String address;
    /**
     * Image info from getCurrentImageInfo. It is set on a background thread in getTargetImageInfo
     * and replaced in update_register after a status write is accepted.
     */
    private CurrentImageInfo currentImageInfo;
    /**
     * Set just before the OTA screen opens so that onResume, on return, finishes this activity
     * instead of showing readings from before the update.
     */
    private boolean to_ota_activity = false;
    /**
     * Multi-line app, hardware and software version label, built when the first full read
     * completes. It is null until then and is shown as the disabled version item of the options
     * menu.
     */
    private String current_version;
    /**
     * Live readings. getTargetImageInfo fills them once, and every poll tick whose read succeeds
     * refreshes them after that.
     */
    private TextView m_text_temperature;
    private TextView m_text_tilt_angle;
    private TextView m_text_battery;
    private TextView m_text_FLS_Hex_Data;
    private TextView m_text_liguid_height;
    private TextView m_text_volume;
    private TextView m_text_tank_height;
    /**
     * Radar result. It is updated only while the layout leaves it visible: YES or NO while the
     * radar is on, and empty text while it is off.
     */
    private TextView m_text_human_detected;
    /**
     * Volume column of the ten-row calibration table. Each cell shows a stored value divided by 10
     * and is parsed back multiplied by 10 on save.
     */
    private TextView m_text_volume0;
    private TextView m_text_volume1;
    private TextView m_text_volume2;
    private TextView m_text_volume3;
    private TextView m_text_volume4;
    private TextView m_text_volume5;
    private TextView m_text_volume6;
    private TextView m_text_volume7;
    private TextView m_text_volume8;
    private TextView m_text_volume9;
    /**
     * Height column, paired row by row with the volume column: index n matches m_text_volumeN in
     * the views, in k_height/k_volume, and in the clipboard token order.
     */
    private TextView m_text_height0;
    private TextView m_text_height1;
    private TextView m_text_height2;
    private TextView m_text_height3;
    private TextView m_text_height4;
    private TextView m_text_height5;
    private TextView m_text_height6;
    private TextView m_text_height7;
    private TextView m_text_height8;
    private TextView m_text_height9;
    /**
     * Rows and controls that are hidden when the hardware patch is 6. Both initWidget and
     * getTargetImageInfo hide them, and no path in this class shows them again.
     */
    private TableRow table_row_fls;
    private TableRow table_row_liquid_height;
    private TableRow table_row_volume;
    private TableRow table_row_empty_full_tilt;
    private View view_separator_tank_filter;
    private TableRow table_row_tank_filter;
    private TableRow table_row_parameter;
    private TableRow table_row_k_table;
    /**
     * Hidden at start and made visible when the hardware patch is at least 2.
     */
    private TableRow tablerow_serial_baud_rate;
    private TableRow tablerow_net_address;

    private CheckBox m_checkbox_tilt_angle_cali;
    /**
     * Each action button is also its own busy flag: it is disabled while its background write runs
     * and re-enabled in onError or onComplete.
     */
    private Button button_tilt_to_zero;
    private Button button_empty;
    private Button button_full;
    private Button button_save_tank_height;
    private Button button_save_filter;
    private Button button_save_parameter;
    private Button button_save_adertising_interval;
    private Button button_save_radar_switch;
    private Button button_save_tx_power;
    private Button button_save_proto_id;
    private Button button_paste;
    /**
     * Spinners whose positions map onto device values; the list fields below define each mapping.
     */
    private Spinner spinner_filter;
    private Spinner spinner_advertising_interval;
    private Spinner spinner_tx_power;
    private Spinner spinner_proto_id;
    /**
     * Filter values 0–9, so position and value coincide; the read paths call setSelection(filter),
     * using the value directly as a position.
     */
    private ArrayList<Integer> spinner_filter_list;
    /**
     * Tx power values 0–6, which also equal their positions, so the save path sends the selected
     * position as the value.
     */
    private ArrayList<Integer> spinner_tx_power_list;
    /**
     * Advertising intervals in milliseconds. The device value is kept in 100 ms units, so 1500 is
     * sent as 15 and, when read back, matched as 15*100.
     */
    private ArrayList<Integer> spinner_advertising_interval_list;
    /**
     * Protocol labels. Only the position is sent or read back, so the order of this list is the
     * mapping.
     */
    private ArrayList<String> spinner_proto_id_list;

    /**
     * Bound to the main looper in onCreate. The poll runnable posts itself back through it until
     * removeCallbacks runs.
     */
    private Handler handler_update_ble_data;
    /**
     * One poll tick. It runs on the main thread, starts one background read of
     * get_fw_config(0x8000), and reschedules itself right away without waiting for that read.
     */
    private Runnable update_ble_data_Runnable = new Runnable() {
        @Override
        public void run() {
            // Each tick builds a new Observable, and Schedulers.newThread gives each one its own
            // thread, so a read that takes longer than 300 ms overlaps the next tick's read.
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    // When not connected, when the read returns null, or while a save runs (so the
                    // value it is sending is not overwritten), the Observable never completes. That
                    // tick then leaves the displayed values as they were.
                    if(CH573OTAManager.getInstance().isConnected(address)){
                        // When this returns data, init folds it into the shared singleton, and
                        // onComplete then reads the fields on the main thread.
                        byte[] data=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(data!=null && all_buttions_is_enable()){
                            JYFWData088dot3.getInstance().init(data);
                            emitter.onComplete();
                        }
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
                            // Reached only when the read or parse throws, because the create block
                            // itself never calls onError; it hides any loading dialog still
                            // showing.
                            DialogUtil.getInstance().hideLoadingDialog();
                        }

                        @Override
                        public void onComplete() {
                            // Runs on the main thread. Temperature, tilt and battery appear as raw
                            // values plus a unit sign; liquid height and volume go through
                            // short_to_string_with_unit, so 123 shows as 12.3.
                            m_text_temperature.setText(String.valueOf(JYFWData088dot3.getInstance().temp)+"℃");
                            m_text_tilt_angle.setText(String.valueOf(JYFWData088dot3.getInstance().tilt)+"°");
                            m_text_battery.setText(String.valueOf(JYFWData088dot3.getInstance().battery)+"%");
                            m_text_FLS_Hex_Data.setText(JYFWData088dot3.getInstance().string_FLS_hex_data);
                            m_text_liguid_height.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().liquid_height));
                            m_text_volume.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().volume));
                            // A hidden radar view is left untouched. A visible one shows YES or NO
                            // only while radar_is_turn_on is non-zero, and is blank otherwise.
                            if(m_text_human_detected.getVisibility()==View.VISIBLE){
                                if(JYFWData088dot3.getInstance().radar_is_turn_on!=0){
                                    if(JYFWData088dot3.getInstance().radar_human_is_exist!=0){
                                        m_text_human_detected.setText("YES");
                                    }
                                    else{
                                        m_text_human_detected.setText("NO");
                                    }
                                }
                                else{
                                    m_text_human_detected.setText("");//没开 雷达什么也不显示
                                }
                            }
                            LogUtil.d("m_text_tilt_angle:"+String.valueOf(JYFWData088dot3.getInstance().tilt)+"°");
                        }
                    });
            // Rescheduling happens whether or not this tick's read succeeded, so ticks continue
            // while disconnected or busy until the callbacks are removed.
            handler_update_ble_data.postDelayed(this,300);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the layout so the poll runnable has a handler; ticks therefore run on the
        // main thread and only their reads move off it.
        handler_update_ble_data=new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_088dot);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent() != null) {
            address=getIntent().getStringExtra("address");
            // The title is the advertising name from JYWebData, a dot and the integer hardware
            // patch; for example, name X with patch 2 gives "X.2". With no address the title is
            // empty.
            String name = address == null ? "" : JYWebData.getInstance().get_advert_name(address) + "." + (int) JYWebData.getInstance().getHwPatch();
            toolbar.setTitle(name);
        }
        if (getIntent() != null) {
            // The subtitle shows the raw address, or empty text when none was passed.
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle(address == null ? "" : address);
        }
        // The toolbar must be installed as the action bar before the home button can be enabled on
        // it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // initWidget must run first, because init calls connect, and its callbacks and
        // getTargetImageInfo write into the views bound there.
        initWidget();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // ble_keep_alive returns false, so both the connect and disconnect items are hidden; the
        // link then ends through back, destroy or a connect callback.
        if(ble_keep_alive()){
            menu.findItem(R.id.connect).setVisible(!CH573OTAManager.getInstance().isConnected(address));
            menu.findItem(R.id.disconnect).setVisible(CH573OTAManager.getInstance().isConnected(address));
        }
        else{
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.disconnect).setVisible(false);
        }
        // The update item appears only when JYWebData holds a non-empty firmware_id.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));
        // current_version is filled once getTargetImageInfo completes. update_register then calls
        // invalidateOptionsMenu, which runs this method again so the label is picked up.
        menu.findItem(R.id.version).setTitle(current_version);
        // Disabled so the version line reads as a label and selecting it does nothing.
        menu.findItem(R.id.version).setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home/up goes through onBackPressed, so the poll stops and the link closes the same way
        // as with the back key.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.connect) {
            connect();
        } else if (id == R.id.disconnect) {
            try {
                // cancel comes before disconnect, the same order onBackPressed uses.
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address,false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        }
        else if (id == R.id.ota_update) {
            // Shows the local and server versions. On Yes the poll stops before the OTA screen
            // starts, so no tick reads from the device during the update, and to_ota_activity
            // makes onResume close this screen on return.
            DialogUtil.getInstance().showSimpleDialog(this, "current version:"+JYWebData.getInstance().getSWVersion()+"\r\nlatest  version:"+JYWebData.getInstance().getSWVersionServer()+"\r\nWhether to upgrade to the latest version?", "Yes", "No", new DialogUtil.IResult() {
                @Override
                public void onContinue() {
                    to_ota_activity=true;
                    handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
                    Intent intent2=new Intent(MainActivity088dot3.this, MainActivityOta.class);
                    intent2.putExtra("address",address);
                    startActivity(intent2);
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
        // onResume also runs on first start, when the flag is false; only a return from the OTA
        // screen reaches finish here, and the flag is cleared first.
        if(to_ota_activity){
            to_ota_activity=false;
            finish();
        }
        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // Stops the poll first so no tick starts a read against a link that is being torn down.
        handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
        if (CH573OTAManager.getInstance().isConnected(address)) {
            CH573OTAManager.getInstance().cancel();
            try {
                CH573OTAManager.getInstance().disconnect(address,false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that skip onBackPressed, such as finish() called from a connect callback;
        // disconnect is attempted only while still connected.
        if (CH573OTAManager.getInstance().isConnected(address)) {
            try {
                CH573OTAManager.getInstance().disconnect(address,true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try{
            // Removing the callbacks here keeps the main-looper handler from running poll ticks
            // after the activity is gone.
            handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
        }
        catch (UndeliverableException ex){

        }
        super.onDestroy();
    }

    private void initWidget(){
        // The baud-rate and net-address rows start hidden; the hardware-patch check at the end of
        // this method, and again in getTargetImageInfo, can show them.
        tablerow_serial_baud_rate=findViewById(R.id.m_tablerow_serial_baud_rate);
        tablerow_net_address=findViewById(R.id.m_tablerow_net_address);
        tablerow_serial_baud_rate.setVisibility(View.GONE);
        tablerow_net_address.setVisibility(View.GONE);
        button_tilt_to_zero=findViewById(R.id.button_tilt_to_zero);
        button_empty=findViewById(R.id.button_empty);
        button_full=findViewById(R.id.button_full);
        button_save_tank_height=findViewById(R.id.button_save_tank_height);
        button_save_filter=findViewById(R.id.button_save_filter);
        button_save_parameter=findViewById(R.id.button_setparameter);
        button_save_adertising_interval=findViewById(R.id.button_save_adertising_interval);
        button_save_radar_switch=findViewById(R.id.button_save_radar_switch);
        button_save_tx_power=findViewById(R.id.button_save_tx_power);
        button_paste=findViewById(R.id.button_paste);
        button_save_proto_id=findViewById(R.id.button_save_proto_id);

        m_text_temperature=findViewById(R.id.textView_temperature);
        m_text_tilt_angle=findViewById(R.id.textView_tilt_angle);
        m_text_battery=findViewById(R.id.textView_battery);
        m_text_FLS_Hex_Data=findViewById(R.id.textView_FLS_Hex_Data);
        m_text_liguid_height=findViewById(R.id.textView_liquid_height);
        m_text_volume=findViewById(R.id.textView_volume);
        table_row_fls=findViewById(R.id.table_row_fls);
        table_row_liquid_height=findViewById(R.id.table_row_liquid_height);
        table_row_volume=findViewById(R.id.table_row_volume);
        table_row_empty_full_tilt=findViewById(R.id.table_row_empty_full_tilt);
        view_separator_tank_filter=findViewById(R.id.view_separator_tank_filter);
        table_row_tank_filter=findViewById(R.id.table_row_tank_filter);
        table_row_parameter=findViewById(R.id.table_row_parameter);
        table_row_k_table=findViewById(R.id.table_row_k_table);

        m_text_tank_height=findViewById(R.id.textView_tank_height);
        m_text_human_detected=findViewById(R.id.textView_radar);

        m_text_volume0=findViewById(R.id.textView_k_volume0);
        m_text_volume1=findViewById(R.id.textView_k_volume1);
        m_text_volume2=findViewById(R.id.textView_k_volume2);
        m_text_volume3=findViewById(R.id.textView_k_volume3);
        m_text_volume4=findViewById(R.id.textView_k_volume4);
        m_text_volume5=findViewById(R.id.textView_k_volume5);
        m_text_volume6=findViewById(R.id.textView_k_volume6);
        m_text_volume7=findViewById(R.id.textView_k_volume7);
        m_text_volume8=findViewById(R.id.textView_k_volume8);
        m_text_volume9=findViewById(R.id.textView_k_volume9);
        m_text_height0=findViewById(R.id.textView_k_height0);
        m_text_height1=findViewById(R.id.textView_k_height1);
        m_text_height2=findViewById(R.id.textView_k_height2);
        m_text_height3=findViewById(R.id.textView_k_height3);
        m_text_height4=findViewById(R.id.textView_k_height4);
        m_text_height5=findViewById(R.id.textView_k_height5);
        m_text_height6=findViewById(R.id.textView_k_height6);
        m_text_height7=findViewById(R.id.textView_k_height7);
        m_text_height8=findViewById(R.id.textView_k_height8);
        m_text_height9=findViewById(R.id.textView_k_height9);

        spinner_filter=findViewById(R.id.spinner_filter);
        spinner_filter_list=new ArrayList<>(Arrays.asList(0, 1,2,3,4,5,6,7,8,9));
        // Every spinner uses the same item and drop-down layouts. Each adapter is backed by its
        // list, so the list contents are what getSelectedItem and getItemAtPosition return.
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_filter_list);
        adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_filter.setAdapter(adapter);

        spinner_advertising_interval=findViewById(R.id.spinner_adertising_interval);
        spinner_advertising_interval_list=new ArrayList<>(Arrays.asList(300, 500,1000,1500,2000,2500));
        ArrayAdapter<Integer> adapter2 = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_advertising_interval_list);
        adapter2.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_advertising_interval.setAdapter(adapter2);

        spinner_tx_power=findViewById(R.id.spinner_tx_power);
        spinner_tx_power_list=new ArrayList<>(Arrays.asList(0, 1,2,3,4,5,6));
        ArrayAdapter<Integer> adapter3 = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_tx_power_list);
        adapter3.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_tx_power.setAdapter(adapter3);

        spinner_proto_id=findViewById(R.id.spinner_proto_id);
        spinner_proto_id_list=new ArrayList<>(Arrays.asList("proto_0", "proto_1", "proto_2", "proto_3", "proto_4"));
        ArrayAdapter<String> adapter4 = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_proto_id_list);
        adapter4.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_proto_id.setAdapter(adapter4);
        // Tilt reset, empty and full ask for confirmation first. The busy check runs only after
        // Yes, so a save started while the dialog was open blocks this one.
        button_tilt_to_zero.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity088dot3.this, "Reset Tilt to be 0 Degree?", "Yes", "No", new DialogUtil.IResult() {
                    @Override
                    public void onContinue() {
                        if(all_buttions_is_enable()){
                            button_tilt_to_zero.setEnabled(false);
                            buttion_tilt_to_zero();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        button_empty.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity088dot3.this, "Set Tank Empty?", "Yes", "No", new DialogUtil.IResult() {
                    @Override
                    public void onContinue() {
                        if(all_buttions_is_enable()){
                            button_empty.setEnabled(false);
                            button_empty();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });
        button_full.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity088dot3.this, "Set Tank Full?", "Yes", "No", new DialogUtil.IResult() {
                    @Override
                    public void onContinue() {
                        if(all_buttions_is_enable()){
                            button_full.setEnabled(false);
                            button_full();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

            }
        });
        button_save_tank_height.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tank height saves without confirmation; the value is taken from
                // m_text_tank_height when the background work starts.
                if(all_buttions_is_enable()){
                    button_save_tank_height.setEnabled(false);
                    button_tank_height();
                }

            }
        });
        button_save_filter.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if(all_buttions_is_enable()){
                    button_save_filter.setEnabled(false);
                    button_filter();
                }

            }
        });
        button_save_parameter.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if(all_buttions_is_enable()){
                    button_save_parameter.setEnabled(false);
                    button_parameter();
                }

            }
        });
        // Paste waits for running saves like the others. Since button_paste is not part of
        // all_buttions_is_enable, it never blocks them, and it re-enables itself when its handler
        // returns.
        button_paste.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity088dot3.this, "Paste Tank Configuration?", "Yes", "No", new DialogUtil.IResult() {
                    @Override
                    public void onContinue() {
                        if (all_buttions_is_enable()) {
                            button_paste.setEnabled(false);
                            button_paste_handler();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });


            }
        });
        // Listeners for these four buttons are attached only if the layout has them visible at
        // this point; a button that starts hidden and is shown later gets no click listener.
        if(button_save_radar_switch.getVisibility()==View.VISIBLE){
            button_save_radar_switch.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    if(all_buttions_is_enable()){
                        button_save_radar_switch.setEnabled(false);
                        button_save_radar_switch_handle();
                    }
                }
            });
        }
        if(button_save_adertising_interval.getVisibility()==View.VISIBLE){
            button_save_adertising_interval.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    if(all_buttions_is_enable()){
                        button_save_adertising_interval.setEnabled(false);
                        button_advertising_interval();
                    }
                }
            });
        }

        if(button_save_tx_power.getVisibility()==View.VISIBLE){
            button_save_tx_power.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(all_buttions_is_enable()){
                        button_save_tx_power.setEnabled(false);
                        button_save_tx_power_handle();
                    }

                }
            });
        }

        // This check runs before the proto-id controls are hidden just below, so whether the
        // listener exists depends on the layout's visibility, not on sw_minor.
        if(button_save_proto_id.getVisibility()==View.VISIBLE){
            button_save_proto_id.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if(all_buttions_is_enable()){
                        button_save_proto_id.setEnabled(false);
                        button_save_proto_id_handle();
                    }

                }
            });
        }
        // The proto-id controls stay hidden until getTargetImageInfo finds a software minor
        // version of at least 3.
        spinner_proto_id.setVisibility(View.GONE);
        button_save_proto_id.setVisibility(View.GONE);
        // Uses the hardware patch JYWebData holds when the screen opens. getTargetImageInfo
        // repeats these checks with the value read from the device, and neither check shows these
        // rows again once hidden.
        if(JYWebData.getInstance().getHwPatch()==6){
            table_row_fls.setVisibility(View.GONE);
            table_row_liquid_height.setVisibility(View.GONE);
            table_row_volume.setVisibility(View.GONE);
            button_empty.setVisibility(View.GONE);
            button_full.setVisibility(View.GONE);
            view_separator_tank_filter.setVisibility(View.GONE);
            table_row_tank_filter.setVisibility(View.GONE);
            table_row_parameter.setVisibility(View.GONE);
            table_row_k_table.setVisibility(View.GONE);
        }
        // Patch 6 also passes this test, so its baud-rate and net-address rows show while the tank
        // rows are hidden.
        if(JYWebData.getInstance().getHwPatch()>=2){
            tablerow_serial_baud_rate.setVisibility(View.VISIBLE);
            tablerow_net_address.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True when none of the ten listed buttons is disabled. Each save disables its own button
     * until its Observable ends, so this is the busy test for new saves and for poll ticks.
     * Visibility plays no part, so a hidden but enabled button counts as idle.
     */
    private boolean all_buttions_is_enable(){
        return button_save_tx_power.isEnabled() && button_save_adertising_interval.isEnabled() && button_save_radar_switch.isEnabled() && button_tilt_to_zero.isEnabled() &&
                button_empty.isEnabled() && button_full.isEnabled() && button_save_tank_height.isEnabled() &&
                button_save_filter.isEnabled() && button_save_parameter.isEnabled() && button_save_proto_id.isEnabled();

    }
    /**
     * Sends the empty-tank command up to 3 times. After an accepted write, get_fw_config(0x8080)
     * is tried up to 10 times until it returns data. Success means init left last_cmd equal to
     * last_cmd_OK; otherwise the command is written again.
     */
    private void button_empty() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                boolean set_ok=false;
                for(int i=0;i<3;i++){
                    byte[] data= JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_empty);
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        // Clearing last_cmd first stops an OK left by an earlier command from
                        // counting as this one's answer. If all 10 reads return null it stays 0
                        // and the next attempt starts.
                        JYFWData088dot3.getInstance().last_cmd=0;
                        for(int j=0;j<10;j++){
                            byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8080);
                            if(check_data!=null){
                                JYFWData088dot3.getInstance().init(check_data);
                                break;
                            }
                        }
                        if(JYFWData088dot3.getInstance().last_cmd==JYFWData088dot3.last_cmd_OK){
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                    }
                }
                // set_ok is still false after 3 attempts in which the write failed or the status
                // was not OK.
                if(!set_ok){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        // The observer already runs on the main thread through observeOn; this
                        // re-enables the button and reports the failure.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_empty.setEnabled(true);
                                showToast("fail");
                            }
                        });

                    }

                    @Override
                    public void onComplete() {
                        // Rechecks the status the background loop left. Polling cannot overwrite
                        // it in the meantime, because this button stays disabled until the line
                        // below.
                        if(JYFWData088dot3.getInstance().last_cmd==JYFWData088dot3.last_cmd_OK){
                            showToast("Set Ok");
                        }
                        else{
                            showToast("fail");
                        }
                        button_empty.setEnabled(true);
                    }
                });

    }
    /**
     * Same pattern as button_empty, with up to 5 write attempts and status reads from
     * get_fw_config(0x8090).
     */
    private void button_full() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                boolean set_ok=false;
                for(int i=0;i<5;i++){
                    byte[] data= JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_full);
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        // Reset so that only a status produced after this write can mark success.
                        JYFWData088dot3.getInstance().last_cmd=0;
                        for(int j=0;j<10;j++){
                            byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8090);
                            if(check_data!=null){
                                JYFWData088dot3.getInstance().init(check_data);
                                break;
                            }
                        }
                        if(JYFWData088dot3.getInstance().last_cmd==JYFWData088dot3.last_cmd_OK){
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                    }
                }
                if(!set_ok){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_full.setEnabled(true);
                                showToast("fail");
                            }
                        });

                    }

                    @Override
                    public void onComplete() {
                        if(JYFWData088dot3.getInstance().last_cmd==JYFWData088dot3.last_cmd_OK){
                            showToast("Set Ok");
                        }
                        else{
                            showToast("fail");
                        }
                        button_full.setEnabled(true);
                    }
                });

    }
    /**
     * Parses decimal text and scales it by 10 into a short, truncating toward zero: "12.3" gives
     * 123. Non-numeric or empty text throws NumberFormatException, which reaches onError when
     * thrown inside an Observable's subscribe. Values past the short range wrap: "4000" gives
     * 40000, which becomes -25536.
     */
    private short string_to_short_with_unit(String text){
        return (short)(Double.parseDouble(text)*10);
    }
    /**
     * Inverse scaling for display: 123 gives "12.3", 120 gives "12.0", -5 gives "-0.5".
     */
    private String short_to_string_with_unit(short value){
        double tmp=value;
        return String.valueOf(tmp/10);
    }
    /**
     * The tilt-zero command is written up to 3 times and succeeds on the first accepted write;
     * unlike empty and full, no status is read back.
     */
    private void buttion_tilt_to_zero() {
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                boolean set_ok=false;
                for(int i=0;i<3;i++){
                    byte[] data= JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_Tilt_to_zero);
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        set_ok=true;
                        emitter.onComplete();
                        break;
                    }
                }
                if(!set_ok){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_tilt_to_zero.setEnabled(true);
                                showToast("fail");
                            }
                        });

                    }

                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        button_tilt_to_zero.setEnabled(true);
                    }
                });
    }
    /**
     * Saves the tank height with up to 5 writes. Each accepted write is followed by up to two
     * reads of get_fw_config(0x8000), and the first read that returns data completes the stream;
     * if both reads fail, the write is repeated.
     */
    private void button_tank_height(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Parsing happens on the background thread, so bad text throws here, before any
                // write, and goes to onError.
                JYFWData088dot3.getInstance().tank_height=string_to_short_with_unit(m_text_tank_height.getText().toString());
                boolean set_ok=false;
                for(int i=0;i<5;i++){
                    byte[] data= JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_tank_height_save);
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data!=null){
                            JYFWData088dot3.getInstance().init(check_data);
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                        byte[] check_data2=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data2!=null){
                            JYFWData088dot3.getInstance().init(check_data2);
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                    }
                }
                if(!set_ok){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        // Shows the error text, such as the parse message or "Failed!", and then
                        // "fail".
                        showToast(e.getMessage());
                        button_save_tank_height.setEnabled(true);
                        showToast("fail");
                    }

                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        button_save_tank_height.setEnabled(true);
                        // Shows the tank height as decoded from the read-back, so typed text like
                        // "2.55" returns as "2.5".
                        m_text_tank_height.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().tank_height));

                    }
                });
    }
    /**
     * Toggles the radar. The button caption names the action, so "turn on" in any case sets
     * radar_is_turn_on to 1 and any other caption sets 0. Write and read-back follow the
     * tank-height pattern with up to 5 attempts.
     */
    private void button_save_radar_switch_handle(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if("turn on".equalsIgnoreCase(button_save_radar_switch.getText().toString())){
                    JYFWData088dot3.getInstance().radar_is_turn_on=1;//如果是关 那么开
                }
                else{
                    JYFWData088dot3.getInstance().radar_is_turn_on=0;
                }
                boolean set_ok=false;
                for(int i=0;i<5;i++){
                    byte[] data= JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_radar_switch);
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data!=null){
                            JYFWData088dot3.getInstance().init(check_data);
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                        byte[] check_data2=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data2!=null){
                            JYFWData088dot3.getInstance().init(check_data2);
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                    }
                }
                if(!set_ok){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        // Only the error text is shown; the caption keeps its old value because
                        // the new state was not confirmed.
                        showToast(e.getMessage());
                        button_save_radar_switch.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        button_save_radar_switch.setEnabled(true);
                        // The caption comes from the read-back state, so after turning on it reads
                        // "turn off" and the next press sends 0.
                        if(JYFWData088dot3.getInstance().radar_is_turn_on!=0){
                            button_save_radar_switch.setText("turn off");
                        }
                        else{
                            button_save_radar_switch.setText("turn on");
                        }
                    }
                });
    }
    /**
     * Sends the tx power as the selected spinner position, which equals the value because the list
     * is 0–6. A failed write increments i and retries, up to 3 times; the first accepted write
     * moves on to the read-back and leaves the loop.
     */
    private void button_save_tx_power_handle(){//设置广播发射功率
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                JYFWData088dot3.getInstance().tx_power=(byte) spinner_tx_power.getSelectedItemPosition();
                int i=0;
                while(i<3){
                    byte[] data= JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_tx_power);
                    if(!CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        i++;
                        continue;
                    }
                    // Two read-back tries follow a successful write. onComplete runs only if one
                    // of them returns data, and onError if neither does.
                    byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if(check_data!=null){
                        JYFWData088dot3.getInstance().init(check_data);
                        emitter.onComplete();
                    }
                    else{
                        byte[] check_data2=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data2!=null){
                            JYFWData088dot3.getInstance().init(check_data2);
                            emitter.onComplete();
                        }
                        else{
                            emitter.onError(new Throwable("Failed!"));
                        }
                    }
                    break;
                }
                // Reaching 3 means no write went through. A successful write leaves i below 3, and
                // its read-backs above have already ended the stream.
                if(i==3){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        showToast(e.getMessage());
                        button_save_tx_power.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        button_save_tx_power.setEnabled(true);
                        // Toasts "Set Ok" if the read-back power is one of the listed values, or
                        // "fail" if not, then selects the match.
                        spinner_int_selection_update(spinner_tx_power,JYFWData088dot3.getInstance().tx_power);
                    }
                });
    }
    /**
     * Same write and read-back structure as button_save_tx_power_handle, sending the selected
     * proto-id position; with five labels the position runs from 0 to 4.
     */
    private void button_save_proto_id_handle(){//设置接口
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                JYFWData088dot3.getInstance().proto_id=(byte) spinner_proto_id.getSelectedItemPosition();
                int i=0;
                while(i<3){
                    byte[] data= JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_proto_id);
                    if(!CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        i++;
                        continue;
                    }
                    byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8000);
                    if(check_data!=null){
                        JYFWData088dot3.getInstance().init(check_data);
                        emitter.onComplete();
                    }
                    else{
                        byte[] check_data2=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data2!=null){
                            JYFWData088dot3.getInstance().init(check_data2);
                            emitter.onComplete();
                        }
                        else{
                            emitter.onError(new Throwable("Failed!"));
                        }
                    }
                    break;
                }
                if(i==3){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        showToast(e.getMessage());
                        button_save_proto_id.setEnabled(true);
                    }

                    @Override
                    public void onComplete() {
                        button_save_proto_id.setEnabled(true);
                        // Selects by position, using the read-back proto_id directly as an index
                        // into the five labels.
                        spinner_proto_id.setSelection(JYFWData088dot3.getInstance().proto_id);
                        showToast("Set Ok");
                    }
                });
    }
    /**
     * Reports and shows a read-back value. The first loop toasts "Set Ok" when an item's text
     * equals the value and "fail" when none does; the second selects that item. Example:
     * ADV_period_100ms 15 gives 1500, found at index 3; 7 gives 700, which is not listed, so
     * "fail" shows and the selection stays.
     */
    private void spinner_int_selection_update(Spinner spinner, int value){
        //以下提示结果并更新界面
        int i;
        for(i = 0; i < spinner.getCount(); i++){
            if(spinner.getItemAtPosition(i).toString().equals(String.valueOf(value))){
                showToast("Set Ok");
                break;
            }
        }
        // i equals the count only when the loop ran to the end without a match.
        if(i==spinner.getCount()){
            showToast("fail");
        }
        for(i = 0; i < spinner.getCount(); i++){
            if(spinner.getItemAtPosition(i).toString().equals(String.valueOf(value))){
                spinner.setSelection(i);
                break;
            }
        }
    }
    /**
     * Saves the filter level with up to 5 writes, confirming each one through last_cmd read from
     * get_fw_config(0x8020), as button_empty does.
     */
    private void button_filter(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // getSelectedItem returns the Integer from spinner_filter_list; it is unboxed
                // before being narrowed to byte.
                JYFWData088dot3.getInstance().filter=(byte)(int)(spinner_filter.getSelectedItem());
                boolean set_ok=false;
                for(int i=0;i<5;i++){
                    byte[] data=JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_filter_save);
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        JYFWData088dot3.getInstance().last_cmd=0;
                        for(int j=0;j<10;j++){
                            byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8020);
                            if(check_data!=null){
                                JYFWData088dot3.getInstance().init(check_data);
                                break;
                            }
                        }
                        if(JYFWData088dot3.getInstance().last_cmd==JYFWData088dot3.last_cmd_OK){
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                    }
                }
                if(!set_ok){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_save_filter.setEnabled(true);
                                showToast("fail");
                            }
                        });

                    }

                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        button_save_filter.setEnabled(true);
                        // Selects using the read-back value as the position, which matches because
                        // the list holds 0–9 in order.
                        spinner_filter.setSelection(JYFWData088dot3.getInstance().filter);
                    }
                });
    }
    /**
     * Saves the advertising interval with up to 3 writes; success needs a read-back of
     * get_fw_config(0x8000), tried twice after each accepted write.
     */
    private void button_advertising_interval(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Converts milliseconds to 100 ms units with integer division: 2500 gives 25, 300
                // gives 3.
                JYFWData088dot3.getInstance().ADV_period_100ms=(Integer)(spinner_advertising_interval.getSelectedItem())/100;

                boolean set_ok=false;
                for(int i=0;i<3;i++){
                    byte[] data=JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_ADV_period_100ms);
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8000, data)){
                        byte[] check_data=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data!=null){
                            JYFWData088dot3.getInstance().init(check_data);
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                        byte[] check_data2=CH573OTAManager.getInstance().get_fw_config(0x8000);
                        if(check_data2!=null){
                            JYFWData088dot3.getInstance().init(check_data2);
                            set_ok=true;
                            emitter.onComplete();
                            break;
                        }
                    }
                }
                if(!set_ok){
                    emitter.onError(new Throwable("Failed!"));
                }
            }})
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
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("fail");
                                button_save_adertising_interval.setEnabled(true);
                            }
                        });

                    }

                    @Override
                    public void onComplete() {

                        // Converts back to milliseconds for matching, so the toast reflects
                        // whether the device reports a listed interval.
                        spinner_int_selection_update(spinner_advertising_interval, JYFWData088dot3.getInstance().ADV_period_100ms*100);
                        button_save_adertising_interval.setEnabled(true);
                    }
                });
    }
    /**
     * Saves the calibration table. All twenty cells are parsed and multiplied by 10 into k_height
     * and k_volume. Four frames are then written in order and all four read back; any failed write
     * or null read restarts the round from the first write, for up to 5 rounds.
     */
    private void button_parameter(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // A blank or non-numeric cell throws here, before anything is written, and the
                // stream ends in onError.
                JYFWData088dot3.getInstance().k_height[0]=string_to_short_with_unit(m_text_height0.getText().toString());
                JYFWData088dot3.getInstance().k_height[1]=string_to_short_with_unit(m_text_height1.getText().toString());
                JYFWData088dot3.getInstance().k_height[2]=string_to_short_with_unit(m_text_height2.getText().toString());
                JYFWData088dot3.getInstance().k_height[3]=string_to_short_with_unit(m_text_height3.getText().toString());
                JYFWData088dot3.getInstance().k_height[4]=string_to_short_with_unit(m_text_height4.getText().toString());
                JYFWData088dot3.getInstance().k_height[5]=string_to_short_with_unit(m_text_height5.getText().toString());
                JYFWData088dot3.getInstance().k_height[6]=string_to_short_with_unit(m_text_height6.getText().toString());
                JYFWData088dot3.getInstance().k_height[7]=string_to_short_with_unit(m_text_height7.getText().toString());
                JYFWData088dot3.getInstance().k_height[8]=string_to_short_with_unit(m_text_height8.getText().toString());
                JYFWData088dot3.getInstance().k_height[9]=string_to_short_with_unit(m_text_height9.getText().toString());
                JYFWData088dot3.getInstance().k_volume[0]=string_to_short_with_unit(m_text_volume0.getText().toString());
                JYFWData088dot3.getInstance().k_volume[1]=string_to_short_with_unit(m_text_volume1.getText().toString());
                JYFWData088dot3.getInstance().k_volume[2]=string_to_short_with_unit(m_text_volume2.getText().toString());
                JYFWData088dot3.getInstance().k_volume[3]=string_to_short_with_unit(m_text_volume3.getText().toString());
                JYFWData088dot3.getInstance().k_volume[4]=string_to_short_with_unit(m_text_volume4.getText().toString());
                JYFWData088dot3.getInstance().k_volume[5]=string_to_short_with_unit(m_text_volume5.getText().toString());
                JYFWData088dot3.getInstance().k_volume[6]=string_to_short_with_unit(m_text_volume6.getText().toString());
                JYFWData088dot3.getInstance().k_volume[7]=string_to_short_with_unit(m_text_volume7.getText().toString());
                JYFWData088dot3.getInstance().k_volume[8]=string_to_short_with_unit(m_text_volume8.getText().toString());
                JYFWData088dot3.getInstance().k_volume[9]=string_to_short_with_unit(m_text_volume9.getText().toString());

                boolean set_ok=false;
                for (int i=0;i<5;i++){
                    // The four writes must each succeed, in this order, before any read; a failure
                    // at any step drops to the next round.
                    if(CH573OTAManager.getInstance().write_fw_frame(0x8030, JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_volume_parameter_1))) {//first send ,then get
                        if(CH573OTAManager.getInstance().write_fw_frame(0x8040, JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_volume_parameter_2))){
                            if(CH573OTAManager.getInstance().write_fw_frame(0x8050, JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_volume_parameter_3))){
                                if(CH573OTAManager.getInstance().write_fw_frame(0x8060, JYFWData088dot3.getInstance().to_bytes(JYFWData088dot3.BUTTON_volume_parameter_4))){
                                    // Reads follow the same order as the writes, and init is
                                    // applied to each one, so the singleton holds the device's
                                    // values when onComplete redraws the table.
                                    byte[] data=CH573OTAManager.getInstance().get_fw_config(0x8030);
                                    if(data!=null){
                                        JYFWData088dot3.getInstance().init(data);

                                        data=CH573OTAManager.getInstance().get_fw_config(0x8040);
                                        if(data!=null){
                                            JYFWData088dot3.getInstance().init(data);

                                            data=CH573OTAManager.getInstance().get_fw_config(0x8050);
                                            if(data!=null){
                                                JYFWData088dot3.getInstance().init(data);

                                                data=CH573OTAManager.getInstance().get_fw_config(0x8060);
                                                if(data!=null){
                                                    JYFWData088dot3.getInstance().init(data);
                                                    set_ok=true;
                                                    emitter.onComplete();
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if(!set_ok){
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
                    public void onNext(String s) {

                    }

                    // Only re-enables the button; this path shows no message.
                    @Override
                    public void onError(Throwable e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                button_save_parameter.setEnabled(true);
                            }
                        });

                    }

                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        button_save_parameter.setEnabled(true);
                        // Redraws every cell from the read-back values, so typed text such as
                        // "12.34" returns as "12.3".
                        m_text_height0.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[0]));
                        m_text_height1.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[1]));
                        m_text_height2.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[2]));
                        m_text_height3.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[3]));
                        m_text_height4.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[4]));
                        m_text_height5.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[5]));
                        m_text_height6.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[6]));
                        m_text_height7.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[7]));
                        m_text_height8.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[8]));
                        m_text_height9.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[9]));
                        m_text_volume0.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[0]));
                        m_text_volume1.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[1]));
                        m_text_volume2.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[2]));
                        m_text_volume3.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[3]));
                        m_text_volume4.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[4]));
                        m_text_volume5.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[5]));
                        m_text_volume6.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[6]));
                        m_text_volume7.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[7]));
                        m_text_volume8.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[8]));
                        m_text_volume9.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[9]));
                    }
                });
    }
    /**
     * Fills the calibration table from the clipboard's first item without sending it; the
     * parameter button then saves it.
     */
    private void button_paste_handler(){
        //#####获取粘贴板内容######
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = cm.getPrimaryClip();
        int set = 0;
        if (data != null && data.getItemCount() > 0) {
            ClipData.Item item = data.getItemAt(0);
            if (item != null) {
                CharSequence sequence = item.getText();
                if (sequence != null) {
                    // Newlines become spaces, and runs of whitespace separate tokens, so "10
                    // 100\n20 200" gives height0=10, volume0=100, height1=20, volume1=200. Tokens
                    // alternate height and volume row by row; any past 20 are ignored, and with
                    // fewer tokens the later cells keep their text.
                    String[] values = sequence.toString().replace('\n',' ').trim().split("\\s+");
                    // After trim, split yields at least one element. An empty or all-space clip
                    // gives [""], which clears height0 and still counts as set.
                    if(values.length>=1){
                        m_text_height0.setText(values[0]);
                        set=1;
                    }
                    if(values.length>=2){
                        m_text_volume0.setText(values[1]);
                    }
                    if(values.length>=3){
                        m_text_height1.setText(values[2]);
                    }
                    if(values.length>=4){
                        m_text_volume1.setText(values[3]);
                    }
                    if(values.length>=5){
                        m_text_height2.setText(values[4]);
                    }
                    if(values.length>=6){
                        m_text_volume2.setText(values[5]);
                    }
                    if(values.length>=7){
                        m_text_height3.setText(values[6]);
                    }
                    if(values.length>=8){
                        m_text_volume3.setText(values[7]);
                    }
                    if(values.length>=9){
                        m_text_height4.setText(values[8]);
                    }
                    if(values.length>=10){
                        m_text_volume4.setText(values[9]);
                    }
                    if(values.length>=11){
                        m_text_height5.setText(values[10]);
                    }
                    if(values.length>=12){
                        m_text_volume5.setText(values[11]);
                    }
                    if(values.length>=13){
                        m_text_height6.setText(values[12]);
                    }
                    if(values.length>=14){
                        m_text_volume6.setText(values[13]);
                    }
                    if(values.length>=15){
                        m_text_height7.setText(values[14]);
                    }
                    if(values.length>=16){
                        m_text_volume7.setText(values[15]);
                    }
                    if(values.length>=17){
                        m_text_height8.setText(values[16]);
                    }
                    if(values.length>=18){
                        m_text_volume8.setText(values[17]);
                    }
                    if(values.length>=19){
                        m_text_height9.setText(values[18]);
                    }
                    if(values.length>=20){
                        m_text_volume9.setText(values[19]);
                    }
                }
            }
        }
        // Cell text is not checked for numbers here; a bad cell fails later, when button_parameter
        // parses it.
        button_paste.setEnabled(true);
        if(set==1){
            showToast("Set Ok");
        }else{
            showToast("fail");
        }
    }
    /**
     * Re-reads the address. Without one, no connection is attempted and the screen keeps its
     * layout values.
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
            CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address"),true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outcome except success closes the screen. Success hides the loading dialog and starts
     * getTargetImageInfo, which drives all later reads.
     */
    private void connect() {
        try {
            // Each callback moves to the UI thread through runOnUiThread before touching dialogs
            // or finishing the activity.
            CH573OTAManager.getInstance().connect(address, 25000L, new ConnectStatus() {
                @Override
                public void OnError(Throwable e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A connect error hides the loading dialog and closes the screen.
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
                            // The loading dialog stays up until one of the other callbacks hides
                            // it.
                            DialogUtil.getInstance().showLoadingDialog(MainActivity088dot3.this, getString(R.string.connecting));
                        }
                    });
                }

                @Override
                public void OnConnectSuccess(String mac) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            // Called on the UI thread; its device reads move to a new thread
                            // through subscribeOn.
                            getTargetImageInfo();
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
                                // An invalid device is disconnected before the screen closes,
                                // unlike on the timeout and error paths.
                                CH573OTAManager.getInstance().disconnect(address,false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                }

                @Override
                public void OnConnectTimeout(String mac) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            finish();
                        }
                    });
                }

                @Override
                public void OnDisconnect(String mac, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            // Any disconnect, including one requested from onBackPressed or the
                            // menu, ends here and finishes the activity.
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
     * Background exchange with JYWebData after the first full read. It passes the hardware and
     * software versions, then the connected MAC and image status. If that leaves a non-empty hex
     * status, the decoded bytes are written with write_fw_frame(0x6000), the image info is re-read
     * and get_register_end reports the new status.
     */
    private void update_register(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(),currentImageInfo.getVersion());
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac,currentImageInfo.getStatus());
                if(JYWebData.getInstance().status!=null && !JYWebData.getInstance().status.equals("")){
                    if(CH573OTAManager.getInstance().write_fw_frame(0x6000,JYWebData.hexToBytes(JYWebData.getInstance().status))){
                        currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        // Missing image info after the write ends in onError before status is
                        // cleared.
                        if (currentImageInfo == null) {
                            emitter.onError(new Throwable("loading fail"));
                            return;
                        }
                        JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac,currentImageInfo.getStatus());
                    }
                    // Cleared whether or not the write was accepted, so a later call does not send
                    // it again.
                    JYWebData.getInstance().status=null;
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
                        // Both outcomes rebuild the menu, so the version label and update item
                        // refresh even when registration fails.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onComplete() {
                        invalidateOptionsMenu();
                    }
                });
    }

    /**
     * First read after connecting: the image info, then get_fw_config for 0x8000, 0x8030, 0x8040,
     * 0x8050 and 0x8060 in that order, each folded into the singleton by init. Any null ends in
     * onError, which is only logged, so the views keep their layout values and no poll starts.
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
                // Stored in JYWebData, where the OTA dialog and the menu version label read them.
                JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());


                // Takes the third dot-separated field of the hardware version and the second field
                // of the software version; for example, "1.0.6" gives hw_patch 6 and "2.3" gives
                // sw_minor 3. Fewer fields or non-numeric text throw and reach onError.
                JYFWData088dot3.getInstance().hw_patch=(byte) Integer.parseInt(currentImageInfo.getVersionHW().split("\\.")[2]);
                JYFWData088dot3.getInstance().sw_minor=(byte) Integer.parseInt(currentImageInfo.getVersion().split("\\.")[1]);
                byte[] data=CH573OTAManager.getInstance().get_fw_config(0x8000);
                if(data!=null){
                    JYFWData088dot3.getInstance().init(data);
                    data=CH573OTAManager.getInstance().get_fw_config(0x8030);
                    if(data!=null) {
                        JYFWData088dot3.getInstance().init(data);
                        data = CH573OTAManager.getInstance().get_fw_config(0x8040);
                        if (data != null) {
                            JYFWData088dot3.getInstance().init(data);
                            data = CH573OTAManager.getInstance().get_fw_config(0x8050);
                            if (data != null) {
                                JYFWData088dot3.getInstance().init(data);
                                data = CH573OTAManager.getInstance().get_fw_config(0x8060);
                                if (data != null) {
                                    JYFWData088dot3.getInstance().init(data);
                                    emitter.onComplete();
                                    return;
                                }
                            }
                        }
                    }
                }
                emitter.onError(new Throwable("连接失败"));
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
                        // Same hiding and showing as in initWidget, now driven by the patch read
                        // from the device.
                        if(JYFWData088dot3.getInstance().hw_patch==6){
                            table_row_fls.setVisibility(View.GONE);
                            table_row_liquid_height.setVisibility(View.GONE);
                            table_row_volume.setVisibility(View.GONE);
                            button_empty.setVisibility(View.GONE);
                            button_full.setVisibility(View.GONE);
                            view_separator_tank_filter.setVisibility(View.GONE);
                            table_row_tank_filter.setVisibility(View.GONE);
                            table_row_parameter.setVisibility(View.GONE);
                            table_row_k_table.setVisibility(View.GONE);
                        }
                        if(JYFWData088dot3.getInstance().hw_patch>=2){
                            tablerow_serial_baud_rate.setVisibility(View.VISIBLE);
                            tablerow_net_address.setVisibility(View.VISIBLE);
                        }
                        // The proto-id controls appear only for software minor 3 and up.
                        if(JYFWData088dot3.getInstance().sw_minor>=3){
                            spinner_proto_id.setVisibility(View.VISIBLE);
                            button_save_proto_id.setVisibility(View.VISIBLE);
                        }
                        m_text_temperature.setText(String.valueOf(JYFWData088dot3.getInstance().temp)+"℃");
                        m_text_tilt_angle.setText(String.valueOf(JYFWData088dot3.getInstance().tilt)+"°");
                        m_text_FLS_Hex_Data.setText(JYFWData088dot3.getInstance().string_FLS_hex_data);
                        m_text_liguid_height.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().liquid_height));
                        m_text_volume.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().volume));
                        m_text_tank_height.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().tank_height));
                        // Uses the filter value as the position, which matches because
                        // spinner_filter_list holds 0–9 in order.
                        spinner_filter.setSelection(JYFWData088dot3.getInstance().filter);
                        if(m_text_human_detected.getVisibility()==View.VISIBLE){
                            if(JYFWData088dot3.getInstance().radar_is_turn_on!=0){
                                if(JYFWData088dot3.getInstance().radar_human_is_exist!=0){
                                    m_text_human_detected.setText("YES");
                                }
                                else{
                                    m_text_human_detected.setText("NO");
                                }
                            }
                            else{
                                m_text_human_detected.setText("");//没开 雷达什么也不显示
                            }
                        }

                        // The caption names the next action, so a radar that is on shows "turn
                        // off".
                        if(JYFWData088dot3.getInstance().radar_is_turn_on!=0){
                            button_save_radar_switch.setText("turn off");
                        }
                        else{
                            button_save_radar_switch.setText("turn on");
                        }
                        //#########以下更新界面 主要是spinner组件
                        if(spinner_advertising_interval.getVisibility()==View.VISIBLE){
                            for(int i = 0; i < spinner_advertising_interval.getCount(); i++){
                                if(spinner_advertising_interval.getItemAtPosition(i).toString().equals(String.valueOf(JYFWData088dot3.getInstance().ADV_period_100ms*100))){
                                    spinner_advertising_interval.setSelection(i);
                                    break;
                                }
                            }
                        }
                        if(spinner_tx_power.getVisibility()==View.VISIBLE){
                            for(int i = 0; i < spinner_tx_power.getCount(); i++){
                                if(spinner_tx_power.getItemAtPosition(i).toString().equals(String.valueOf(JYFWData088dot3.getInstance().tx_power))){
                                    spinner_tx_power.setSelection(i);
                                    break;
                                }
                            }
                        }
                        if(spinner_proto_id.getVisibility()==View.VISIBLE){
                            spinner_proto_id.setSelection(JYFWData088dot3.getInstance().proto_id);
                        }
                        //#########以上更新界面
                        m_text_height0.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[0]));
                        m_text_height1.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[1]));
                        m_text_height2.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[2]));
                        m_text_height3.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[3]));
                        m_text_height4.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[4]));
                        m_text_height5.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[5]));
                        m_text_height6.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[6]));
                        m_text_height7.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[7]));
                        m_text_height8.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[8]));
                        m_text_height9.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_height[9]));

                        m_text_volume0.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[0]));
                        m_text_volume1.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[1]));
                        m_text_volume2.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[2]));
                        m_text_volume3.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[3]));
                        m_text_volume4.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[4]));
                        m_text_volume5.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[5]));
                        m_text_volume6.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[6]));
                        m_text_volume7.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[7]));
                        m_text_volume8.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[8]));
                        m_text_volume9.setText(short_to_string_with_unit(JYFWData088dot3.getInstance().k_volume[9]));

                        // Three lines: app version name, hardware version and software version.
                        // The menu shows it once update_register triggers invalidateOptionsMenu.
                        current_version = "App:" + getVersionName(getApplicationContext()) + "\r\n "
                                + JYWebData.getInstance().getHWVersion() + "\r\n " + JYWebData.getInstance().getSWVersion();
                        // Runs on its own thread and does not hold back the poll started below.
                        update_register();
                        // The 300 ms poll starts only after the first full configuration read
                        // succeeds, and not once the screen is destroyed. Until then the live
                        // readings keep their layout defaults.
                        if(!isDestroyed()){
                            // The first tick comes 500 ms after this point, and later ticks every
                            // 300 ms.
                            handler_update_ble_data.postDelayed(update_ble_data_Runnable,500);
                        }
                    }
                });
    }

    //按APP版本显示
    public String getVersionName(Context context) {
        // Returns the manifest version name, or "" if the package lookup fails.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Posts through runOnUiThread, so both background subscribe code and main-thread observers can
     * call it.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity088dot3.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Constant false, which makes onCreateOptionsMenu hide both the connect and disconnect items.
     */
    private boolean ble_keep_alive(){
        return false;
    }
}
