/*
 * Holds wheel and module settings, packs them into a 13-byte packet, and reads them back from an
 * incoming packet. getInstance lazily creates one shared instance using double-checked locking,
 * but the public constructor still allows separate instances. init reads fields in the same order
 * that to_bytes writes them, so a packet only has to reach the last field it carries.
 */
package cn.zenmerel.s082;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JYFWData082 {

    public float diameter = 45.72F;// 车轮直径
    public byte soc = 0;
    public byte installed_left_or_right = 1;//左右手设置
    public byte signal_level = 2;//辅助信号等级
    /**
     * Only the low byte is sent, so values above 255 wrap; for example, 300 becomes 44.
     */
    public int ADV_period_10ms = 100;
    public byte adv_proto_type = 0;
    public long odometer = 0;//总里程
    public byte reset_to_zero = 0;//清里程
    public byte device_hw_minor;//模块硬件版本
    public byte device_sw_minor;//模块软件版本
    /**
     * Volatile, so a thread that passes the unlocked null check sees a fully constructed object.
     */
    private static volatile JYFWData082 jyfwData082;

    public static JYFWData082 getInstance(){
        if (jyfwData082 == null) {
            synchronized (JYFWData082.class) {
                if (jyfwData082 == null) {
                    jyfwData082 = new JYFWData082();
                }
            }
        }
        return jyfwData082;
    }

    public JYFWData082(){
    }

    // 将JYFWData082对象转换为字节数组
    public byte[] to_bytes() {
        // 使用ByteBuffer来处理字节缓冲
        ByteBuffer buffer = ByteBuffer.allocate(16); // 根据结构体中的字段类型分配合适的缓冲区大小
        buffer.order(ByteOrder.LITTLE_ENDIAN); // 设置为小端序

        // 按照结构体定义的顺序，将数据写入缓冲区
        buffer.putFloat(diameter);
        buffer.put(installed_left_or_right);
        buffer.put(signal_level);
        buffer.put(reset_to_zero);
        // 里程按大端序逐字节写入
        buffer.put((byte) ((odometer >> 24) & 0xFF));
        buffer.put((byte) ((odometer >> 16) & 0xFF));
        buffer.put((byte) ((odometer >> 8) & 0xFF));
        buffer.put((byte) (odometer & 0xFF));
        buffer.put((byte) (ADV_period_10ms & 0xFF));
        buffer.put((byte) (adv_proto_type & 0xFF));

        ((Buffer) buffer).flip(); // 准备读取缓冲区内容

        byte[] byteArray = new byte[buffer.remaining()];
        buffer.get(byteArray);

        return byteArray;
    }

    public void init(byte[] data) {
        int length = data.length;
        // A packet shorter than this leaves every field unchanged.
        if (length >= 6) {
            // 提取diameter
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            diameter = buffer.getFloat();

            installed_left_or_right = data[4];
            signal_level = data[5];
            // Incoming byte 6 is soc, while to_bytes writes reset_to_zero at that offset. A shorter
            // packet leaves the fields past its end as they were.
            if (length >= 7) soc = data[6];
            // Read big-endian, so bytes 00 00 01 02 give 258.
            if (length >= 11) odometer = ((((((long) (data[7] & 0xFF) << 8) + (data[8] & 0xFF)) << 8) + (data[9] & 0xFF)) << 8) + (data[10] & 0xFF);
            // Read as unsigned, giving 0 to 255.
            if (length >= 12) ADV_period_10ms = data[11] & 0xFF;
            if (length >= 13) adv_proto_type = (byte) (data[12] & 0xFF);
        }
    }
}
