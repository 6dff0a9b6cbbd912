/*
 * Holds one control entry and renders its fields as short display texts. The output text depends
 * on the model in the shared JYFWData060 instance, so the same entry reads differently once
 * another configuration is loaded. io_op and rs232_pos are list positions, because
 * ConfigItemFragment stores spinner indexes in them. The label lists there and the mappings here
 * must therefore keep the same order.
 */
package cn.zenmerel.s060.other;

import cn.zenmerel.s060.JYFWData060;

import java.util.Arrays;
import java.util.List;

public class CtrlConfig {
    public String idstr;
    public int data_type;
    public int data_offset;
    public int data_size;
    public int value;
    public int io_op;
    public int rs232_pos;
    public int need_connect;

    public CtrlConfig(String _idstr, int _data_type, int _data_offset, int _data_size, int _value, int _io_op, int _rs232_pos, int _need_connect){
        idstr = _idstr;
        data_type = _data_type;
        data_offset = _data_offset;
        data_size = _data_size;
        value = _value;
        io_op = _io_op;
        rs232_pos = _rs232_pos;
        need_connect = _need_connect;
    }

    public CtrlConfig(){
    }

    /**
     * Returns the first 17 characters of idstr, or NONE when it is shorter; idstr must not be
     * null.
     */
    public String get_mac(){
        if(idstr.length() < 17){
            return "NONE";
        }
        return idstr.substring(0, 17);
    }

    /**
     * Maps io_op 0 to 5 to a text, where only 0 omits the data fields, and any other value gives
     * an empty string. data_type is shown in hex. Example: data_type 255, offset 2, size 1, value
     * 30 and io_op 3 give type:ff offset:2 size: 1 > 30 io on.
     */
    public String CtrlConfigIO_tip() {
        if(io_op == 0){
            return "io off";
        }else if(io_op == 1){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " < " + value + " io on";
        } else if(io_op == 2){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " = " + value + " io on";
        } else if(io_op == 3){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " > " + value + " io on";
        } else if(io_op == 4){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " > " + value + "p/km io speed";
        } else if(io_op == 5){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " > " + value + "p/r io tacho";
        }
        return "";
    }

   /**
    * need_connect 1 gives connect; 0 and every other value give advertise.
    */
   public String CtrlConfigConnect_tip() {
        if(need_connect == 1){
            return "connect";
        }else{
            return "advertise";
        }
    }

    /**
     * Used for models other than 3 and 4. Positions 0 to 6 are known, and 0, 5 and 6 omit the data
     * fields; other values give an empty string.
     */
    private String CtrlConfigRS232_tip_proto0() {
        if(rs232_pos == 0){
            return  "no output";
        }else if(rs232_pos == 1){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " output on oil1";
        }
        else if(rs232_pos == 2){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " output on oil2";
        }
        else if(rs232_pos == 3){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " output on temp1";
        }
        else if(rs232_pos == 4){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " output on temp2";
        }
        else if(rs232_pos == 5){
            return "mac output on id";
        }
        else if(rs232_pos == 6){
            return "mac output on Beacon";
        }
        return "";
    }
    /**
     * Index 0, and any index outside 1 to 20, gives no output. Example: rs232_pos 5 selects put on
     * key1.
     */
    private String CtrlConfigRS232_tip_proto3() {
        final List<String> selector_array = Arrays.asList("no output", "put on oil1", "put on oil2"
                , "put on temp1", "put on temp2", "put on key1", "put on key2", "put on key3", "put on key4", "put on key5"
                , "put on door1", "put on door2", "put on door3", "put on door4", "put on door5", "put on concentration", "put on expiration"
                , "put on heart rate", "put on respiratory rate", "put on charge", "put on soc"
        );
        if(rs232_pos > 0 && rs232_pos < selector_array.size()){
            return "type:" + Integer.toHexString(data_type) + " offset:" + data_offset + " size: " + data_size + " "+ selector_array.get(rs232_pos);
        }
        return "no output";
    }
    /**
     * Any nonzero position is shown as its number, so 3 gives id:3, matching the id03 entry of the
     * fragment's model 4 list.
     */
    private String CtrlConfigRS232_tip_proto4() {
        if(rs232_pos == 0){
            return  "no output";
        }else{
            return "id:" + rs232_pos;
        }
    }



    /**
     * Reads model from the shared instance on every call, so the result follows whatever init last
     * loaded.
     */
    public String CtrlConfigRS232_tip() {
        if(JYFWData060.getInstance().model==4){
            return CtrlConfigRS232_tip_proto4();
        } else if(JYFWData060.getInstance().model==3){
            return CtrlConfigRS232_tip_proto3();
        } else {
            return CtrlConfigRS232_tip_proto0();
        }
    }

}
