/*
 * Shows a dialog for editing one control entry. It fills a device spinner, IO and output spinners,
 * and number fields from the entry. Calling get_ctrl_config writes the edited values back into
 * that same entry object. The OK and delete buttons run the callbacks set through
 * setOkOnClickListener and setDelOnClickListener, then close the dialog. Output choices depend on
 * the model in the shared JYFWData060 instance, which has to be loaded before the dialog is built.
 */
package cn.zenmerel.s060.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import cn.zenmerel.blelib.utils.JYWebData;
import cn.zenmerel.s060.JYFWData060;
import cn.zenmerel.s060.R;
import cn.zenmerel.s060.other.CtrlConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigItemFragment extends DialogFragment {
    private View view;

    private Spinner ble0_device;
    private Spinner ble0_io_op;
    private Spinner ble0_output_op;
    private CheckBox connect_sensor;

    private Button btn_ok;
    private Button btn_del;
    /**
     * True for a new entry; it hides the delete button and keeps the delete callback from running.
     */
    private boolean is_add;

    private CtrlConfig ctrl_config;
    /**
     * Device ids offered by the device spinner; their order decides which entry setSelection
     * picks.
     */
    private ArrayList<String> mList;

    EditText number_data_type;
    EditText number_data_offset;
    EditText number_data_size;
    EditText number_value;

    public interface OnBtnClickListener {
        public void onClick();
    }

    private OnBtnClickListener btn_ok_onClickLister = null;
    private OnBtnClickListener btn_del_onClickLister = null;

    public ConfigItemFragment() {
        // The framework recreates a shown dialog through this constructor after a rotation or a
        // restore. It has no entry or listeners then, so onCreateView closes it.
    }

    public ConfigItemFragment(CtrlConfig _ctrl_config, boolean _is_add) {
        ctrl_config = _ctrl_config;
        is_add = _is_add;
    }

    public static ConfigItemFragment newInstance(CtrlConfig ctrl_config, boolean is_add) {
        return new ConfigItemFragment(ctrl_config, is_add);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ctrl_config == null) {
            dismiss();
            return null;
        }
        view = inflater.inflate(R.layout.fragment_config_item, container, false);

        ArrayList<String> ble_devices;
        ble0_device = view.findViewById(R.id.spinner0_ble_device);
        ble0_io_op = view.findViewById(R.id.spinner0_io_op);
        ble0_output_op = view.findViewById(R.id.spinner0_output);
        connect_sensor = view.findViewById(R.id.checkBox_connect);

        // When the entry's id is among the known devices, the spinner selects its index. Otherwise
        // the id is put at the front of the list so it can still be shown, and position 0 selects
        // it. Example: with devices A and B, id B selects index 1 of A, B, while id C gives C, A,
        // B with C selected.
        int position = 0;
        if (!ctrl_config.idstr.equals("")) {
            ble_devices = JYWebData.getInstance().get_ble_devices();
            mList = new ArrayList<>();
            int i;
            for (i = 0; i < ble_devices.size(); i++) {
                if (ctrl_config.idstr.equals(ble_devices.get(i))) {
                    position = i;
                    break;
                }
            }
            if (i == ble_devices.size()) {
                mList.add(ctrl_config.idstr);
            }
            for (i = 0; i < ble_devices.size(); i++) {
                mList.add(ble_devices.get(i));
            }
        } else {
            // An entry without an id selects the first known device.
            mList = JYWebData.getInstance().get_ble_devices();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.ble_device_select_item, mList);
        adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        ble0_device.setAdapter(adapter);
        ble0_device.setSelection(position);

        // The order must match CtrlConfigIO_tip, because the selected index is stored as io_op;
        // index 3 is data greater than value.
        ArrayList<String> array_list = new ArrayList<>(Arrays.asList("io off", "if(data<value) IO ON", "if(data=value) IO ON", "if(data>value) IO ON"
                , "speed value p/km", "tacho value p/r"));
        adapter = new ArrayAdapter<>(getActivity(), R.layout.ble_device_select_item, array_list);
        adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        ble0_io_op.setAdapter(adapter);
        ble0_io_op.setSelection(ctrl_config.io_op);

        // Each model has its own output list, indexed the same way as the matching
        // CtrlConfigRS232_tip mapping, since the selected index becomes rs232_pos. Model 4 offers
        // 14 ids, model 3 offers twenty targets, and all others offer six.
        if(JYFWData060.getInstance().model==4){
            array_list = new ArrayList<>(Arrays.asList("no output", "id01", "id02", "id03", "id04", "id05", "id06", "id07"
                    , "id08", "id09", "id10", "id11", "id12", "id13", "id14")
            );
        } else if(JYFWData060.getInstance().model==3){
            array_list = new ArrayList<>(Arrays.asList("no output", "put on oil1", "put on oil2"
                    , "put on temp1", "put on temp2", "put on key1", "put on key2", "put on key3", "put on key4", "put on key5"
                    , "put on door1", "put on door2", "put on door3", "put on door4", "put on door5", "put on alcohol concentration", "put on alcohol expiration"
                    , "put on heart rate", "put on respiratory rate", "put on charge", "put on soc"
            ));
        } else {
            array_list = new ArrayList<>(Arrays.asList("no output", "put on oil1", "put on oil2"
                    , "put on temp1", "put on temp2", "put on id", "put on Beacon"));
        }
        adapter = new ArrayAdapter<>(getActivity(), R.layout.ble_device_select_item, array_list);
        adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        ble0_output_op.setAdapter(adapter);
        ble0_output_op.setSelection(ctrl_config.rs232_pos);


        number_data_type = view.findViewById(R.id.editText_type);
        number_data_type.setText("" + ctrl_config.data_type);
        number_data_offset = view.findViewById(R.id.editTextNum0_data_offset);
        number_data_offset.setText("" + ctrl_config.data_offset);
        number_data_size = view.findViewById(R.id.editTextNum0_data_size);
        number_data_size.setText("" + ctrl_config.data_size);
        number_value = view.findViewById(R.id.editTextNum0_target_value);
        number_value.setText("" + ctrl_config.value);
        // Checked only when need_connect is 1; get_ctrl_config writes back 1 or 0.
        connect_sensor.setChecked(ctrl_config.need_connect==1?true:false);

        btn_ok = view.findViewById(R.id.btn_ok);//获取id为btn_ok按钮控件
        btn_ok.setOnClickListener(new View.OnClickListener() {//为button按钮设置监听事件
            @Override
            public void onClick(View v) {//重写onClick()方法

                // The callback runs before the dialog closes, so it can still call get_ctrl_config
                // on live views.
                if (btn_ok_onClickLister != null) {
                    btn_ok_onClickLister.onClick();
                }
                getDialog().dismiss();
            }
        });
        btn_del = view.findViewById(R.id.btn_del);
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (is_add == false) {
                    if (btn_del_onClickLister != null) {
                        btn_del_onClickLister.onClick();
                    }
                }
                getDialog().dismiss();
            }
        });
        // A new entry has nothing to delete, so the delete button is hidden.
        if(is_add){
            btn_del.setText("Cancel");
            btn_del.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Overwrites the fields of the entry passed to the constructor and returns that same object,
     * so any list holding it sees the change. Integer.valueOf throws NumberFormatException when a
     * field is empty or not a whole number, and the fields set before that point stay changed.
     */
    public CtrlConfig get_ctrl_config() {
        ctrl_config.idstr = ble0_device.getSelectedItem().toString();
        ctrl_config.data_type = Integer.valueOf(number_data_type.getText().toString());
        ctrl_config.data_offset = Integer.valueOf(number_data_offset.getText().toString());
        ctrl_config.data_size = Integer.valueOf(number_data_size.getText().toString());
        ctrl_config.value = Integer.valueOf(number_value.getText().toString());
        ctrl_config.io_op = ble0_io_op.getSelectedItemPosition();
        ctrl_config.rs232_pos = ble0_output_op.getSelectedItemPosition();
        ctrl_config.need_connect = connect_sensor.isChecked()?1:0;

        return ctrl_config;
    }

    public void setOkOnClickListener(OnBtnClickListener listener) {
        btn_ok_onClickLister = listener;
    }

    public void setDelOnClickListener(OnBtnClickListener listener) {
        btn_del_onClickLister = listener;
    }
}
