/*
 * Holds one shared copy of the HW0.63 device configuration. init fills the public fields from
 * bytes read from the device, and to_bytes packs them back into bytes for writing.
 */
package cn.zenmerel.s063;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JYFWData063 {

    /**
     * .........以下是从机HW0.63的数据
     */
    private static volatile JYFWData063 jyfwData063;

    public int ADV_period_10ms = 100;
    public byte signal_level = 2;
    public byte key_status=0;
    public byte soc;

    public static JYFWData063 getInstance() {
        if (jyfwData063 == null) {
            synchronized (JYFWData063.class) {
                if (jyfwData063 == null) {
                    jyfwData063 = new JYFWData063();
                }
            }
        }
        return jyfwData063;
    }

    /**
     * Only two bytes are written: the low byte of ADV_period_10ms, then signal_level. flip trims
     * the 16-byte buffer to what was put, so the values 100 and 2 give {0x64, 0x02}.
     */
    public byte[] to_bytes() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        //小端模式，低字节在前面
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) ADV_period_10ms);
        buffer.put(signal_level);
        buffer.flip();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    public void init(byte [] data)
    {
        // Input shorter than four bytes is ignored and the fields keep their old values. Byte 0 is
        // read unsigned, so 0xC8 gives 200.
        if(data.length>=4)
        {
            //小端模式
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            ADV_period_10ms=data[0]&0xFF;
            signal_level=data[1];
            key_status=data[2];
            soc=data[3];


        }
    }


}
