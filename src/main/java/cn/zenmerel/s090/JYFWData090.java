/*
 * Holds one device configuration record as a single shared instance. init fills the fields from
 * bytes read off the device, and to_bytes packs the two writable fields, period and signal level,
 * for writing back. Both calls read or change the same instance that the activity uses.
 */
package cn.zenmerel.s090;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JYFWData090 {
    private static JYFWData090 jyfwData090;
    /**
     * Stored in units of 10 ms. init reads it from byte 0 as unsigned, so its range is 0..255. For
     * example, the default 100 means 1000 ms.
     */
    public int ADV_period_10ms;
    public byte signal_level;
    public byte hall;
    public byte soc;
    public static JYFWData090 getInstance() {
        if (jyfwData090 == null) {
            synchronized (JYFWData090.class) {
                jyfwData090 = new JYFWData090();
            }
        }
        return jyfwData090;
    }
    public JYFWData090()
    {
        ADV_period_10ms =100;
        signal_level = 2;
        hall = 0;
    }
    public byte[] to_bytes()
    {
        ByteBuffer config_data = ByteBuffer.allocate(8*2);
        config_data.order(ByteOrder.LITTLE_ENDIAN);
        config_data.put((byte)ADV_period_10ms);
        config_data.put(signal_level);
        ((Buffer) config_data).flip();
        byte[] tmp_byte_array = new byte[config_data.remaining()];
        config_data.get(tmp_byte_array);
        return  tmp_byte_array;
    }

    public void init(byte[] data)
    {
        // Input shorter than four bytes leaves every field unchanged.
        if(data.length<4)
        {
            return;
        }
        ByteBuffer read_data = ByteBuffer.wrap(data);
        read_data.order(ByteOrder.LITTLE_ENDIAN);
        ADV_period_10ms = ((int)data[0]&0xff);
        signal_level = data[1];
        hall = data[2];
        soc = data[3];
    }
}
