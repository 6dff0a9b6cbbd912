/*
 * Runs a Bluetooth LE setup screen for the one device whose address comes in the launching intent.
 * It connects through the CH573OTAManager singleton, reads five configuration frames into the
 * shared JYFWData088 singleton and fills the screen from it. Once that first load completes, a
 * main-looper handler runs a self-rescheduling poll that refreshes the live readings every 300 ms.
 * Each calibration or save button copies screen values into JYFWData088, writes a frame on a new
 * RxJava thread and, in most cases, reads a frame back, then updates its views on the main thread.
 * A running command keeps its own button disabled, and all_buttions_is_enable() then makes the
 * other commands refuse to start and the poll skip applying its data. The menu shows the app and
 * firmware versions and can hand the connected device to the OTA update screen, after which this
 * screen closes.
 */
package cn.zenmerel.s088;

import android.content.ClipData;
import android.content.ClipboardManager;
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

public class MainActivity088 extends AppCompatActivity {

    /**
     * Set just before the OTA screen is started. onResume consumes it, so coming back from that
     * screen finishes this one; it is false on the first resume.
     */
    private boolean  to_ota_activity=false;
    /**
     * Device address from the intent extra "address". It is used for the toolbar, for every
     * connect, disconnect and isConnected call, and for the OTA hand-over. When the extra is
     * missing it stays null, and init() then skips connecting.
     */
    private String   address;
    /**
     * Title of the disabled version menu item. It is null until getTargetImageInfo() completes,
     * then holds the app, hardware and software versions on separate lines.
     */
    private String   current_version;
    /**
     * Written by getTargetImageInfo() on a worker thread. update_register() reads its versions and
     * status, and replaces it with a fresh read after writing a register frame.
     */
    private CurrentImageInfo currentImageInfo;
    /**
     * Bound to the main looper, so update_ble_data_Runnable itself runs on the UI thread and only
     * the Rx read it starts goes to another thread. onBackPressed, onDestroy and the OTA hand-over
     * each remove the runnable from this handler to stop the poll.
     */
    private  Handler handler_update_ble_data;

    /**
     * Both rows are hidden in initWidget() and are shown only when getTargetImageInfo() reads a
     * hardware patch number of 2 or more.
     */
    private         TableRow tablerow_serial_baud_rate, tablerow_net_address;

    /**
     * Except button_paste, these buttons double as busy flags: every command disables its own
     * button until it finishes, and all_buttions_is_enable() reads their enabled state.
     */
    private Button button_tilt_to_zero, button_empty, button_full, button_save_tank_height,
                   button_save_filter, button_save_parameter,
                   button_save_serial_baud_rate, button_save_net_address,
                   button_paste;
    /**
     * The ten k_height/k_volume pairs make up the table that button_parameter() sends and
     * button_paste_handler() fills. Numeric fields show device values that are stored in tenths,
     * divided by ten.
     */
    private TextView m_text_temperature, m_text_tilt_angle, m_text_FLS_Hex_Data, m_text_liguid_height, m_text_volume,
                     m_text_tank_height, m_text_net_address,
                     m_text_volume0, m_text_volume1, m_text_volume2, m_text_volume3, m_text_volume4,
                     m_text_volume5, m_text_volume6, m_text_volume7, m_text_volume8, m_text_volume9,
                     m_text_height0, m_text_height1, m_text_height2, m_text_height3, m_text_height4,
                     m_text_height5, m_text_height6, m_text_height7, m_text_height8, m_text_height9;
    private Spinner  spinner_filter, spinner_baud_rate;
    /**
     * The filter list holds 0 to 9 in order, so a filter value is also its spinner position. Baud
     * rates have no such match and are looked up by their text instead.
     */
    private ArrayList<Integer> spinner_baud_rate_list, spinner_filter_list;
    private CheckBox m_checkbox_tilt_angle_cali;
    /**
     * Reads the address, sets up the toolbar, binds the views and starts connecting. The handler
     * is created first because the connect callbacks lead to getTargetImageInfo(), which posts the
     * poll to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler_update_ble_data=new Handler(Looper.getMainLooper());
        setContentView(R.layout.activity_088);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (getIntent()!=null)address=getIntent().getStringExtra("address");
        // The title is the advertised name that JYWebData holds for this address, or empty when no
        // address was passed.
        toolbar.setTitle(address==null?"":JYWebData.getInstance().get_advert_name(address));
        if (getIntent()!=null) {
            address = getIntent().getStringExtra("address");
            toolbar.setSubtitle(address == null ? "" : address);
        }
        // The home/up arrow is routed to onBackPressed in onOptionsItemSelected, so leaving that
        // way also stops the poll and disconnects.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initWidget();
        init();
    }



    /**
     * Returns a constant false, so onCreateOptionsMenu always hides both the connect and the
     * disconnect items.
     */
    private boolean ble_keep_alive(){
        return false;
    }

    /**
     * Runs again after each invalidateOptionsMenu(). update_register() calls it on both success
     * and error, so the version title and OTA item reflect the data loaded after connecting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        if (ble_keep_alive()) {
            menu.findItem(R.id.connect).setVisible(!(CH573OTAManager.getInstance().isConnected(address)));
            menu.findItem(R.id.disconnect).setVisible(CH573OTAManager.getInstance().isConnected(address));
        }else{
            menu.findItem(R.id.connect).setVisible(false);
            menu.findItem(R.id.disconnect).setVisible(false);
        }
        // The OTA item is visible only while JYWebData holds a non-empty firmware id.
        menu.findItem(R.id.ota_update).setVisible(!JYWebData.getInstance().firmware_id.equals(""));
        // Before the first load completes, current_version is null and the item has no title text.
        // Disabling the item leaves it as a display line only.
        menu.findItem(R.id.version).setTitle(current_version);
        menu.findItem(R.id.version).setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Goes through onBackPressed so the poll is stopped and a live connection is closed,
            // exactly as with the back key.
            onBackPressed();
        }else if (id==R.id.connect){
            connect();
        }else if (id==R.id.disconnect){
            try {
                // Any running operation is cancelled before disconnecting, the same order
                // onBackPressed uses. A BLELibException is only printed.
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address,false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        }else if(id==R.id.ota_update) {
            // The question shows the device's current software version and the server's version on
            // separate lines before asking whether to upgrade.
            String str="current version:"+
                    JYWebData.getInstance().getSWVersion()+
                    "\r\n"+"latest  version:"+
                    JYWebData.getInstance().getSWVersionServer()+
                    "\r\n"+"Whether to upgrade to the latest version?";
            DialogUtil.getInstance().showSimpleDialog(this,str, "Yes", "No",new DialogUtil.IResult(){

                @Override
                public void onContinue() {
                    // Set before startActivity so that onResume, on the return from the OTA
                    // screen, finishes this screen. The poll is removed so no reads compete with
                    // the OTA screen, and the connection is left open with only the address handed
                    // over.
                    to_ota_activity=true;
                    handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
                    Intent intent = new Intent(MainActivity088.this, MainActivityOta.class);
                    intent.putExtra("address", address);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {

                }
            });
        }
        // Every branch falls through to the superclass result; none of them reports the item as
        // handled itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the OTA screen closes, the flag is true, so the flag is cleared and this screen
        // finishes, which leads to onDestroy and its disconnect.
        if(to_ota_activity) {
            to_ota_activity=false;
            finish();
        }
        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // The poll is removed first so no new read starts during teardown.
        handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
        // Cancel and disconnect run only while the manager reports a connection. If the library
        // then sends OnDisconnect, that callback also calls finish().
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
        // Disconnects with the true flag, unlike the back and menu paths, which pass false. Any
        // exception is printed and ignored so teardown still reaches super.onDestroy().
        if (CH573OTAManager.getInstance().isConnected(address)) {
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try{
            // The poll is removed again here because finish() from the connect callbacks or
            // onResume skips onBackPressed.
            handler_update_ble_data.removeCallbacks(update_ble_data_Runnable);
        }catch (UndeliverableException ex){
        }
        super.onDestroy();
    }

    /**
     * Binds every view, fills both spinners and attaches the click handlers. Each handler checks
     * all_buttions_is_enable() and disables its own button before calling its worker. A second
     * tap, or a tap on another command button while one is running, is therefore ignored without a
     * message.
     */
    private void initWidget(){
        tablerow_serial_baud_rate=findViewById(R.id.m_tablerow_serial_baud_rate);
        tablerow_net_address=findViewById(R.id.m_tablerow_net_address);
        // Both rows start hidden, whatever the layout says. getTargetImageInfo() reveals them once
        // the hardware patch is known.
        tablerow_serial_baud_rate.setVisibility(View.GONE);
        tablerow_net_address.setVisibility(View.GONE);

        button_tilt_to_zero=findViewById(R.id.button_tilt_to_zero);
        button_empty=findViewById(R.id.button_empty);
        button_full=findViewById(R.id.button_full);
        button_save_tank_height=findViewById(R.id.button_save_tank_height);
        button_save_filter=findViewById(R.id.button_save_filter);
        button_save_parameter=findViewById(R.id.button_setparameter);
        button_save_serial_baud_rate=findViewById(R.id.button_save_serial_baud_rate);
        button_save_net_address=findViewById(R.id.button_save_net_address);
        button_paste=findViewById(R.id.button_paste);

        m_text_temperature=findViewById(R.id.textView_temperature);
        m_text_tilt_angle=findViewById(R.id.textView_tilt_angle);
        m_text_FLS_Hex_Data=findViewById(R.id.textView_FLS_Hex_Data);

        m_text_liguid_height=findViewById(R.id.textView_liquid_height);
        m_text_volume=findViewById(R.id.textView_volume);
        m_text_tank_height=findViewById(R.id.textView_tank_height);
        m_text_net_address=findViewById(R.id.textView_net_address);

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
        // Values 0 to 9 in order. setSelection(filter) elsewhere relies on value i sitting at
        // position i; for example, filter 4 selects the fifth entry.
        spinner_filter_list=new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        ArrayAdapter<Integer> sp_filter_select_adapter=new ArrayAdapter<>(this, R.layout.ble_device_select_item,spinner_filter_list);
        sp_filter_select_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_filter.setAdapter(sp_filter_select_adapter);

        spinner_baud_rate=findViewById(R.id.spinner_baud_rate);
        // Entries are matched to device values by their text. A device rate missing from this list
        // leaves the selection unchanged, and button_baud_rate then reports fail.
        spinner_baud_rate_list=new ArrayList<>(Arrays.asList(9600,19200,57600,115200));
        ArrayAdapter<Integer> sp_baud_rate_select_adapter=new ArrayAdapter<>(this, R.layout.ble_device_select_item,spinner_baud_rate_list);
        sp_baud_rate_select_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_baud_rate.setAdapter(sp_baud_rate_select_adapter);

        // The three calibration actions and paste ask for confirmation first. Their busy check
        // runs in onContinue, when the user confirms, not at the tap.
        button_tilt_to_zero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity088.this, "Reset Tilt to be 0 Degree?", "Yes", "No",
                        new DialogUtil.IResult() {
                            @Override
                            public void onContinue() {
                                // The check is repeated after confirmation because another command
                                // may have started while the dialog was open.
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
                DialogUtil.getInstance().showSimpleDialog(MainActivity088.this, "Set Tank Empty?", "Yes", "No",
                        new DialogUtil.IResult() {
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
                DialogUtil.getInstance().showSimpleDialog(MainActivity088.this, "Set Tank Full?", "Yes", "No",
                        new DialogUtil.IResult() {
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

        // The save buttons start at once, without a confirmation dialog.
        button_save_tank_height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                if(all_buttions_is_enable()) {
                    button_save_parameter.setEnabled(false);
                    button_parameter();
                }
            }
        });

        // Paste only changes the on-screen table. Nothing reaches the device until the parameter
        // save button is pressed.
        button_paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.getInstance().showSimpleDialog(MainActivity088.this, "Paste Tank Configuration?", "Yes", "No",
                        new DialogUtil.IResult() {
                            @Override
                            public void onContinue() {
                                // Paste waits for running commands but is not part of
                                // all_buttions_is_enable() itself. It runs synchronously on the UI
                                // thread and re-enables its button before returning.
                                if(all_buttions_is_enable()) {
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

        // getVisibility() reads the button's own flag, not its row's, so hiding the row above does
        // not change this check. The listener is attached only if the layout leaves the button
        // itself visible.
        if(button_save_serial_baud_rate.getVisibility()==View.VISIBLE){
            button_save_serial_baud_rate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(all_buttions_is_enable()) {
                        button_save_serial_baud_rate.setEnabled(false);
                        button_baud_rate();
                    }
                }
            });
        }

        // The same rule applies to the net address button: the button's own visibility from the
        // layout decides whether a listener is attached.
        if(button_save_net_address.getVisibility()==View.VISIBLE){
            button_save_net_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(all_buttions_is_enable()) {
                        button_save_net_address.setEnabled(false);
                        button_net_address();
                    }
                }
            });
        }
    }

    /**
     * True only while none of the eight command buttons is disabled, which means no command is in
     * flight. The net address and baud buttons count even while their rows are hidden; they stay
     * enabled unless their own action runs. Commands refuse to start when this is false. The poll
     * also skips applying its frame then, so it cannot overwrite values a command has just put
     * into JYFWData088.
     */
    private boolean  all_buttions_is_enable(){
        return
        button_save_net_address.isEnabled() && button_save_serial_baud_rate.isEnabled()&&
        button_tilt_to_zero.isEnabled() && button_empty.isEnabled()&& button_full.isEnabled()&&
        button_save_tank_height.isEnabled()&& button_save_filter.isEnabled()&& button_save_parameter.isEnabled();
     }
    /**
     * Sends the empty-tank command, then confirms it by polling. After a successful write, the
     * loop reads the confirmation frame up to ten times and stops as soon as last_cmd equals
     * last_cmd_OK. The stream completes in both cases, and onComplete chooses the toast from
     * last_cmd, so ten reads without confirmation give "fail".
     */
    private void button_empty (){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // The single-frame commands all write to 32768; to_bytes picks the payload from
                // the button constant it is given.
                if(CH573OTAManager.getInstance().write_fw_frame(32768,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_empty))){
                    // Cleared before the read-back, so a 1 left over from an earlier command is not
                    // taken as confirmation.
                    JYFWData088.getInstance().last_cmd=0;
                    // poll until the device reports the command as done
                    for(int i=0;i<10;i++) {
                        byte[] temp = CH573OTAManager.getInstance().get_fw_config(32896);
                        if (temp != null) {
                            JYFWData088.getInstance().init(temp);
                        }
                        // Stops early on confirmation. A null read leaves last_cmd unchanged and
                        // simply uses up one of the ten attempts, which run back to back with no
                        // pause.
                        if(JYFWData088.getInstance().last_cmd==JYFWData088.last_cmd_OK)break;
                    }
                    emitter.onComplete();
                }else{
                    // Only a failed write reaches onError here. An exception thrown inside this
                    // block is also routed there by Observable.create.
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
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
                                button_empty.setEnabled(true);
                            }
                        });

                    }
                    @Override
                    public void onComplete() {
                        // Reads the last_cmd the loop left behind. The poll cannot change it in
                        // between, because this button is still disabled until the line below
                        // re-enables it.
                        if(JYFWData088.getInstance().last_cmd==JYFWData088.last_cmd_OK){
                            showToast("Set Ok");
                        }else{
                            showToast("fail");
                        }
                        button_empty.setEnabled(true);
                    }
                });
    }

    /**
     * Runs the same write-then-poll sequence as button_empty, with the full-tank command and 32912
     * as the confirmation address.
     */
    private void button_full( ){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if(CH573OTAManager.getInstance().write_fw_frame(32768,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_full))){
                    JYFWData088.getInstance().last_cmd=0;
                    for(int i=0;i<10;i++) {
                        byte[] temp = CH573OTAManager.getInstance().get_fw_config(32912);
                        if (temp != null) {
                            JYFWData088.getInstance().init(temp);
                        }
                        if(JYFWData088.getInstance().last_cmd==JYFWData088.last_cmd_OK)break;
                    }
                    emitter.onComplete();
                }else{
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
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
                            }
                        });
                    }
                    @Override
                    public void onComplete() {
                        if(JYFWData088.getInstance().last_cmd==JYFWData088.last_cmd_OK){
                            showToast("Set Ok");
                        }else{
                            showToast("fail");
                        }
                        button_full.setEnabled(true);
                    }
                });
    }

    // values are stored on the device in tenths
    private short  string_to_short_with_unit(String str){
        // Multiplies by ten and truncates toward zero: "2.5" gives 25, and "1.99" gives 19, which
        // reads back as 1.9. The cast keeps 16 bits, so the usable range is -3276.8 to 3276.7;
        // "4000" becomes 40000 and is stored as -25536. Empty or non-numeric text makes
        // parseDouble throw.
        return (short)(Double.parseDouble(str)*10);
    }

    private String short_to_string_with_unit(short data){
        // Divides by 10.0, so 25 shows as "2.5", 120 as "12.0" and -5 as "-0.5".
        return String.valueOf(data/10D);
    }

    //归零
    private void  buttion_tilt_to_zero(){
        // Sends the tilt-to-zero command. Unlike empty and full, it reads nothing back, so "Set
        // Ok" only means that the write call returned true.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                if(CH573OTAManager.getInstance().write_fw_frame(32768,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_Tilt_to_zero))){
                    emitter.onComplete();
                }else{
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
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
     * Writes the tank height field, then reads the frame at 32768 back into JYFWData088, retrying
     * the read once if the first attempt returns null. onComplete shows tank_height as it stands
     * after that read-back, so an entry of 1.99 reappears as 1.9.
     */
    private void  button_tank_height(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // The field is parsed on the worker thread. Empty or non-numeric text throws here,
                // Observable.create routes the exception to onError, and onError shows its message
                // and re-enables the button.
                JYFWData088.getInstance().tank_height=string_to_short_with_unit(m_text_tank_height.getText().toString());
                if(CH573OTAManager.getInstance().write_fw_frame(32768,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_tank_height_save))){
                    byte[] temp = CH573OTAManager.getInstance().get_fw_config(32768);
                    if (temp != null) {
                        JYFWData088.getInstance().init(temp);
                        emitter.onComplete();
                    }else{//recheck
                        temp = CH573OTAManager.getInstance().get_fw_config(32768);
                        if (temp != null) {
                            JYFWData088.getInstance().init(temp);
                            emitter.onComplete();
                        }else{
                            emitter.onError(new Throwable("Failed!"));
                        }
                    }
                }else{
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // The message is either "Failed!" or the text of a parse exception.
                        showToast(e.getMessage());
                        button_save_tank_height.setEnabled(true);
                    }
                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        button_save_tank_height.setEnabled(true);
                        m_text_tank_height.setText(short_to_string_with_unit(JYFWData088.getInstance().tank_height));
                    }
                });
    }

    /**
     * Uses the same write, read-back and single-retry sequence as button_tank_height, for the
     * network address. The entry must be a whole number: Integer.parseInt rejects "12.5", and the
     * short cast keeps 16 bits, so 70000 is stored as 4464.
     */
    private void button_net_address(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                JYFWData088.getInstance().net_address=(short)Integer.parseInt(m_text_net_address.getText().toString());
                if(CH573OTAManager.getInstance().write_fw_frame(32768,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_net_address))){
                    byte[] temp = CH573OTAManager.getInstance().get_fw_config(32768);
                    if (temp != null) {
                        JYFWData088.getInstance().init(temp);
                        emitter.onComplete();
                    }else{//recheck
                        temp = CH573OTAManager.getInstance().get_fw_config(32768);
                        if (temp != null) {
                            JYFWData088.getInstance().init(temp);
                            emitter.onComplete();
                        }else{
                            emitter.onError(new Throwable("Failed!"));
                        }
                    }
                }else{
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast(e.getMessage());
                        button_save_net_address.setEnabled(true);
                    }
                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        button_save_net_address.setEnabled(true);
                        m_text_net_address.setText(String.valueOf(JYFWData088.getInstance().net_address));
                    }
                });
    }

    /**
     * Writes the chosen filter level and confirms it like button_empty, polling up to ten reads at
     * 32800. onComplete then moves the spinner to the filter value now in JYFWData088, using that
     * value directly as the position.
     */
    private void button_filter(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Spinner items are Integer objects, so this cast unboxes the selected value; for
                // example, the fourth entry yields 3.
                int x=(int)(spinner_filter.getSelectedItem());
                JYFWData088.getInstance().filter=(byte)x;
                if(CH573OTAManager.getInstance().write_fw_frame(32768,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_filter_save))){
                    JYFWData088.getInstance().last_cmd=0;
                    for(int i=0;i<10;i++) {
                        byte[] temp = CH573OTAManager.getInstance().get_fw_config(32800);
                        if (temp != null) {
                            JYFWData088.getInstance().init(temp);
                        }
                        if(JYFWData088.getInstance().last_cmd==JYFWData088.last_cmd_OK)break;
                    }
                    emitter.onComplete();
                }else{
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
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
                            }
                        });

                    }
                    @Override
                    public void onComplete() {
                        if(JYFWData088.getInstance().last_cmd==JYFWData088.last_cmd_OK){
                            showToast("Set Ok");
                        }else{
                            showToast("fail");
                        }
                        button_save_filter.setEnabled(true);
                        // After a "fail" toast, this shows whatever filter value JYFWData088 last
                        // held, which may still be the one just sent.
                        spinner_filter.setSelection(JYFWData088.getInstance().filter);
                    }
                });
    }

    /**
     * Writes the selected baud rate and reads the frame at 32768 back, retrying the read once.
     * Success is judged only by whether the rate now in JYFWData088 matches an entry in the
     * spinner list.
     */
    private void button_baud_rate(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                int x=(int)(spinner_baud_rate.getSelectedItem());
                JYFWData088.getInstance().baudrate=x;
                if(CH573OTAManager.getInstance().write_fw_frame(32768,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_baud_rate))){
                    byte[] temp = CH573OTAManager.getInstance().get_fw_config(32768);
                    if (temp != null) {
                        JYFWData088.getInstance().init(temp);
                        emitter.onComplete();
                    }else{//recheck
                        temp = CH573OTAManager.getInstance().get_fw_config(32768);
                        if (temp != null) {
                            JYFWData088.getInstance().init(temp);
                            emitter.onComplete();
                        }else{
                            emitter.onError(new Throwable("Failed!"));
                        }
                    }
                }else{
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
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
                                button_save_serial_baud_rate.setEnabled(true);
                            }
                        });

                    }
                    @Override
                    public void onComplete() {
                        int i;
                        // Compares text forms, so a read-back of 19200 matches the entry "19200".
                        // When nothing matches, the loop leaves i equal to the count and the toast
                        // says fail.
                        for(i = 0; i< spinner_baud_rate.getCount(); i++){
                            if( spinner_baud_rate.getItemAtPosition(i).toString().equals(String.valueOf(JYFWData088.getInstance().baudrate))){
                                showToast("Set Ok");
                                break;
                            }
                        }
                        if(i==spinner_baud_rate.getCount()){
                            showToast("fail");
                        }
                        button_save_serial_baud_rate.setEnabled(true);

                        // The second pass selects the matching entry. With no match, the spinner
                        // keeps the user's choice.
                        for(i = 0; i< spinner_baud_rate.getCount(); i++){
                            if( spinner_baud_rate.getItemAtPosition(i).toString().equals(String.valueOf(JYFWData088.getInstance().baudrate))){
                                spinner_baud_rate.setSelection(i);
                                break;
                            }
                        }
                    }
                });
    }

    /**
     * Sends the twenty-value height/volume table as four frames, then reads all four back. Every
     * field is parsed before anything is written, so one bad entry fails the whole save and the
     * device receives none of it.
     */
    private void button_parameter(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // The fields are read on the worker thread. Each value is stored in tenths, so
                // 12.5 becomes 125.
                JYFWData088.getInstance().k_height[0]=string_to_short_with_unit(m_text_height0.getText().toString());
                JYFWData088.getInstance().k_height[1]=string_to_short_with_unit(m_text_height1.getText().toString());
                JYFWData088.getInstance().k_height[2]=string_to_short_with_unit(m_text_height2.getText().toString());
                JYFWData088.getInstance().k_height[3]=string_to_short_with_unit(m_text_height3.getText().toString());
                JYFWData088.getInstance().k_height[4]=string_to_short_with_unit(m_text_height4.getText().toString());
                JYFWData088.getInstance().k_height[5]=string_to_short_with_unit(m_text_height5.getText().toString());
                JYFWData088.getInstance().k_height[6]=string_to_short_with_unit(m_text_height6.getText().toString());
                JYFWData088.getInstance().k_height[7]=string_to_short_with_unit(m_text_height7.getText().toString());
                JYFWData088.getInstance().k_height[8]=string_to_short_with_unit(m_text_height8.getText().toString());
                JYFWData088.getInstance().k_height[9]=string_to_short_with_unit(m_text_height9.getText().toString());

                JYFWData088.getInstance().k_volume[0]=string_to_short_with_unit(m_text_volume0.getText().toString());
                JYFWData088.getInstance().k_volume[1]=string_to_short_with_unit(m_text_volume1.getText().toString());
                JYFWData088.getInstance().k_volume[2]=string_to_short_with_unit(m_text_volume2.getText().toString());
                JYFWData088.getInstance().k_volume[3]=string_to_short_with_unit(m_text_volume3.getText().toString());
                JYFWData088.getInstance().k_volume[4]=string_to_short_with_unit(m_text_volume4.getText().toString());
                JYFWData088.getInstance().k_volume[5]=string_to_short_with_unit(m_text_volume5.getText().toString());
                JYFWData088.getInstance().k_volume[6]=string_to_short_with_unit(m_text_volume6.getText().toString());
                JYFWData088.getInstance().k_volume[7]=string_to_short_with_unit(m_text_volume7.getText().toString());
                JYFWData088.getInstance().k_volume[8]=string_to_short_with_unit(m_text_volume8.getText().toString());
                JYFWData088.getInstance().k_volume[9]=string_to_short_with_unit(m_text_volume9.getText().toString());
                // The && chain stops at the first write that returns false, and later frames are
                // not sent. The read-back below uses the same four addresses in the same order.
                if(CH573OTAManager.getInstance().write_fw_frame(32816,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_volume_parameter_1))&&
                    CH573OTAManager.getInstance().write_fw_frame(32832,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_volume_parameter_2))&&
                        CH573OTAManager.getInstance().write_fw_frame(32848,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_volume_parameter_3))&&
                                CH573OTAManager.getInstance().write_fw_frame(32864,JYFWData088.getInstance().to_bytes(JYFWData088.BUTTON_volume_parameter_4))
                ){
                    // Each read is merged into JYFWData088 by init(). A null at any step skips the
                    // remaining reads and falls through to the error below.
                    byte[] temp = CH573OTAManager.getInstance().get_fw_config(32816);
                    if (temp != null) {
                        JYFWData088.getInstance().init(temp);
                        temp = CH573OTAManager.getInstance().get_fw_config(32832);
                        if (temp != null) {
                            JYFWData088.getInstance().init(temp);
                            temp = CH573OTAManager.getInstance().get_fw_config(32848);
                            if (temp != null) {
                                JYFWData088.getInstance().init(temp);
                                temp = CH573OTAManager.getInstance().get_fw_config(32864);
                                if (temp != null) {
                                    JYFWData088.getInstance().init(temp);
                                    emitter.onComplete();
                                    return;
                                }
                            }
                        }
                    }
                    emitter.onError(new Throwable("Failed!"));
                }else{
                    emitter.onError(new Throwable("Failed!"));
                }
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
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
                                button_save_parameter.setEnabled(true);
                            }
                        });
                    }
                    // Refills all twenty fields from JYFWData088 after the read-back, so the table
                    // shows values as stored in tenths; for example, an entry of 1.99 reappears as
                    // 1.9.
                    @Override
                    public void onComplete() {
                        showToast("Set Ok");
                        button_save_parameter.setEnabled(true);
                        m_text_height0.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[0]));
                        m_text_height1.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[1]));
                        m_text_height2.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[2]));
                        m_text_height3.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[3]));
                        m_text_height4.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[4]));
                        m_text_height5.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[5]));
                        m_text_height6.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[6]));
                        m_text_height7.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[7]));
                        m_text_height8.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[8]));
                        m_text_height9.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[9]));

                        m_text_volume0.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[0]));
                        m_text_volume1.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[1]));
                        m_text_volume2.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[2]));
                        m_text_volume3.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[3]));
                        m_text_volume4.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[4]));
                        m_text_volume5.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[5]));
                        m_text_volume6.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[6]));
                        m_text_volume7.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[7]));
                        m_text_volume8.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[8]));
                        m_text_volume9.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[9]));
                    }
                });
    }

    // fills the height/volume pairs from whitespace separated clipboard text
    private void button_paste_handler(){
        // Fills the fields in the order height0, volume0, height1, volume1 and so on. For "10 100
        // 20 200", the first two pairs become 10/100 and 20/200 and the rest keep their text.
        // Tokens after the twentieth are ignored, and no token is checked to be a number here.
        boolean flag=false;
        int n=0;
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
            // With no clip, or a clip without items, flag stays false and the toast says fail.
            if (clipData != null&&clipData.getItemCount()>0) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null) {
                        CharSequence text = item.getText();
                        if (text != null) {
                            // Text that is blank after trimming still splits into one empty token,
                            // which clears height0 and counts as success.
                            String clipText = text.toString();
                            clipText = clipText.replace('\n', ' ');
                            clipText=clipText.trim();
                            String[] strings = clipText.split("\\s+");
                            // n is the index of the next unused token. Each line below fills one
                            // field only while a token remains.
                            if (strings.length >= 1) {
                                m_text_height0.setText(strings[n++]);
                                flag = true;
                            }
                            if (strings.length >= n+1) m_text_volume0.setText(strings[n++]);
                            if (strings.length >=n+1) m_text_height1.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume1.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height2.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume2.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height3.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume3.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height4.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume4.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height5.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume5.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height6.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume6.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height7.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume7.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height8.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume8.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_height9.setText(strings[n++]);
                            if (strings.length >= n+1) m_text_volume9.setText(strings[n++]);
                        }
                    }
                }
        // Re-enables the button that the click handler disabled. This runs before the toast, since
        // the whole handler is synchronous.
        button_paste.setEnabled(true);
            if(flag){
                showToast("Set Ok");
            }else{
                showToast("fail");
            }
    }

    /**
     * Connects only when the intent carries an address. Without one, only a log line is written
     * and the screen stays unfilled.
     */
    private void init(){
        if (getIntent()!=null)address= getIntent().getStringExtra("address");
        if (address == null) {
            LogUtil.d("mac address is null");
        } else {
            connect();
        }
    }

    /**
     * Takes the address from the intent instead of the field, and prints any exception instead of
     * passing it on.
     */
    private void disconnect(){
        try {
            CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address"),true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the connection and handles every callback on the UI thread. Success hides the loading
     * dialog and starts getTargetImageInfo(). Error, invalid device, timeout and disconnect all
     * hide the dialog and finish the screen, so any later disconnect, including the one from
     * onBackPressed, closes it too. A BLELibException thrown by connect() itself is only printed.
     */
    private void connect() {
        try {
            CH573OTAManager.getInstance().connect(address, 25000L, new ConnectStatus() {

                //回调
                @Override
                public void OnError(Throwable throwable) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            finish();
                        }
                    });
                }

                //设备正在连接
                @Override
                public void OnConnecting() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtil.getInstance().showLoadingDialog(MainActivity088.this, getString(R.string.connecting));
                        }
                    });
                }

                //设备连接成功，并回调MAC地址
                @Override
                public void OnConnectSuccess(String macAddress) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            // getTargetImageInfo() is the only step after connecting; the poll
                            // starts from its completion.
                            getTargetImageInfo();
                        }
                    });
                }

                //未扫描到设备
                @Override
                public void onInvalidDevice(String macAddress) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            try {
                                // The only failure callback that also disconnects before
                                // finishing.
                                CH573OTAManager.getInstance().disconnect(address,false);
                            } catch (BLELibException e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                }

                //连接超时
                @Override
                public void OnConnectTimeout(String macAddress) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            finish();
                        }
                    });
                }

                //断开蓝牙成功
                @Override
                public void OnDisconnect(String macAddress, int status) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            DialogUtil.getInstance().hideLoadingDialog();
                            finish();
                        }
                    });
                }
            });
        } catch (BLELibException e) {
            e.printStackTrace();
        }
    }

    // periodically refreshes the live readings while connected
    private Runnable update_ble_data_Runnable=new Runnable(){
        @Override
        public void run() {
            // Each tick starts one read on a new thread and posts the next tick right away,
            // without waiting for that read to finish.
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                    // The stream completes only when connected, a frame came back and no command is
                    // running, so a command's values are not overwritten before they are sent.
                    // Otherwise it neither completes nor errors, and the readings simply stay
                    // unchanged until a later tick.
                    if(CH573OTAManager.getInstance().isConnected(address)){
                        // Read on every connected tick, but the frame is applied only while no
                        // command button is disabled.
                        byte[] temp = CH573OTAManager.getInstance().get_fw_config(32768);
                        if (temp != null && all_buttions_is_enable()) {
                            JYFWData088.getInstance().init(temp);
                            emitter.onComplete();
                        }
                    }
                }
            }).subscribeOn(Schedulers.newThread()).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Observer<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }
                        @Override
                        public void onNext(String s) {

                        }
                        @Override
                        public void onError(Throwable e) {
                            DialogUtil.getInstance().hideLoadingDialog();

                        }
                        @Override
                        public void onComplete() {
                            // Temperature and tilt are shown as held in JYFWData088, with unit
                            // signs added. Liquid height and volume are in tenths and divided by
                            // ten.
                            m_text_temperature.setText(String.valueOf(JYFWData088.getInstance().temp)+"℃");
                            m_text_tilt_angle.setText(String.valueOf(JYFWData088.getInstance().tilt)+"°");
                            m_text_FLS_Hex_Data.setText(JYFWData088.getInstance().string_FLS_hex_data);

                            m_text_liguid_height.setText(short_to_string_with_unit(JYFWData088.getInstance().liquid_height));
                            m_text_volume.setText(short_to_string_with_unit(JYFWData088.getInstance().volume));
                            LogUtil.d("m_text_tilt_angle:"+String.valueOf(JYFWData088.getInstance().tilt)+"°");
                        }
                    });
            // Reposted on every tick, connected or not. Only removeCallbacks stops the loop; while
            // disconnected, ticks start a stream that does nothing.
            handler_update_ble_data.postDelayed(this, 300);
        }
    };

    /**
     * Runs once after the first load. It asks JYWebData for firmware work info and a register
     * status for the connected device. When a non-empty hex status comes back, it writes that
     * status to 24576, rereads the image info and reports the new status through get_register_end.
     */
    private void update_register(){
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Runs on the worker thread and reads the image info that getTargetImageInfo()
                // stored.
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(), currentImageInfo.getVersion());
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                if (JYWebData.getInstance().status != null&&!JYWebData.getInstance().status.equals("")) {
                    // hexToBytes turns the status text into the frame bytes that are written.
                    boolean result = CH573OTAManager.getInstance().write_fw_frame(24576, JYWebData.hexToBytes(JYWebData.getInstance().status));
                    if (result) {
                        currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        // A null reread ends with onError before the status is cleared. After a
                        // write that returned false, the status is cleared without a reread.
                        if (currentImageInfo == null) {
                            emitter.onError(new Throwable("loading fail"));
                            return;
                        }
                        JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac, currentImageInfo.getStatus());
                    }
                    JYWebData.getInstance().status=null;
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String s) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both outcomes rebuild the menu, so the version title and OTA item update
                        // even when registration fails.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onComplete() {
                        invalidateOptionsMenu();
                    }
                });
    }


    //取得升级前固件信息
    private void getTargetImageInfo() {
        // Loads the device state after connecting. It reads the image info first, then the frames
        // at 32768, 32816, 32832, 32848 and 32864 in that order, and init() merges each one into
        // JYFWData088. Any null result ends in onError, which only logs; the fields then keep
        // their layout text and the poll never starts, since only onComplete schedules it.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                //要先调用一次Get取得旧固件信息
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                if (currentImageInfo == null) {
                    emitter.onError(new Throwable("get fail"));
                    return;
                }
                // The versions are kept in JYWebData for the OTA dialog and the menu title.
                JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());
                // Takes the third dot-separated part of the hardware version, so "1.0.2" gives 2.
                // Fewer than three parts, or a part that is not a number, throws, and
                // Observable.create turns that into onError.
                JYFWData088.getInstance().hw_patch=(byte) Integer.parseInt((currentImageInfo.getVersionHW().split("\\.")[2]));
                byte[] temp = CH573OTAManager.getInstance().get_fw_config(32768);
                if(temp!=null) {
                    JYFWData088.getInstance().init(temp);
                    temp = CH573OTAManager.getInstance().get_fw_config(32816);
                    if(temp!=null) {
                        JYFWData088.getInstance().init(temp);
                        temp = CH573OTAManager.getInstance().get_fw_config(32832);
                        if(temp!=null) {
                            JYFWData088.getInstance().init(temp);
                            temp = CH573OTAManager.getInstance().get_fw_config(32848);
                            if(temp!=null) {
                                JYFWData088.getInstance().init(temp);
                                temp = CH573OTAManager.getInstance().get_fw_config(32864);
                                if(temp!=null) {
                                    JYFWData088.getInstance().init(temp);

                                    emitter.onComplete();
                                    return;

                            }
                        }
                    }
                }
            }
            // Reached when any of the five frame reads returns null.
            emitter.onError(new Throwable("连接失败"));
          }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String s) {
            }

            @Override
            public void onError(Throwable e) {
                // A failed load only writes this log line; the screen stays open without polling
                // or version data.
                LogUtil.d(e.getMessage());
            }

            @Override
            public void onComplete() {
                // Patch 2 or more shows the baud rate and net address rows. Their values below are
                // filled only when the views' own visibility flags are VISIBLE.
                if(JYFWData088.getInstance().hw_patch>=2){
                    tablerow_serial_baud_rate.setVisibility(View.VISIBLE);
                    tablerow_net_address.setVisibility(View.VISIBLE);
                }

                m_text_temperature.setText(String.valueOf(JYFWData088.getInstance().temp)+"℃");
                m_text_tilt_angle.setText(String.valueOf(JYFWData088.getInstance().tilt)+"°");
                m_text_FLS_Hex_Data.setText(JYFWData088.getInstance().string_FLS_hex_data);

                m_text_liguid_height.setText(short_to_string_with_unit(JYFWData088.getInstance().liquid_height));
                m_text_volume.setText(short_to_string_with_unit(JYFWData088.getInstance().volume));

                m_text_tank_height.setText(short_to_string_with_unit(JYFWData088.getInstance().tank_height));
                // The filter value is used directly as the position; this works because list entry
                // i holds i.
                spinner_filter.setSelection(JYFWData088.getInstance().filter);
                // Checks the spinner's own flag, not that of its row.
                if( spinner_baud_rate.getVisibility()==View.VISIBLE){
                    for(int i=0; i< spinner_baud_rate.getCount(); i++){
                        if( spinner_baud_rate.getItemAtPosition(i).toString().equals(String.valueOf(JYFWData088.getInstance().baudrate))){
                            spinner_baud_rate.setSelection(i);
                            break;
                        }
                    }
                }
                if(m_text_net_address.getVisibility()==View.VISIBLE){
                    m_text_net_address.setText(String.valueOf(JYFWData088.getInstance().net_address));
                }

                m_text_height0.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[0]));
                m_text_height1.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[1]));
                m_text_height2.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[2]));
                m_text_height3.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[3]));
                m_text_height4.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[4]));
                m_text_height5.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[5]));
                m_text_height6.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[6]));
                m_text_height7.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[7]));
                m_text_height8.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[8]));
                m_text_height9.setText(short_to_string_with_unit(JYFWData088.getInstance().k_height[9]));

                m_text_volume0.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[0]));
                m_text_volume1.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[1]));
                m_text_volume2.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[2]));
                m_text_volume3.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[3]));
                m_text_volume4.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[4]));
                m_text_volume5.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[5]));
                m_text_volume6.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[6]));
                m_text_volume7.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[7]));
                m_text_volume8.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[8]));
                m_text_volume9.setText(short_to_string_with_unit(JYFWData088.getInstance().k_volume[9]));

                // Built here, but it appears in the menu only after update_register() calls
                // invalidateOptionsMenu().
                current_version = "App:" + getVersionName(getApplicationContext()) + "\r\n " + JYWebData.getInstance().getHWVersion() + "\r\n " + JYWebData.getInstance().getSWVersion();
                // Registration runs on its own thread after the screen has been filled.
                update_register();
                // The first poll starts 500 ms after the initial load, unless the screen was closed
                // meanwhile. After that, the runnable reschedules itself every 300 ms.
                if(!isDestroyed()) handler_update_ble_data.postDelayed(update_ble_data_Runnable, 500);
            }
  });
    }
    /**
     * 获取 app 的 version name
     *
     * @param context 需要上下文
     * @return versionName
     */
    public String getVersionName(Context context) {
        // Returns "" when the package lookup fails, in which case the version title shows "App:"
        // with nothing after it.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Can be called from worker or main threads; the toast is always created on the UI thread.
     */
    private void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity088.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
