/*
 * Holds shared string constants: the key "address", the model code "082", and the texts for start,
 * cancel and turning a laser on or off.
 */
package cn.zenmerel.s087.other;

/**
 * @des 常量定义
 */

public class Constant {

    public static final String ADDRESS = "address";

    public static final String Model = "082";
    public static final String START = "Start";
    public static final String CANCEL = "Cancel";

    public static final String TURN_ON_LASER = "Turn on laser";
    public static final String TURN_OFF_LASER = "Turn off laser";

}
