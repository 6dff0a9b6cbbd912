/*
 * Holds one shared configuration and converts it to and from text in which each line is a
 * one-letter tag followed by space-separated values. MakeCode writes the scalar settings, then a C
 * line and a K line for each controller entry. init reads such text back, setting the scalar
 * fields and rebuilding ctrl_config_list. Both methods work on the public fields of the single
 * shared instance without locking.
 */
package cn.zenmerel.s010;

import cn.zenmerel.s010.other.CtrlConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class JYFWData010 {
	/**
	 * Volatile, so the double-checked creation in getInstance hands other threads a fully
	 * constructed object.
	 */
	private static volatile JYFWData010 jyfwData = null;

	public int model;
	public int sn;

	public int sensor_update_frequency;
	public int scan_duration;
	public int scan_retries;
	public int rs232_frame_period;
	public int spinner_com_baudrate;

	public List<CtrlConfig> ctrl_config_list = new ArrayList<CtrlConfig>();

	public static JYFWData010 getInstance() {
		if (jyfwData == null) {
			synchronized (JYFWData010.class) {
				// Checked again inside the lock so that two threads that both saw null do not each
				// create an instance.
				if (jyfwData == null) {
					jyfwData = new JYFWData010();
				}
			}
		}
		return jyfwData;
	}

	public String MakeCode() {
		String data = "";
		data += "M " + model + "\n";
		data += "S " + sn + "\n";
		data += "F " + sensor_update_frequency + "\n";
		data += "U " + scan_duration + "\n";
		data += "I " + scan_retries + "\n";
		// Both values share one line, for example "P 100 9600" for a frame period of 100 and a
		// baud rate of 9600.
		data += "P " + rs232_frame_period + " " + spinner_com_baudrate + "\n";

		for (CtrlConfig ctrlConfig : ctrl_config_list) {
			data += "C " + ctrlConfig.need_connect + "\n";
			data += "K " + ctrlConfig.get_mac() + " " + ctrlConfig.data_type +" "+ctrlConfig.data_offset+ " " + ctrlConfig.data_size + " " + ctrlConfig.io_op + " " + ctrlConfig.value + " " + ctrlConfig.rs232_pos + "\n";
		}

		return data;
	}

	public void init(String param) {
		InputStream is = new ByteArrayInputStream(param.getBytes());
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			// This pending entry collects a C value and is added and replaced only when a K line
			// completes it, so a C line applies to the next accepted K line.
			CtrlConfig ctrlConfig = new CtrlConfig();
			// The list is replaced before parsing, so entries from earlier calls are dropped even
			// if parsing fails later.
			ctrl_config_list = new ArrayList<CtrlConfig>();
			while (true) {
				String cmdString = reader.readLine();
				if (cmdString == null) {
					break;
				}
				String[] cmds = cmdString.split(" ");
				// Only the tag's first character is compared; on a blank line charAt throws, and
				// the catch below ends parsing.
				if (cmds[0].charAt(0) == 'M') {
					this.model = Integer.parseInt(cmds[1]);
				}
				if (cmds[0].charAt(0) == 'S') {
					this.sn = Integer.parseInt(cmds[1]);
				}
				if (cmds[0].charAt(0) == 'F') {
					this.sensor_update_frequency = Integer.parseInt(cmds[1]);
				}
				if (cmds[0].charAt(0) == 'U') {
					this.scan_duration = Integer.parseInt(cmds[1]);
				}
				if (cmds[0].charAt(0) == 'I') {
					this.scan_retries = Integer.parseInt(cmds[1]);
				}
				if (cmds[0].charAt(0) == 'P') {
					this.rs232_frame_period = Integer.parseInt(cmds[1]);
					this.spinner_com_baudrate = Integer.parseInt(cmds[2]);
				}
				if (cmds[0].charAt(0) == 'C') {
					ctrlConfig.need_connect = Integer.parseInt(cmds[1]);
				}
				// K lines whose identifier starts with h or n are skipped and leave the pending
				// entry, including its need_connect, for the next K line.
				if (cmds[0].charAt(0) == 'K' && cmds[1].charAt(0) != 'h' && cmds[1].charAt(0) != 'n') {
					ctrlConfig.idstr = cmds[1];
					ctrlConfig.data_type = Integer.parseInt(cmds[2]);
					ctrlConfig.data_offset = Integer.parseInt(cmds[3]);
					ctrlConfig.data_size = Integer.parseInt(cmds[4]);
					ctrlConfig.io_op = Integer.parseInt(cmds[5]);
					ctrlConfig.value = Integer.parseInt(cmds[6]);
					ctrlConfig.rs232_pos = Integer.parseInt(cmds[7]);
					ctrl_config_list.add(ctrlConfig);
					ctrlConfig = new CtrlConfig();
				}
			}
		} catch (Exception e) {
			// Fields parsed before the failing line keep their new values, and later ones keep
			// their previous values.
			e.printStackTrace();
		}
	}
}
