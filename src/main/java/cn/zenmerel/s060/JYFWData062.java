/*
 * Decodes a status report into two input IO values, kept on an instance shared through
 * getInstance, and builds a two-byte command.
 */
package cn.zenmerel.s060;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JYFWData062 {
    private static volatile JYFWData062 jyfwData;
    public static JYFWData062 getInstance() {
        if (jyfwData == null) {
            synchronized (JYFWData062.class) {
                if (jyfwData == null) {
                    jyfwData = new JYFWData062();
                }
            }
        }
        return jyfwData;
    }

    /**
     * Both stay -1 until a report of type 0 arrives; a reported value is always 0 to 255, so -1
     * means no data yet.
     */
    public short input_io;
    public short input_io_valid_level;

    public  final int BUTTON_Switch_chan1 = 0;
    public  final int BUTTON_Switch_chan2 = 0;
    public  final int BUTTON_Switch_chan3 = 0;
    public  final int BUTTON_Switch_chan4 = 0;
    public  final int BUTTON_Switch_chan5 = 0;
    public  final int BUTTON_Switch_chan6 = 0;
    public  final int BUTTON_Switch_chan7 = 0;
    public  final int BUTTON_Switch_chan8 = 0;

    public JYFWData062(){
        input_io = -1;
        input_io_valid_level = -1;
    }

    /**
     * Reports shorter than 8 bytes are ignored. Byte 0 is the type, and for type 0 bytes 1 and 2
     * are masked with 0xff, so a byte of -1 becomes 255 rather than a negative short.
     */
    public void init(byte[] data_report){
        if(data_report.length<8){
            return;
        }
        int index = 0;
        ByteBuffer byteBuffer = ByteBuffer.wrap(data_report);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        int report_type;

        report_type = data_report[index++];
        if(report_type == 0) {
            input_io = (short)(data_report[index++] & 0x00ff);
            input_io_valid_level = (short)(data_report[index++] & 0x00ff);
        }
    }

    /**
     * Puts the low byte of cmd and the first byte of write_out_datas into the buffer. flip limits
     * it to those 2 bytes, so the result always has length 2; for example, cmd 0x105 gives a first
     * byte of 0x05. write_out_datas needs at least one element.
     */
    public byte[] cmd(int cmd, byte[] write_out_datas){
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte)cmd);
        byteBuffer.put(write_out_datas[0]);
        byteBuffer.flip();
        byte[] datas = new byte[byteBuffer.remaining()];
        byteBuffer.get(datas);
        return datas;
    }
}
