/*
 * Shows a dialog that edits one CtrlConfig. onCreateView fills the spinners, text fields and
 * checkbox from the entry. get_ctrl_config writes the chosen values back into that same object, so
 * it needs the views from onCreateView first. The OK and delete buttons run their optional
 * callbacks before the dialog closes, so an OK callback can still read the widgets. In add mode
 * the delete button is hidden and its callback is never run.
 */
package cn.zenmerel.s010.ui;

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
import cn.zenmerel.s010.JYFWData010;
import cn.zenmerel.s010.R;
import cn.zenmerel.s010.other.CtrlConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class ConfigItemFragment extends DialogFragment {
    private View view;
    private Button btn_ok;
    private Button btn_del;
    private boolean is_add;
    private CtrlConfig ctrl_config;
    private ArrayList<String> mList;

    private OnBtnClickListener btn_ok_onClickLister = null;
    private OnBtnClickListener btn_del_onClickLister = null;

    EditText number_data_type;
    EditText number_data_offset;
    EditText number_data_size;
    EditText number_value;
    private CheckBox connect_sensor;
    private Spinner ble0_device;
    private Spinner ble0_io_op;
    private Spinner ble0_output_op;

    public ConfigItemFragment() {
        // The framework recreates a shown dialog through this constructor after a rotation or a
        // restore. It has no entry or listeners then, so onCreateView closes it.
        super();
    }

    public ConfigItemFragment(CtrlConfig ctrl_config, boolean is_add) {
        super();
        this.ctrl_config = ctrl_config;
        this.is_add = is_add;
    }

    public static ConfigItemFragment  newInstance(CtrlConfig ctrl_config, boolean is_add) {
        return new ConfigItemFragment(ctrl_config, is_add);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // idx ends as the device spinner position to select.
        int idx = 0;
        if( ctrl_config == null ) {
            dismiss();
            return null;
        }
        view = inflater.inflate( R.layout.fragment_config_item, container, false);
        ble0_device = view.findViewById(R.id.spinner0_ble_device);
        ble0_io_op = view.findViewById(R.id.spinner0_io_op);
        ble0_output_op = view.findViewById(R.id.spinner0_output);
        connect_sensor = view.findViewById(R.id.checkBox_connect);

        // A non-empty idstr is looked up in the current device list. If found, idx is its index;
        // if not, idstr is put first and selected. For list [A, B], idstr B gives [A, B] with idx
        // 1, and idstr C gives [C, A, B] with idx 0.
        if( ctrl_config.idstr.equals("") == false ) {
            ArrayList<String> list_all = JYWebData.getInstance().get_ble_devices();
            mList = new ArrayList<>();
            for (idx = 0; idx < list_all.size(); idx++) {
                if (ctrl_config.idstr.equals(list_all.get(idx))) {
                    break;
                }
            }
            if (idx == list_all.size()) {
                mList.add(ctrl_config.idstr); // 不在当前设备列表中的设备放在首位并选中
                idx = 0;
            }

            for (int i = 0; i < list_all.size(); i++) {  //子项内容
                mList.add(list_all.get(i));
            }
        }
        else {
            // An empty idstr uses the returned list itself and selects its first item.
            mList = JYWebData.getInstance().get_ble_devices();
            idx = 0;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.ble_device_select_item, mList);
        adapter.setDropDownViewResource(R.layout.ble_device_item_drop);
        ble0_device.setAdapter(adapter);
        ble0_device.setSelection(idx);

        ArrayList<String> mList1 = new ArrayList(Arrays.asList("io off", "if(data<value) IO ON", "if(data=value) IO ON", "if(data>value) IO ON",
                "speed value p/km", "tacho value p/r"));
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(), R.layout.ble_device_select_item, mList1);
        adapter1.setDropDownViewResource(R.layout.ble_device_item_drop);
        ble0_io_op.setAdapter(adapter1);
        // io_op is used directly as the spinner position, so codes 0 to 5 line up with these six
        // labels and with the codes CtrlConfigIO_tip reads.
        ble0_io_op.setSelection(ctrl_config.io_op);

        ArrayList<String> mList2;
        // The output labels follow the same model choice as CtrlConfigRS232_tip, and the selected
        // position is stored as rs232_pos. Under model 4, position 3 is "id03" here and "id:3" in
        // the list.
        if(JYFWData010.getInstance().model == 4) {
            mList2 = new ArrayList<>(Arrays.asList("no output", "id01", "id02", "id03", "id04", "id05", "id06", "id07", "id08",
                    "id09", "id10", "id11", "id12", "id13", "id14"));
        }
        else if( JYFWData010.getInstance().model == 3 ) {
            mList2 = new ArrayList<>(Arrays.asList("no output", "put on oil1", "put on oil2", "put on temp1", "put on temp2", "put on key1",
                    "put on key2", "put on key3", "put on key4", "put on key5", "put on door1", "put on door2",
                    "put on door3", "put on door4", "put on door5", "put on alcohol concentration", "put on alcohol expiration",
                    "put on heart rate", "put on respiratory rate","put on charge","put on soc"));
        }
        else {
            mList2 = new ArrayList<>(Arrays.asList("no output", "put on oil1", "put on oil2", "put on temp1", "put on temp2", "put on id",
                    "put on Beacon"));
        }
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), R.layout.ble_device_select_item, mList2);
        adapter2.setDropDownViewResource(R.layout.ble_device_item_drop);
        ble0_output_op.setAdapter(adapter2);
        ble0_output_op.setSelection(ctrl_config.rs232_pos);

        number_data_type = view.findViewById(R.id.editText_type);
        // Values are shown in decimal here, while the list row prints data_type in hex.
        number_data_type.setText("" + ctrl_config.data_type);
        number_data_offset = view.findViewById(R.id.editTextNum0_data_offset);
        number_data_offset.setText("" + ctrl_config.data_offset);
        number_data_size = view.findViewById(R.id.editTextNum0_data_size);
        number_data_size.setText("" + ctrl_config.data_size);
        number_value = view.findViewById(R.id.editTextNum0_target_value);
        number_value.setText("" + ctrl_config.value);
        connect_sensor.setChecked( (ctrl_config.need_connect == 1));

        btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( btn_ok_onClickLister != null ) {
                    btn_ok_onClickLister.onClick();
                }
                // The callback runs before the dismiss, so it can still read the widgets through
                // get_ctrl_config.
                getDialog().dismiss();
            }
        });

        btn_del = view.findViewById(R.id.btn_del);
        btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In add mode there is nothing to delete, so the callback is skipped and the
                // dialog just closes.
                if( is_add != true ) {
                    if (btn_del_onClickLister != null) {
                        btn_del_onClickLister.onClick();
                    }
                }
                getDialog().dismiss();
            }
        });

        // In add mode the delete button is relabelled and then hidden, leaving only OK.
        if( is_add == true ){
            btn_del.setText("Cancel");
            btn_del.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Overwrites the fields of the object passed in, so the caller's entry changes in place.
     * Integer.valueOf throws NumberFormatException for empty or non-numeric text. io_op and
     * rs232_pos come straight from the spinner positions.
     */
    public CtrlConfig get_ctrl_config()
    {
        ctrl_config.idstr = ble0_device.getSelectedItem().toString();
        ctrl_config.data_type = Integer.valueOf(number_data_type.getText().toString());
        ctrl_config.data_offset = Integer.valueOf(number_data_offset.getText().toString());
        ctrl_config.data_size = Integer.valueOf(number_data_size.getText().toString());
        ctrl_config.value = Integer.valueOf(number_value.getText().toString());
        ctrl_config.io_op = ble0_io_op.getSelectedItemPosition();
        ctrl_config.rs232_pos = ble0_output_op.getSelectedItemPosition();
        ctrl_config.need_connect = (connect_sensor.isChecked() == true) ? 1 : 0;
        return ctrl_config;
    }

    // 定义一个接口OnBtnClickListener
    public interface OnBtnClickListener {
        void onClick();
    }

    /**
     * The listener is stored and only used on the next click; passing null stops the callback.
     */
    public void setOkOnClickListener(OnBtnClickListener listener) {
        btn_ok_onClickLister = listener;
    }

    /**
     * This callback runs only when the dialog was opened in edit mode.
     */
    public void setDelOnClickListener(OnBtnClickListener listener) {
        btn_del_onClickLister = listener;
    }

}
