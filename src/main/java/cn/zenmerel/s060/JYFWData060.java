/*
 * Keeps one device configuration on an instance shared through getInstance, and converts it to and
 * from a line-based text form. MakeCode writes the scalar settings as single-letter lines (M, S,
 * F, U, I, P), followed by a C and a K line for each control entry. init parses that same format
 * back into the fields, so the two methods must stay in step. The model field is also read by
 * CtrlConfig and ConfigItemFragment through getInstance, to choose which output labels they show.
 */
package cn.zenmerel.s060;

import cn.zenmerel.s060.other.CtrlConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class JYFWData060 {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads, and the second null check inside the lock stops two racing callers from each
     * creating one.
     */
    private static volatile JYFWData060 jyfwData;
    public static JYFWData060 getInstance() {
        if (jyfwData == null) {
            synchronized (JYFWData060.class) {
                if (jyfwData == null) {
                    jyfwData = new JYFWData060();
                }
            }
        }
        return jyfwData;
    }

    public List<CtrlConfig> ctrl_config_list;
    public int model;
    public int sn;
    public int sensor_update_frequency;
    public int scan_duration;
    public int scan_retries;
    public int rs232_frame_period;
    public int spinner_com_baudrate;

    public JYFWData060(){
        ctrl_config_list = new ArrayList<>();
    }

    /**
     * Builds the text by appending one line per setting, and the P line carries two numbers.
     * Example: model 3 and sn 12 give the lines M 3 and S 12 first. Each control entry then adds a
     * C line with need_connect and a K line with mac, type, offset, size, io_op, value and
     * rs232_pos, in the order init reads them back.
     */
    public String MakeCode(){
        String jyfwCode = "M " + model + "\n";
        jyfwCode += "S " + sn + "\n";
        jyfwCode += "F " + sensor_update_frequency + "\n";
        jyfwCode += "U " + scan_duration + "\n";
        jyfwCode += "I " + scan_retries + "\n";
        jyfwCode += "P " + rs232_frame_period + " " + spinner_com_baudrate + "\n";

        for (CtrlConfig ctrl_config: ctrl_config_list) {
            jyfwCode += "C " + ctrl_config.need_connect + "\n";
            // The K line writes get_mac, not idstr. So after a round trip through init, an id
            // longer than 17 characters comes back trimmed, and a shorter one comes back as NONE.
            jyfwCode += "K " + ctrl_config.get_mac() + " " + ctrl_config.data_type + " " + ctrl_config.data_offset + " "+ ctrl_config.data_size + " "+ ctrl_config.io_op + " "+ ctrl_config.value + " " + ctrl_config.rs232_pos + "\n";
        }

        return jyfwCode;
    }

    /**
     * Reads the text line by line and dispatches on the first character of the first
     * space-separated token. A C line sets need_connect on a pending entry, which joins the list
     * only when a K line fills its other fields, so each C must come before its K. The list is
     * replaced at the start, but scalar fields missing from the text keep their old values.
     */
    public void init(String jyfwCode){
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(jyfwCode.getBytes());
        BufferedReader bufferedReader;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(byteArrayInputStream));

            CtrlConfig ctrl_config = new CtrlConfig();
            ctrl_config_list = new ArrayList<>();
            String str;
            while ((str = bufferedReader.readLine()) != null) {

                String[] splits = str.split(" ");
                if(splits[0].charAt(0) == 'M'){
                    model = Integer.parseInt(splits[1]);
                }
                if(splits[0].charAt(0) == 'S'){
                    sn = Integer.parseInt(splits[1]);
                }
                if(splits[0].charAt(0) == 'F'){
                    sensor_update_frequency = Integer.parseInt(splits[1]);
                }
                if(splits[0].charAt(0) == 'U'){
                    scan_duration = Integer.parseInt(splits[1]);
                }
                if(splits[0].charAt(0) == 'I'){
                    scan_retries = Integer.parseInt(splits[1]);
                }
                if(splits[0].charAt(0) == 'P'){
                    rs232_frame_period = Integer.parseInt(splits[1]);
                    spinner_com_baudrate = Integer.parseInt(splits[2]);
                }

                if(splits[0].charAt(0) == 'C'){
                    ctrl_config.need_connect = Integer.parseInt(splits[1]);
                }

                if(splits[0].charAt(0) == 'K'){
                    // A K entry whose id starts with h or n is skipped without being added. The
                    // pending object stays, so the next C line overwrites its need_connect.
                    if(splits[1].charAt(0) == 'h' || splits[1].charAt(0) == 'n'){
                        continue;
                    }
                    ctrl_config.idstr = splits[1];
                    ctrl_config.data_type = Integer.parseInt(splits[2]);
                    ctrl_config.data_offset = Integer.parseInt(splits[3]);
                    ctrl_config.data_size = Integer.parseInt(splits[4]);
                    ctrl_config.io_op = Integer.parseInt(splits[5]);
                    ctrl_config.value = Integer.parseInt(splits[6]);
                    ctrl_config.rs232_pos = Integer.parseInt(splits[7]);
                    ctrl_config_list.add(ctrl_config);
                    ctrl_config = new CtrlConfig();
                }
            }
        } catch (Exception e) {
            // Any parse failure ends reading here, such as a missing field, a non-number, or a
            // blank line whose empty first token makes charAt(0) throw. Fields and entries set
            // before it are kept.
            e.printStackTrace();
        }
    }

}
