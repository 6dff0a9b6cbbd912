/*
 * Holds one control rule for a device entry and turns it into short display texts. The rule has an
 * id string, a data field location (type, offset, size), a compare value, an IO operation code, an
 * output position and a connect flag. All fields are public and mutable, and ConfigItemFragment
 * writes them in place. The output text depends on the model read from the JYFWData010 singleton
 * at each call: model 4 shows ids, model 3 a longer list of targets, and any other model a short
 * list.
 */
package cn.zenmerel.s010.other;

import cn.zenmerel.s010.JYFWData010;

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

    public CtrlConfig( String idstr, int data_type, int data_offset, int data_size, int value, int io_op, int rs232_pos, int need_connect) {
        this.idstr = idstr;
        this.data_type = data_type;
        this.data_offset = data_offset;
        this.data_size   = data_size;
        this.value = value;
        this.io_op = io_op;
        this.rs232_pos = rs232_pos;
        this.need_connect = need_connect;
    }

    public CtrlConfig() {
    }

    /**
     * Returns the first 17 characters of idstr, or "NONE" when idstr is shorter than 17.
     */
    public String get_mac()
    {
        if( idstr.length() < 17 ) {
            return "NONE";
        }
        return idstr.substring(0,17);
    }

    /**
     * Codes 1 to 3 compare the data with value using <, = and >. Codes 4 and 5 add speed or tacho
     * units, and any code outside 0 to 5 gives an empty string. data_type is printed in hex, so
     * io_op 2 with type 16, offset 3, size 2 and value 5 gives "type:10 offset:3 size: 2 = 5 io
     * on".
     */
    public String CtrlConfigIO_tip()
    {
        if( io_op == 0 ){
            return "io off";
        }
        else if( io_op == 1 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" < " + value+" io on";
        }
        else if( io_op == 2 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" = " + value+" io on";
        }
        else if( io_op == 3 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" > " + value+" io on";
        }
        else if( io_op == 4 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" > " + value+"p/km io speed";
        }
        else if( io_op == 5 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" > " + value+"p/r io tacho";
        }
        return "";
    }

    /**
     * Only need_connect equal to 1 gives "connect"; every other value gives "advertise".
     */
    public  String CtrlConfigConnect_tip()
    {
        if( need_connect == 1 ) {
            return "connect";
        }
        return "advertise";
    }

    /**
     * Positions 1 to 4 include the field location, 5 and 6 name mac outputs, and anything else
     * yields an empty string.
     */
    private String CtrlConfigRS232_tip_proto0()
    {
        if( rs232_pos == 0 ){ //model 0
            return "no output";
        }
        else if( rs232_pos == 1 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" output on oil1";
        }
        else if( rs232_pos == 2 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" output on oil2";
        }
        else if( rs232_pos == 3 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" output on temp1";
        }
        else if( rs232_pos == 4 ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" output on temp2";
        }
        else if( rs232_pos == 5 ) {
            return "mac output on id";
        }
        else if( rs232_pos == 6 ) {
            return "mac output on Beacon";
        }
        return "";
    }

    /**
     * The list has 21 entries, and an entry's index is the stored rs232_pos, so 5 gives "... put
     * on key1".
     */
    private String CtrlConfigRS232_tip_proto3()
    {
        final List<String> tip = Arrays.asList("no output", "put on oil1", "put on oil2", "put on temp1", "put on temp2", "put on key1",
                "put on key2", "put on key3", "put on key4", "put on key5", "put on door1", "put on door2",
                "put on door3", "put on door4", "put on door5", "put on concentration", "put on expiration",
                "put on heart rate", "put on respiratory rate","put on charge","put on soc");
        // Position 0 and any out-of-range position both fall through to "no output".
        if( rs232_pos > 0 && rs232_pos < tip.size() ) {
            return "type:"+ Integer.toHexString(data_type) + " offset:"+data_offset +" size: " +data_size+" "+ tip.get(rs232_pos);
        }
        return "no output";
    }

    private String CtrlConfigRS232_tip_proto4()
    {
        if( rs232_pos == 0 ){
            return "no output";
        }
        // Model 4 shows the raw position, so 3 gives "id:3".
        return "id:"+ rs232_pos;
    }

    /**
     * The model is read on every call, so the text follows the current model rather than the model
     * in force when the rule was set.
     */
    public String CtrlConfigRS232_tip()
    {
        if(JYFWData010.getInstance().model == 4) {
            return CtrlConfigRS232_tip_proto4();
        }
        else if(JYFWData010.getInstance().model == 3) {
            return CtrlConfigRS232_tip_proto3();
        }
        return CtrlConfigRS232_tip_proto0();
    }

}
