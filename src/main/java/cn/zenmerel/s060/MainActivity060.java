/*
 * Connects over BLE to the device whose MAC address arrives in the "address" intent extra, reads
 * its configuration string into the JYFWData060 singleton, and shows it as spinners, numeric
 * fields and a list of control entries that can be edited and sent back. Control runs onCreate,
 * initWidget, init, connect; a successful connect starts getTargetImageInfo, which fills the
 * screen and then chains update_register. The UI and the JYFWData060 singleton hold the same
 * values, and each edit path updates both. Menu items depend on the ConfigData mode.
 * Configurations can be saved as files named displayName`HWVersion and later written to a device
 * with the same hardware version, then read back to check them.
 */
package cn.zenmerel.s060;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import cn.zenmerel.s060.other.CtrlConfig;
import cn.zenmerel.s060.ui.ConfigAdapter;
import cn.zenmerel.s060.ui.ConfigItemFragment;

import com.pritetor.ui.ConfigData;
import com.pritetor.ui.DialogUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

/**
 * Screen for one device session: any connection failure or disconnect finishes the activity, and
 * so does returning from the OTA screen it opens.
 */
public class MainActivity060 extends AppCompatActivity {


    /**
     * Opens an empty config editor; accepted entries are appended until the list holds 30.
     */
    private Button add;

    /**
     * Stays disabled until getTargetImageInfo has loaded the device configuration, so button_apply
     * cannot send values before any have been read.
     */
    private Button apply;

    /**
     * These four fields are parsed with Integer.parseInt in button_apply, and refilled from
     * JYFWData060 after each load or verified write.
     */
    private TextView tv_sensor_update_frequency;
    private TextView tv_scan_duration;
    private TextView tv_scan_retries;
    private TextView tv_rs232_out_period;
    private Spinner spinner_com_baudrate;
    private Spinner spinner_mode;
    /**
     * The selected position, not the text, is stored as JYFWData060.model, so the order of this
     * list sets the mode codes (position 0 is "ble com").
     */
    private ArrayList<String> spinner_mode_list;
    /**
     * Entries are compared as strings against the stored baud rate; indexOf("" + 115200) gives
     * position 1.
     */
    private ArrayList<String> spinner_com_baudrate_list;

    /**
     * Made visible only when the hardware version starts with "HW0.64." or sw_minor is at least 1;
     * otherwise the mode is sent as whatever JYFWData060.model holds.
     */
    private LinearLayout linearLayout_model;

    /**
     * Kept invisible until the device configuration has been read, so no stale values are shown or
     * edited.
     */
    private LinearLayout llayout_content;
    /**
     * MAC address from the intent; every connect, disconnect and isConnected call uses it, and
     * init skips connecting when it is null.
     */
    private String address;

    /**
     * The list shown here and JYFWData060.ctrl_config_list are kept index-aligned: every add, edit
     * and delete updates both at the same position.
     */
    RecyclerView configListView;
    ConfigAdapter configListAdapter;

    /**
     * Filled on a background thread in getTargetImageInfo and fetched again in update_register
     * after a register write.
     */
    private CurrentImageInfo currentImageInfo;

    /**
     * Used as the title of the disabled version menu item; it stays null until getTargetImageInfo
     * completes.
     */
    private String current_version;
    /**
     * Set just before the OTA screen is started so onResume can finish this activity on return.
     */
    private boolean to_ota_activity=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Reset on each creation so the first onResume does not finish the screen.
        to_ota_activity=false;
        setContentView(R.layout.activity_060);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // The title stays empty without an address; with one, JYWebData supplies the advertised
        // name for it.
        String title="";
        if (getIntent()!=null){
            address = getIntent().getStringExtra("address");
        }
        if (address!=null){
            title= JYWebData.getInstance().get_advert_name(address);
        }

        toolbar.setTitle(title);
        // The subtitle falls back to "" so a missing extra does not show the text "null".
        if (getIntent()!=null) {
            address= getIntent().getStringExtra("address");
            toolbar.setSubtitle(address==null ? "" : address);
        }
        // The toolbar is installed after its title and subtitle are set, so they show as given.
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Views must exist before init, because the connect callbacks and the loaders they start
        // write into them.
        initWidget();
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main_060, menu);
        // ble_keep_alive returns false, so the else branch runs: connect is hidden and disconnect
        // keeps its visibility from the menu layout.
        if (ble_keep_alive()){
            MenuItem _item = menu.findItem(R.id.connect);
            if (_item != null) {
                _item.setVisible(!CH573OTAManager.getInstance().isConnected(address));
            }
            _item = menu.findItem(R.id.disconnect);
            if (_item != null) {
                _item.setVisible(CH573OTAManager.getInstance().isConnected(address));
            }
        }else{
            MenuItem _item = menu.findItem(R.id.connect);
            if (_item != null) {
                _item.setVisible(false);
            }
        }

        MenuItem _item = menu.findItem(R.id.ota_update);
        if (_item != null) {
            // The OTA item appears only after JYWebData holds a non-empty firmware_id, which
            // update_register refreshes the menu for.
            _item.setVisible(!JYWebData.getInstance().firmware_id.equals(""));
        }

        _item = menu.findItem(R.id.version);
        if (_item != null) {
            // Three lines (app, hardware and software versions) built in getTargetImageInfo;
            // disabled so it only displays.
            _item.setTitle(current_version);
            _item.setEnabled(false);
        }

        _item = menu.findItem(R.id.write_dev);
        if (_item != null) {
            // The title shows the selected file's name up to the first backtick, e.g. "office`HWx"
            // becomes "Write Device - office".
            _item.setVisible(ConfigData.getInstance().isSettingsMode() || ConfigData.getInstance().isWorkMode());
            if (_item.isVisible()) {
                String selectedFile = ConfigData.getInstance().getSelectedSettingsFile();
                if (selectedFile != null && !selectedFile.isEmpty()) {
                    String displayName = selectedFile.split("`")[0];
                    _item.setTitle("Write Device - " + displayName);
                } else {
                    _item.setTitle("Write Device");
                }
            }
        }

        _item = menu.findItem(R.id.save);
        if (_item != null) {
            // Saving needs settings mode, while choosing and writing a file also work in work
            // mode.
            _item.setVisible(ConfigData.getInstance().isSettingsMode());
        }

        _item = menu.findItem(R.id.select_settings);
        if (_item != null) {
            _item.setVisible(ConfigData.getInstance().isSettingsMode() || ConfigData.getInstance().isWorkMode());
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Up navigation goes through onBackPressed so the BLE link is cancelled and disconnected
        // first.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.connect) {
            connect();
        } else if (id == R.id.disconnect) {
            try {
                // Any running operation is cancelled before the link is dropped.
                CH573OTAManager.getInstance().cancel();
                CH573OTAManager.getInstance().disconnect(address, false);
            } catch (BLELibException e) {
                e.printStackTrace();
            }
        }else if (id == R.id.s060_login){
            // The login result sets the mode inside ConfigData; the menu is rebuilt on both
            // outcomes because save, select and write visibility depend on that mode.
            DialogUtil.getInstance().showLoginDialog(MainActivity060.this,new DialogUtil.ILoginResult(){
                @Override
                public void onLogin(String username, String password) {
                    if (ConfigData.getInstance().checkLogin(username, password)) {
                        if (ConfigData.getInstance().isSettingsMode()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("Settings mode enabled");
                                }
                            });

                        } else if (ConfigData.getInstance().isWorkMode()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showToast("Work mode enabled");
                                }
                            });

                        }
                        invalidateOptionsMenu(); // 登录成功后刷新菜单
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Login failed");
                            }
                        });

                        invalidateOptionsMenu(); // 登录失败也刷新菜单
                    }
                }

                @Override
                public void onCancel() {
                    // 用户取消登录
                }
            });

        } else if (id == R.id.save) {
            // 保存配置
            DialogUtil.getInstance().showSaveDialog(MainActivity060.this, new DialogUtil.ISaveResult() {
                @Override
                public void onSave(String filename) {
                    // An empty name is rejected before any file is created.
                    if (filename.isEmpty()){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast("Filename cannot be empty");
                            }
                        });

                        return;
                    }

                    // The content is built from the JYFWData060 singleton, so field edits that
                    // were not yet sent with apply are not part of the saved file.
                    String settings = JYFWData060.getInstance().MakeCode();
                    // The hardware version is appended once as a suffix, e.g. "office" with
                    // version "HWx" becomes "office`HWx", while "office`HWx" stays as it is;
                    // writeDeviceFromSettingsFile checks this suffix before writing.
                    String tail = "`"+JYWebData.getInstance().getHWVersion();
                    final String filename_src = filename;
                    final String filename_dst = filename.endsWith(tail) ? filename : filename + tail;

                    // File I/O runs on the io scheduler and the result is delivered on the main
                    // thread.
                    io.reactivex.Observable.create(new ObservableOnSubscribe<Boolean>() {
                        @Override
                        public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                            try {
                                // The directory lies under the app's external files area; the
                                // existence check after mkdirs catches both a null dir and a
                                // failed create.
                                File dir = getExternalFilesDir("Settings");
                                // 确保目录存在
                                if (dir != null && !dir.exists()) {
                                    dir.mkdirs();
                                }

                                LogUtil.d("save dir: " + (dir == null ? "null" : filename_src));
                                if (dir == null || !dir.exists()) {
                                    throw new Exception("Failed to get save directory");
                                }

                                // FileWriter without append replaces an existing file of the same
                                // name.
                                File file = new File(dir, filename_dst);
                                LogUtil.d("Writing file: " + file.getAbsolutePath());

                                // try-with-resources closes the writer even when write throws; the
                                // exception then reaches onError.
                                try (FileWriter writer = new FileWriter(file)) {
                                    writer.write(settings);
                                    writer.flush();
                                }
                                LogUtil.d("File written successfully: " + filename_src);
                                emitter.onNext(true);
                                emitter.onComplete();
                            } catch (Exception e) {
                                emitter.onError(e);
                            }
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onSubscribe(Disposable d) {}

                                @Override
                                public void onNext(Boolean success) {
                                    // The toast shows the name as typed, without the hardware
                                    // suffix.
                                    showToast("Saved: " + filename_src);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showToast("Failed: " + e.getMessage());
                                }

                                @Override
                                public void onComplete() {}
                            });
                }

                @Override
                public void onCancel() {
                }
            });

        } else if (id == R.id.select_settings) {
            // 选择已保存的配置文件
            File dir = getExternalFilesDir("Settings");
            if (dir != null && dir.exists()) {
                // listFiles returns null on an I/O error, which is treated like an empty folder.
                File[] files = dir.listFiles();
                if (files != null && files.length > 0) {
                    // 过滤出文件
                    final ArrayList<File> fileList = new ArrayList<>();
                    // Only regular files are listed; subfolders are skipped.
                    for (File f : files) {
                        if (f.isFile()) {
                            fileList.add(f);
                        }
                    }

                    if (!fileList.isEmpty()) {
                        // 提取显示名称
                        final String[] displayNames = new String[fileList.size()];
                        for (int i = 0; i < fileList.size(); i++) {
                            String fileName = fileList.get(i).getName();
                            // The display name is the text before the first backtick; a name
                            // without one is shown whole.
                            String[] parts = fileName.split("`");
                            displayNames[i] = parts[0];
                        }

                        // 一次性创建对话框并显示
                        final AlertDialog dialog = new AlertDialog.Builder(this).create();
                        dialog.show();
                        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        dialog.getWindow().setContentView(R.layout.dialog_select_settings);

                        RecyclerView recyclerView = dialog.findViewById(R.id.list);
                        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false));
                        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

                        final FileListSettingsAdapter adapter = new FileListSettingsAdapter(displayNames);
                        recyclerView.setAdapter(adapter);

                        // 设置点击和删除事件
                        adapter.setOnItemClickListener(new FileListSettingsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // The full file name, hardware suffix included, is stored so
                                // writeDeviceFromSettingsFile can check it later.
                                String fileName = fileList.get(position).getName();
                                com.pritetor.ui.ConfigData.getInstance().setSelectedSettingsFile(fileName);
                                showToast("Selected: " + adapter.names[position]);
                                invalidateOptionsMenu();
                                dialog.dismiss();
                            }
                        });

                        adapter.setOnDeleteClickListener(new FileListSettingsAdapter.OnDeleteClickListener() {
                            @Override
                            public void onDeleteClick(final int position) {
                                new AlertDialog.Builder(MainActivity060.this)
                                        .setMessage("Delete this settings file?")
                                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int which) {
                                                // position comes from the last bind; fileList and
                                                // adapter.names stay in the same order, so it names
                                                // the same file.
                                                File fileToDelete = fileList.get(position);
                                                if (fileToDelete.delete()) {
                                                    // 从列表中移除该文件
                                                    fileList.remove(position);

                                                    // 重新构建 displayNames 数组
                                                    String[] newDisplayNames = new String[fileList.size()];
                                                    for (int i = 0; i < fileList.size(); i++) {
                                                        String fileName = fileList.get(i).getName();
                                                        String[] parts = fileName.split("`");
                                                        newDisplayNames[i] = parts[0];
                                                    }

                                                    // 更新adapter的数据
                                                    adapter.names = newDisplayNames;
                                                    adapter.notifyDataSetChanged();

                                                    // When the last file is deleted the dialog closes,
                                                    // since nothing is left to choose.
                                                    if (fileList.isEmpty()) {
                                                        // 如果列表为空，关闭主对话框
                                                        dialog.dismiss();
                                                        showToast("No saved settings");
                                                    } else {
                                                        // 如果还有文件，显示删除成功消息
                                                        showToast("Deleted");
                                                    }
                                                } else {
                                                    showToast("Failed to delete");
                                                }
                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();
                            }
                        });

                        // 关闭按钮
                        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        showToast("No saved settings");
                    }
                } else {
                    showToast("No saved settings");
                }
            } else {
                showToast("No saved settings");
            }

        } else if (id == R.id.write_dev) {
            // 写配置到设备
            String selectedFile = ConfigData.getInstance().getSelectedSettingsFile();
            // The file name comes from ConfigData, set in the select dialog; without one nothing
            // is written.
            if (selectedFile != null && !selectedFile.isEmpty()) {
                writeDeviceFromSettingsFile(selectedFile);
            } else {
                showToast("No settings file selected");
            }

        } else if (id == R.id.ota_update) {
            // The dialog compares the device software version with the server's; confirming opens
            // the OTA screen for the same address.
            DialogUtil.getInstance().showSimpleDialog(this, "current version:"+
                            JYWebData.getInstance().getSWVersion()+"\r\nlatest  version:"+
                            JYWebData.getInstance().getSWVersionServer()+"\r\nWhether to upgrade to the latest version?"
                    , "Yes", "No", new DialogUtil.IResult() {
                        @Override
                        public void onContinue() {
                            // Set before startActivity so the onResume that follows the return
                            // finishes this screen.
                            to_ota_activity=true;
                            Intent intent = new Intent(MainActivity060.this, MainActivityOta.class);
                            intent.putExtra("address", address);
                            startActivity(intent);

                        }
                        @Override
                        public void onCancel() {

                        }
                    });

        }

        // Every branch falls through to the superclass, which handles any other item ids.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the OTA screen returns, this screen closes instead of showing configuration that
        // the firmware change may have made out of date.
        if (to_ota_activity){
            to_ota_activity=false;
            finish();
        }
        LogUtil.d("onResume");
    }

    @Override
    public void onBackPressed() {
        // The link is cancelled and dropped before the activity leaves; onDestroy repeats the
        // disconnect with true if it is still connected.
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
        // Checks the connection again so leaving by any other route also releases the link.
        if (CH573OTAManager.getInstance().isConnected(address)) {
            try {
                CH573OTAManager.getInstance().disconnect(address, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initWidget()
    {
        linearLayout_model=findViewById(R.id.linearLayout_model);
        // INVISIBLE keeps the row's space in the layout while it is hidden.
        linearLayout_model.setVisibility(View.INVISIBLE);

        llayout_content=findViewById(R.id.content);
        llayout_content.setVisibility(View.INVISIBLE);
        add = findViewById(R.id.btn_add_sensor);
        apply = findViewById(R.id.btn_apply);

        spinner_com_baudrate=findViewById(R.id.spinner_com_baudrate);
        // These strings are turned into ints in button_apply, so each entry must stay a plain
        // number.
        spinner_com_baudrate_list = new ArrayList<>(Arrays.asList("9600","115200"));
        ArrayAdapter com_baudrate_adapter = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_com_baudrate_list);
        com_baudrate_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_com_baudrate.setAdapter(com_baudrate_adapter);

        spinner_mode=findViewById(R.id.spinner_mode);
        spinner_mode_list = new ArrayList<>(Arrays.asList("ble com","ble key","tire pressure","NBLE","Russia"));
        ArrayAdapter mode_adapter = new ArrayAdapter<>(this, R.layout.ble_device_select_item, spinner_mode_list);
        mode_adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        spinner_mode.setAdapter(mode_adapter);

        tv_sensor_update_frequency=findViewById(R.id.m_editTextNum_radius);
        tv_scan_duration=findViewById(R.id.editTextNum_scan_duration);
        tv_scan_retries=findViewById(R.id.editTextNum_scan_retries);
        tv_rs232_out_period=findViewById(R.id.editTextNum_rs232_out_period);

        configListView = findViewById(R.id.id_configListView);

        // Tapping an entry opens the editor on a copy placed at the same index; OK replaces that
        // index in both the adapter and JYFWData060, and delete removes it from both.
        configListAdapter = new ConfigAdapter(this, new ConfigAdapter.Listener() {
            @Override
            public void onClick(final CtrlConfig config) {
                final ConfigItemFragment config_item_fragment = ConfigItemFragment.newInstance(config,false);
                // The index is taken once, when the editor opens, and both callbacks use it.
                final int pos = configListAdapter.getItemPosition(config);

                config_item_fragment.show(getSupportFragmentManager(), FileListDialog.class.getSimpleName());

                config_item_fragment.setOkOnClickListener(new ConfigItemFragment.OnBtnClickListener() {
                    @Override
                    public void onClick() {
                        configListAdapter.update(config_item_fragment.get_ctrl_config(), pos);
                        JYFWData060.getInstance().ctrl_config_list.set(pos,config_item_fragment.get_ctrl_config());
                    }
                });

                config_item_fragment.setDelOnClickListener(new ConfigItemFragment.OnBtnClickListener() {
                    @Override
                    public void onClick() {
                        configListAdapter.delete(pos);
                        JYFWData060.getInstance().ctrl_config_list.remove(pos);
                    }
                });
            }
        });

        // Sending is confirmed in a dialog first; button_apply does the work on a new thread.
        apply.setEnabled(false);
        apply.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                DialogUtil.getInstance().showSimpleDialog(MainActivity060.this, "apply to ble controller？", "Yes", "No", new DialogUtil.IResult() {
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
                // The model is taken from the spinner only when its row is visible, else set to 0,
                // and this happens before the editor opens.
                if (linearLayout_model.getVisibility() == View.VISIBLE) {
                    JYFWData060.getInstance().model = spinner_mode.getSelectedItemPosition();
                } else {
                    JYFWData060.getInstance().model=0;
                }
                final ConfigItemFragment config_item_fragment = ConfigItemFragment.newInstance(new CtrlConfig("",255,0,0,0,0,0,0 ),true);

                config_item_fragment.show(getSupportFragmentManager(), FileListDialog.class.getSimpleName());

                config_item_fragment.setOkOnClickListener(new ConfigItemFragment.OnBtnClickListener() {
                    @Override
                    public void onClick() {
                        // The limit is 30 entries: with 29 the new one goes to index 29 in both
                        // lists; with 30 only the toast appears.
                        if(configListAdapter.getItemCount()<30) {
                            // Passing getItemCount as the index adds the entry at the end,
                            // matching the add to ctrl_config_list below.
                            configListAdapter.update(config_item_fragment.get_ctrl_config(), configListAdapter.getItemCount());
                            JYFWData060.getInstance().ctrl_config_list.add(config_item_fragment.get_ctrl_config());
                        }else{
                            showToast("max is 30");
                        }
                    }
                });
            }
        });
    }

    private void button_apply(){
        // Runs on a new thread; an empty or non-numeric field makes Integer.parseInt throw, and
        // RxJava routes that to onError, which toasts the exception's message.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // All screen values are copied into JYFWData060 first, so MakeCode serialises what
                // the user sees, e.g. spinner text "115200" becomes 115200.
                JYFWData060.getInstance().model=spinner_mode.getSelectedItemPosition();
                JYFWData060.getInstance().spinner_com_baudrate=Integer.parseInt(spinner_com_baudrate.getSelectedItem().toString());
                JYFWData060.getInstance().sensor_update_frequency=Integer.parseInt(tv_sensor_update_frequency.getText().toString());
                JYFWData060.getInstance().scan_duration=Integer.parseInt(tv_scan_duration.getText().toString());
                JYFWData060.getInstance().scan_retries=Integer.parseInt(tv_scan_retries.getText().toString());
                JYFWData060.getInstance().rs232_frame_period=Integer.parseInt(tv_rs232_out_period.getText().toString());

                // The serialised string is written as bytes at argument 0, the same argument
                // read_fw_config060 reads from; a false result becomes "Failed!".
                if(CH573OTAManager.getInstance().write_fw_config060(0,JYFWData060.getInstance().MakeCode().getBytes())){
                    emitter.onComplete();
                }else{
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
                    public void onNext(String value) {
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
     * The address is read again from the intent; without it the screen stays with its content
     * hidden and nothing connects.
     */
    private void init() {
        if (getIntent()!=null) {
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
            // This overload passes true and takes the address from the intent instead of the
            // address field.
            CH573OTAManager.getInstance().disconnect(getIntent().getStringExtra("address"), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connect() {
        try {
            // Each callback moves to the UI thread before touching dialogs or the activity. Error,
            // invalid device, timeout and disconnect all finish the screen; only success loads
            // data.
            CH573OTAManager.getInstance().connect(address, 25000L, new ConnectStatus() {
                @Override
                public void OnError(Throwable throwable) {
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
                            DialogUtil.getInstance().showLoadingDialog(MainActivity060.this, getString(R.string.connecting));
                        }
                    });
                }
                @Override
                public void OnConnectSuccess(String macAddress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Loading starts right after connecting; the menu is rebuilt so
                            // connection-dependent items update.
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
                                // An invalid device is dropped before the screen closes.
                                CH573OTAManager.getInstance().disconnect(address,false);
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
                            invalidateOptionsMenu();
                            finish();
                        }
                    });
                }
                @Override
                public void OnDisconnect(String mac, int status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            invalidateOptionsMenu();
                            // A later disconnect also closes the screen, so it never shows a
                            // device that is no longer linked.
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
     * Runs after the configuration is loaded. JYWebData is queried with the hardware version,
     * software version and device status; a non-empty hex status is written as a frame at 0x6000,
     * then the image info is read again and reported with get_register_end.
     */
    private void update_register(){
        io.reactivex.Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                JYWebData.getInstance().get_firmware_work_info(currentImageInfo.getVersionHW(),currentImageInfo.getVersion());
                JYWebData.getInstance().get_register(JYWebData.getInstance().connected_mac,currentImageInfo.getStatus());

                // After a frame write, successful or not, status is set to null so the next call
                // does not write it again.
                if(JYWebData.getInstance().status!=null && !JYWebData.getInstance().status.equals("")){
                    if(CH573OTAManager.getInstance().write_fw_frame(0x6000,JYWebData.hexToBytes(JYWebData.getInstance().status))){
                        currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                        if (currentImageInfo != null) {
                            JYWebData.getInstance().get_register_end(JYWebData.getInstance().connected_mac,currentImageInfo.getStatus());
                        }else{
                            // Returns before status is cleared, so status keeps its value in this
                            // case. An error from this chain still refreshes the menu below.
                            emitter.onError(new Throwable("loading fail"));
                            return;
                        }
                    }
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
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both outcomes rebuild the menu, because the queries above can change
                        // firmware_id and so whether OTA is offered.
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onComplete() {

                        invalidateOptionsMenu();
                    }
                });
    }
    /**
     * Reads the image info and the configuration on a new thread, then fills the screen on the
     * main thread and chains update_register.
     */
    private void getTargetImageInfo() {
        io.reactivex.Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // A null result goes to onError, which only logs, so the content stays hidden and
                // apply stays disabled.
                currentImageInfo = CH573OTAManager.getInstance().getCurrentImageInfo();
                if (currentImageInfo != null) {
                    JYWebData.getInstance().setHWVersion(currentImageInfo.getVersionHW());
                    JYWebData.getInstance().setSWVersion(currentImageInfo.getVersion());
                    // sw_minor is the second dot-separated part, e.g. "1.2.3" gives 2; a version
                    // with no dot throws, and the exception goes to onError.
                    JYWebData.getInstance().sw_minor = (byte) Integer.parseInt(currentImageInfo.getVersion().split("\\.")[1]);

                    // A null read leaves JYFWData060 as it was; otherwise init parses the device
                    // string into its fields and the control list.
                    byte[] b = CH573OTAManager.getInstance().read_fw_config060(0);
                    if(b!=null){
                        JYFWData060.getInstance().init(new String(b));
                    }
                } else {
                    emitter.onError(new Throwable("get fail"));
                    return;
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
                    public void onNext(String value) {

                    }

                    @Override
                    public void onError(Throwable e) {

                        LogUtil.d(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                        // The mode row appears for hardware starting "HW0.64." or for software
                        // with minor at least 1, e.g. "1.1"; only then is the stored model
                        // selected.
                        if (JYWebData.getInstance().getHWVersion().startsWith("HW0.64.") || JYWebData.getInstance().sw_minor>=1) {
                            linearLayout_model.setVisibility(View.VISIBLE);
                            spinner_mode.setSelection(JYFWData060.getInstance().model);
                        } else {
                            linearLayout_model.setVisibility(View.INVISIBLE);
                        }

                        // The stored rate is matched by text, e.g. 9600 gives position 0.
                        spinner_com_baudrate.setSelection(spinner_com_baudrate_list.indexOf("" + JYFWData060.getInstance().spinner_com_baudrate));
                        tv_sensor_update_frequency.setText("" + JYFWData060.getInstance().sensor_update_frequency);
                        tv_scan_duration.setText("" + JYFWData060.getInstance().scan_duration);
                        tv_scan_retries.setText("" + JYFWData060.getInstance().scan_retries);
                        tv_rs232_out_period.setText("" + JYFWData060.getInstance().rs232_frame_period);
                        configListAdapter.update(JYFWData060.getInstance().ctrl_config_list);

                        // This is the only place apply is enabled and the content made visible, so
                        // both need a successful load first.
                        apply.setEnabled(true);
                        llayout_content.setVisibility(View.VISIBLE);

                        // The version text is built before update_register, whose menu refresh
                        // then shows it as the version item's title.
                        current_version = "App:"+getVersionName(MainActivity060.this.getApplicationContext())+"\r\n "+JYWebData.getInstance().getHWVersion() + "\r\n "+JYWebData.getInstance().getSWVersion();
                        update_register();
                    }
                });
    }

    /**
     * Returns "" when the package lookup fails, so the version text never contains null.
     */
    public String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        String version = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(),0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
    
    // 显示 Toast 消息
    private void showToast(final String message) {
        // Posts to the UI thread so background observers, such as the write and verify path, can
        // call it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity060.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 从保存的配置文件写入设备（写入后读回验证）
     */
    private void writeDeviceFromSettingsFile(final String fileName) {
        // Nothing is read or written unless the device is linked.
        if (!CH573OTAManager.getInstance().isConnected(address)) {
            showToast("Device not connected");
            return;
        }

        // 检查配置文件的HW版本是否匹配当前设备HW版本
        // 文件名格式: displayName`HWVersion
        int separatorIndex = fileName.lastIndexOf('`');
        if (separatorIndex < 0) {
            showToast("Invalid settings file format: missing hardware version");
            return;
        }
        String fileHwVersion = fileName.substring(separatorIndex + 1);
        String deviceHwVersion = JYWebData.getInstance().getHWVersion();
        // The suffix must equal the device's hardware version exactly; otherwise the write is
        // refused.
        if (!fileHwVersion.equals(deviceHwVersion)) {
            showToast("HW version mismatch: file=" + fileHwVersion + ", device=" + deviceHwVersion);
            return;
        }

        // Hidden in onNext after the write, or in onError.
        DialogUtil.getInstance().showLoadingDialog(this, "Writing to device...");

        // The file is read on the io scheduler and onNext runs on a new thread, so the BLE write
        // and read-back stay off the main thread.
        io.reactivex.Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    // 从文件加载配置
                    File dir = getExternalFilesDir("Settings");
                    File file = new File(dir, fileName);
                    if (!file.exists()) {
                        emitter.onError(new Exception("File not found: " + fileName));
                        return;
                    }

                    // 使用 Scanner 读取整个文件内容
                    Scanner scanner = new Scanner(file).useDelimiter("\\A");
                    String settings = scanner.hasNext() ? scanner.next() : "";
                    scanner.close();
                    emitter.onNext(settings);
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.newThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(String settings) {
                        // 写入配置
                        boolean writeSuccess = CH573OTAManager.getInstance()
                                .write_fw_config060(0, settings.getBytes());

                        DialogUtil.getInstance().hideLoadingDialog();

                        if (!writeSuccess) {
                            showToast("Write failed");
                            return;
                        }

                        // 立即读回设备确认
                        byte[] verifyBytes = CH573OTAManager.getInstance()
                                .read_fw_config060(0);

                        if (verifyBytes == null) {
                            showToast("Write OK but read-back failed");
                            return;
                        }

                        String deviceSettings = new String(verifyBytes);
                        // Only an exact match updates JYFWData060; a mismatch leaves both the
                        // singleton and the screen unchanged.
                        if (settings.equals(deviceSettings)) {
                            showToast("Write & verify OK: " + fileName);
                            // 更新JYFWData060
                            JYFWData060.getInstance().init(deviceSettings);
                            // 刷新UI显示新设置
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // refreshUI touches views, so it is posted to the UI thread
                                    // from this background observer.
                                    refreshUI();
                                }
                            });
                        } else {
                            showToast("Write OK but verify FAILED");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        DialogUtil.getInstance().hideLoadingDialog();
                        showToast("Error: " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    /**
     * 刷新UI显示当前JYFWData060的值（写入设备后更新UI）
     */
    private void refreshUI() {
        // Unlike the load path this only shows the mode row, never hides it, and leaves apply and
        // the content area as they are.
        if (JYWebData.getInstance().getHWVersion().startsWith("HW0.64.") || JYWebData.getInstance().sw_minor >= 1) {
            linearLayout_model.setVisibility(View.VISIBLE);
            spinner_mode.setSelection(JYFWData060.getInstance().model);
        }
        spinner_com_baudrate.setSelection(spinner_com_baudrate_list.indexOf("" + JYFWData060.getInstance().spinner_com_baudrate));
        tv_sensor_update_frequency.setText("" + JYFWData060.getInstance().sensor_update_frequency);
        tv_scan_duration.setText("" + JYFWData060.getInstance().scan_duration);
        tv_scan_retries.setText("" + JYFWData060.getInstance().scan_retries);
        tv_rs232_out_period.setText("" + JYFWData060.getInstance().rs232_frame_period);
        // The list is reloaded from the singleton, so the adapter matches ctrl_config_list again
        // after init.
        configListAdapter.update(JYFWData060.getInstance().ctrl_config_list);
    }


    // ========== 设置文件列表适配器（选择配置文件对话框中的列表） ==========
    private static class FileListSettingsAdapter extends RecyclerView.Adapter<FileListSettingsAdapter.MyViewHolder> {
        /**
         * Left package-private so the activity can swap in a rebuilt array after a delete and call
         * notifyDataSetChanged.
         */
        String[] names;
        private OnItemClickListener listener;
        private OnDeleteClickListener deleteListener;

        public interface OnItemClickListener {
            void onItemClick(int position);
        }

        public interface OnDeleteClickListener {
            void onDeleteClick(int position);
        }

        public FileListSettingsAdapter(String[] names) {
            this.names = names;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_settings_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // Both listeners capture the bound position; a full rebind after a delete renumbers
            // them to match the new array.
            holder.name.setText(names[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position);
                    }
                }
            });
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteListener != null) {
                        deleteListener.onDeleteClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null array shows as an empty list instead of throwing.
            return names == null ? 0 : names.length;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        public void setOnDeleteClickListener(OnDeleteClickListener listener) {
            this.deleteListener = listener;
        }

        public static class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            ImageButton btnDelete;
            public MyViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.file);
                btnDelete = view.findViewById(R.id.btn_delete);
            }
        }
    }

    /**
     * Fixed to false; onCreateOptionsMenu takes its else branch because of it.
     */
    private boolean ble_keep_alive(){
        return false;
    }
}
