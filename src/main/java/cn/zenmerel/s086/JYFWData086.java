/*
 * Holds the device's config record in one lazily created shared instance. init fills the fields
 * from bytes read off the device, and to_bytes packs the two writable fields back for writing.
 */
package cn.zenmerel.s086;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JYFWData086 {
    public int ADV_period_10ms = 100;
    public byte signal_level = 2;
    public byte hall = 0;
    public byte soc = 0;
    /**
     * Declared volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile JYFWData086 jyfwData086 = null;//静态成员变量
    /** 获取FWConfig的实例，单例模式，懒汉式*/
    public static JYFWData086 getInstance(){
        if (jyfwData086 == null){
            synchronized (JYFWData086.class){
                if (jyfwData086 == null) {
                    jyfwData086 = new JYFWData086();
                }
            }
        }
        return jyfwData086;
    }

    public byte[] to_bytes(){
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);//小端模式,默认big_endian,网络序
        //按照结构体里面的字段顺序
        byteBuffer.put((byte) ADV_period_10ms);
        byteBuffer.put(signal_level);
        // Only two bytes were put, so after flip the returned array holds the period and the
        // level, not 16 bytes.
        byteBuffer.flip();
        byte[] buffer = new byte[byteBuffer.remaining()];
        byteBuffer.get(buffer);
        return buffer;
    }

    public void init(byte[] data){
        // Arrays shorter than 4 bytes leave every field unchanged.
        if (data.length >= 4) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);//小端模式,默认big_endian,网络序
            // The mask reads the period as unsigned, 0 to 255; the level, hall and soc stay signed
            // bytes.
            ADV_period_10ms = data[0] & 0xff;
            signal_level = data[1];
            hall = data[2];
            soc = data[3];
        }
    }
}
