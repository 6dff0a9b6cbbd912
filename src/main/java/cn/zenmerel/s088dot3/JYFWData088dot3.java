/*
 * Holds one device's settings and readings in public fields and converts them to and from byte
 * frames. Beyond the tables and heights it also carries transmit power, advertising period, radar
 * state, protocol type and battery. to_bytes puts the command code first, then the payload that
 * code selects. init reads the first byte as a frame id and overwrites only the fields that frame
 * carries. Tables k_height and k_volume travel in two frames each, entries 0 to 6 then 7 to 9,
 * high byte first. getInstance lazily creates one shared object.
 */
package cn.zenmerel.s088dot3;

import cn.zenmerel.blelib.utils.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * \brief 仪表配置数据类
 * 
 */


public class JYFWData088dot3 {

    // BUTTON 配置命令 ==============================================begin
    public static final int BUTTON_Tilt_to_zero                 = 0;	// 当前倾斜角作为零

    public static final int BUTTON_tank_height_save             = 1;

    //功能命令
    public static final int BUTTON_filter_save                  = 2;
    public static final int BUTTON_volume_parameter_1           = 3;    // 保存容积参数高度
    public static final int BUTTON_volume_parameter_2           = 4;
    public static final int BUTTON_volume_parameter_3           = 5;
    public static final int BUTTON_volume_parameter_4           = 6;
    
    //写EEPROM命令
    public static final int DATA_write_to_eeprom               = 7;    //写命令

    public static final int BUTTON_empty                       = 8;	    // 设空
    public static final int BUTTON_full                        = 9;	    // 设满

    /**
     * One unit is 100 ms, so the default of 10 means one second.
     */
    public static final int BUTTON_ADV_period_100ms                        = 10;	    // 广播间隔 *100 ms
    public static final int BUTTON_tx_power                                 = 11;	    // 发射功率
    public static final int BUTTON_radar_switch                        = 12;	    // 雷达开关
    public static final int BUTTON_proto_id                        = 13;	    // 协议类型


    /**
     * This is a status value for last_cmd, not a command code, even though it equals
     * BUTTON_tank_height_save.
     */
    public static final int last_cmd_OK                        = 1;	    //命令被执行

    public short[] k_height = new short[10];
    public short[] k_volume = new short[10];
    public short  liquid_height;    // mm
    public short  volume;             // L
    public short  m_text_liguid_height;      // mm
    public short  tank_height;        // mm
    public byte    tilt;              // 倾向 *5度
    public byte filter;
    public int baudrate;
    public byte temp;
    public byte reset_zero_offset;
    public byte tx_power;
    public String string_FLS_hex_data;
    public short net_address;
    public byte last_cmd;
    public byte hw_patch;
    /**
     * It is volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object.
     */
    private static volatile JYFWData088dot3 jyfwData088dot3;


    public byte battery;
    /**
     * After a status frame these are 0 or 1, taken from bits 4 and 5 of byte 8.
     */
    public byte radar_is_turn_on;
    public byte radar_human_is_exist;
    public int ADV_period_100ms;
    public byte proto_id;
    public byte sw_minor;
    /**
     * The null check is repeated inside the lock so that two racing first calls cannot both
     * construct an instance.
     */
    public static JYFWData088dot3 getInstance() {
        if (jyfwData088dot3 == null) {
            synchronized (JYFWData088dot3.class) {
                if (jyfwData088dot3 == null) {
                    jyfwData088dot3 = new JYFWData088dot3();
                }
            }
        }
        return jyfwData088dot3;
    }
    

    /**
     * Sets defaults until init overwrites them: -1 in the tables and height and volume fields,
     * advertising period 10, transmit power 2, filter 6, protocol 0.
     */
    public JYFWData088dot3()
    {
        for(int i=0; i<10; i++)
        {
            k_height[i]=-1;
            k_volume[i]=-1;
        }
        ADV_period_100ms             = 10;
        liquid_height        = -1;
        volume                 = -1;
        m_text_liguid_height          = -1;
        tank_height            = -1;
        filter                 = 6;
        baudrate               = 9600;
        temp   = 0;
        tilt  = 0;
        tx_power=2;
        reset_zero_offset=0;
        string_FLS_hex_data="000000";
        net_address=1;
        battery=0;
        proto_id=0;
    }
    
    /**
     * The result is the command byte plus the branch payload. Codes 0, 7, 8, 9 and unknown codes
     * give 1 byte, the single-value settings give 2, tank height gives 3, and parameters 1 and 3
     * give 15 while parameters 2 and 4 give 7. Codes 10 and 11 here mean advertising period and
     * transmit power.
     */
    public byte[] to_bytes(int cmd) {
        ByteBuffer buf = ByteBuffer.allocate(16);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte)cmd);
        if( BUTTON_Tilt_to_zero == cmd)
        {
            // 仅发送命令字节
        }
        else if( BUTTON_tx_power == cmd)
        {
            // init fills tx_power from only the low 4 bits of byte 8, so values read back lie
            // between 0 and 15.
            buf.put((byte)(tx_power&0xff));
        }
        else if( BUTTON_ADV_period_100ms == cmd)
        {
            // Only the low byte is sent, so a period of 300 arrives as 44.
            buf.put((byte)(ADV_period_100ms));
        }
        else if( BUTTON_radar_switch == cmd)
        {
            // The raw byte is sent as is; after init it is 0 or 1.
            buf.put(radar_is_turn_on);
        }
        else if( BUTTON_proto_id == cmd)
        {
            buf.put(proto_id);
        }
        else if( BUTTON_tank_height_save == cmd)
        {
            // A height of 1500 mm (0x05DC) goes out as 0x05 then 0xDC.
            buf.put((byte)(tank_height>>8));
            buf.put((byte)(tank_height));
        }
        else if( BUTTON_filter_save == cmd)
        {
            buf.put(filter);
        }
        else if( BUTTON_volume_parameter_1 == cmd)
        {
            // Fourteen payload bytes plus the command byte use 15 of the 16 buffer bytes.
            for(int i=0; i<7; i++)
            {
                buf.put((byte)(k_height[i]>>8));
                buf.put((byte)(k_height[i]));
            }
        }
        else if( BUTTON_volume_parameter_2 == cmd)
        {
            for(int i=0; i<3; i++)
            {
                buf.put((byte)(k_height[i+7]>>8));
                buf.put((byte)(k_height[i+7]));
            }
            LogUtil.d("k_height:"+k_height[9]);
        }
        else if( BUTTON_volume_parameter_3 == cmd)
        {
            for(int i=0; i<7; i++)
            {
                buf.put((byte)(k_volume[i]>>8));
                buf.put((byte)k_volume[i]);
            }
        }
        else if( BUTTON_volume_parameter_4 == cmd)
        {
            for(int i=0; i<3; i++)
            {
                buf.put((byte)(k_volume[i+7]>>8));
                buf.put((byte)(k_volume[i+7]));
            }
        }

        ((Buffer) buf).flip();
        // flip sets remaining to the bytes written, so only the filled part is copied.
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return bytes;
    }

    /**
     * The high byte comes first, for example 0x01 0x2C gives 300; values from 0x8000 up turn
     * negative in the short.
     */
    public short bytesToShort(byte[] bytes, int index) {
        return (short)((bytes[index] & 0x00ff) * 256 + (bytes[index + 1] & 0x00ff));
    }

    /**
     * The first byte selects the fields to overwrite, and ids not handled below change nothing. An
     * empty array, or a too-short frame for the other ids, throws BufferUnderflowException.
     */
    public void init(byte[] bytes) {
        ByteBuffer buff = ByteBuffer.wrap(bytes);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        byte id = buff.get();
        if(id == 0)
        {
            // A status frame under 16 bytes is skipped entirely, so no field changes.
            if(bytes.length < 16)
            {
                return;
            }
            tilt = buff.get();
            temp = buff.get();
            // The raw byte is stored minus 40, so raw 65 gives 25.
            temp = (byte)(temp - 40);

            // The three bytes become six uppercase hex digits, for example 0x0A 0x1B 0x2C gives
            // "0A1B2C".
            string_FLS_hex_data=String.format("%02X", bytes[3]);
            string_FLS_hex_data+=String.format("%02X", bytes[4]);
            string_FLS_hex_data+=String.format("%02X", bytes[5]);

            volume = bytesToShort(bytes, 6);

            // 低 4 位为发射功率，bit4 为雷达开关，bit5 为是否有人
            tx_power                = (byte)(bytes[8]&0x0F);
            // Example: a byte 8 of 0x32 gives tx_power 2, radar_is_turn_on 1 and
            // radar_human_is_exist 1. The mask after the shift drops the sign bits that a negative
            // byte carries in.
            radar_is_turn_on        = (byte)((bytes[8]>>4)&0x01);
            radar_human_is_exist       = (byte)((bytes[8]>>5)&0x01);
            // The mask keeps periods from 128 to 255 positive in the int field.
            ADV_period_100ms               = bytes[9]&0xff;
            liquid_height = bytesToShort(bytes, 10); //mm

            tank_height = bytesToShort(bytes, 12); //mm

            filter         = bytes[14];
            // Stored as a signed byte, so raw values from 128 up read as negative.
            battery         = bytes[15];

            // A 16-byte status frame leaves proto_id at its previous value, and bytes past index
            // 16 are ignored.
            if(bytes.length >= 17)
                proto_id         = bytes[16];
            return;
        }
        else if(id == 8)
        {

            // Replies with id 8, 9 or 2 carry one status byte.
            last_cmd = buff.get();
            return;
        }
        else if(id ==9)
        {
            last_cmd = buff.get();
            return;
        }
        else if(id == 2)
        {
            last_cmd = buff.get();
            return;
        }
        else if( id == 3)
        {
            // Ids 3 to 6 match the BUTTON_volume_parameter_1 to 4 codes and refill the table
            // slices that to_bytes sends for them.
            for(int i=0; i<7; i++)
            {
                k_height[i] = UnsignedByte(buff.get());
                // A high byte of 0x80 or more yields a negative entry after the cast.
                k_height[i]=(short)(k_height[i]<<8);
                k_height[i]+=UnsignedByte(buff.get());
            }
        }
        else if( id == 4)
        {
            for(int i=0; i<3; i++)
            {
                k_height[i+7] = UnsignedByte(buff.get());
                k_height[i+7]=(short)(k_height[i+7]<<8);
                k_height[i+7]+=UnsignedByte(buff.get());
            }
        }
        else if( id == 5)
        {
            for(int i=0; i<7; i++)
            {
                k_volume[i] = UnsignedByte(buff.get());
                k_volume[i]=(short)(k_volume[i]<<8);
                k_volume[i]+=UnsignedByte(buff.get());
            }
        }
        else if( id == 6)
        {
            for(int i=0; i<3; i++)
            {
                k_volume[i+7] = UnsignedByte(buff.get());
                k_volume[i+7]=(short)(k_volume[i+7]<<8);
                k_volume[i+7]+=UnsignedByte(buff.get());
            }
        }

    }

    /**
     * Masking makes 0xFF contribute 255, not -1.
     */
    private short UnsignedByte(byte b) {
        return (short)(b&0x0ff);
    }

}
