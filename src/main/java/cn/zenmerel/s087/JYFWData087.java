/*
 * Keeps one shared copy of the latest radar readings and builds the laser command frame; to_bytes
 * encodes whatever is_laser_on holds when it is called, so callers set that field first.
 */
package cn.zenmerel.s087;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JYFWData087 {

    public static final int BUTTON_TURN_ON_LASER = 0x00;
    private static volatile JYFWData087 jyfwData;

    /**
     * The volatile field and the second null check inside the lock keep two threads from building
     * separate instances.
     */
    public static JYFWData087 getInstance() {
        if (jyfwData == null) {
            synchronized (JYFWData087.class) {
                if (jyfwData == null) {
                    jyfwData = new JYFWData087();
                }
            }
        }
        return jyfwData;
    }

    public short heart_rate;
    public short breath_rate;
    public short someone_or_noone;
    public int distance;
    public short radar_out_bound;

    public byte is_laser_on;

    public void init(byte[] data) {
        // radar_out_bound is read from data[8], so nine bytes are needed
        if (data.length >= 9) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // A frame that does not start with zero leaves every field at its previous value.
            if (data[0] == 0x00) {
                heart_rate = (short) (data[3] & 0xFF);
                breath_rate = (short) (data[4] & 0xFF);
                someone_or_noone = (short) (data[5] & 0xFF);
                distance = (short) (data[6] & 0xFF);
                // Distance is big-endian in bytes 6 and 7: 0x01 then 0x2C gives (1 << 8) + 44 =
                // 300.
                distance = (distance << 8) + (data[7] & 0xFF);
                radar_out_bound = (short) (data[8] & 0xFF);
            }
        }

    }


    public byte[] to_bytes(int cmd) {
        ByteBuffer buffer = ByteBuffer.allocate(8 * 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (cmd == BUTTON_TURN_ON_LASER) {
            buffer.put((byte) cmd);
            buffer.put(is_laser_on);
        }
        ((Buffer) buffer).flip();
        byte[] values = new byte[buffer.remaining()];
        buffer.get(values);
        return values;
    }

}
