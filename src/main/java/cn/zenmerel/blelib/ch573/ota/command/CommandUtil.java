/*
 * Builds the fixed 20-byte command frames used to update a device over the air: device info query,
 * erase, program, verify, end, and config read and write. Each builder allocates a zeroed buffer
 * and writes an opcode and a length or marker byte. Most then write an address in 16-byte units,
 * low byte first, followed by up to 16 payload bytes. The matching length helpers return how many
 * bytes a frame took from the source array, so a caller can advance startIndex by that amount
 * between calls.
 */
package cn.zenmerel.blelib.ch573.ota.command;

import java.nio.ByteBuffer;

/**
 * 指令工具类
 */
public class CommandUtil {
    /**
     * Every frame has this size. ByteBuffer.allocate zero-fills the buffer and array() returns all
     * of it, so unused trailing bytes are sent as zero.
     */
    private static final int IAP_LEN=20;
    public static final byte CMD_ISP_PROGRAM = (byte)0x80;//烧录
    public static final byte CMD_ISP_ERASE   = (byte)0x81;//擦除
    public static final byte CMD_ISP_VERIFY  = (byte)0x82;//校验
    public static final byte CMD_ISP_END     = (byte)0x83;//结束
    public static final byte CMD_ISP_INFO    = (byte)0x84;//读设备信息
    public static final byte CMD_CONFIG_READ    = (byte)0x85;//读配置信息
    public static final byte CMD_CONFIG_WRITE    = (byte)0x86;//写配置信息

    /**
     * 获取镜像信息
     * @param readAddr 读取地址
     */
    public static byte[] getImageInfoCommand(int readAddr){
        ByteBuffer wr=ByteBuffer.allocate(IAP_LEN);
        wr.put(CMD_ISP_INFO);
        wr.put((byte)0x12);
        // Only the low 8 bits of readAddr are kept.
        wr.put((byte)readAddr);
        wr.put((byte)0x00);

        return wr.array();
    }

    /**
     * 获取擦除指令
     * @param startAddr 起始地址，发送时除以16
     * @param len 擦除长度，按原值以小端两字节发送
     */
    public static byte[] getEraseCommand(int startAddr,int len) {
        ByteBuffer wr=ByteBuffer.allocate(IAP_LEN);
        wr.put(CMD_ISP_ERASE);
        wr.put((byte)0x00);
        // For example, startAddr 0x1230 becomes 0x123 and is sent as 0x23 then 0x01; address bits
        // above that range are dropped.
        wr.put((byte)(startAddr/16));
        wr.put((byte)((startAddr/16)>>8));
        // The length is not scaled, so len 1000 (0x03E8) is sent as 0xE8 then 0x03.
        wr.put((byte)(len));
        wr.put((byte)((len)>>8));
        return wr.array();
    }
    /**
     * 获取烧录命令及相应的数组
     * @param addr 写入地址
     * @param bytes code数组
     * @param startIndex 发包开始位置，从0开始算起
     */
    public static byte[] getProgrammeCommand(int addr, byte[] bytes, int startIndex){

        //20个字节：命令 + 长度 + 2字节小端地址（地址/16）+ 最多16字节有效数据
        ByteBuffer wr=ByteBuffer.allocate(IAP_LEN);
        wr.put(CMD_ISP_PROGRAM);
        wr.put((byte)0x10);
        wr.put((byte)(addr/16));
        wr.put((byte)((addr/16)>>8));
        // The last chunk may be short: for a 40-byte array at startIndex 32, 8 bytes are copied
        // and bytes 12–19 stay zero, while the length byte still reads 0x10. If startIndex is past
        // the end, the count is negative and put throws IndexOutOfBoundsException.
        int curlen=Math.min(16,bytes.length-startIndex);
        wr.put(bytes,startIndex,curlen);

        return wr.array();
    }
    /**
     * Returns the same count that getProgrammeCommand copies for the same arguments.
     */
    public static int getProgrammeLength(byte[] bytes, int startIndex){
        return Math.min(16,bytes.length-startIndex);
    }
    public static byte[] getVerifyCommand(int addr, byte[] bytes, int startIndex){
        //20个字节：命令 + 长度 + 2字节小端地址（地址/16）+ 最多16字节有效数据
        ByteBuffer wr=ByteBuffer.allocate(IAP_LEN);
        wr.put(CMD_ISP_VERIFY);
        wr.put((byte)0x10);
        wr.put((byte)(addr/16));
        wr.put((byte)((addr/16)>>8));
        int curlen=Math.min(16,bytes.length-startIndex);
        wr.put(bytes,startIndex,curlen);

        return wr.array();

    }

    public static int getVerifyLength(byte[] bytes, int startIndex){
        return Math.min(16,bytes.length-startIndex);
    }
    //结束编程指令
    public static byte[] getEndCommand(){
        ByteBuffer wr=ByteBuffer.allocate(IAP_LEN);
        wr.put(CMD_ISP_END);
        // Only the opcode and marker are written, so bytes 2–19 stay zero.
        wr.put((byte)0x12);

        return wr.array();
    }

    public static byte[] getConfigReadCommand(int nextIndex,int configOriginalLen,int configEachTransferLen){
        ByteBuffer wr=ByteBuffer.allocate(IAP_LEN);
        wr.put(CMD_CONFIG_READ);
        // Unlike the write frames, this length byte is the requested transfer size, capped at 16.
        wr.put((byte) Math.min(16,configEachTransferLen));
        wr.put((byte)(nextIndex/16));
        wr.put((byte)((nextIndex/16)>>8));
        // The total config length is truncated to its low byte.
        wr.put((byte)configOriginalLen);
        return wr.array();
    }

    public static int getConfigReadLength(int nextIndex,int configOriginalLen){
        // Gives the config bytes left from nextIndex, capped at 16; the result is zero or negative
        // once nextIndex reaches configOriginalLen.
        return Math.min(16,configOriginalLen-nextIndex);
    }

    public static byte[] getConfigProgrammerCommand(int addr,byte[] bytes, int startIndex){

        //20个字节：命令 + 长度 + 2字节小端地址（地址/16）+ 最多16字节有效数据
        ByteBuffer wr=ByteBuffer.allocate(IAP_LEN);
        wr.put(CMD_CONFIG_WRITE);
        wr.put((byte)0x10);
        wr.put((byte)(addr/16));
        wr.put((byte)((addr/16)>>8));
        // Uses the same chunking and zero padding as getProgrammeCommand.
        int curlen=Math.min(16,bytes.length-startIndex);
        wr.put(bytes,startIndex,curlen);

        return wr.array();
    }
    public static int getConfigProgrammeLength(byte[] bytes, int startIndex){
        return Math.min(16,bytes.length-startIndex);
    }

}
