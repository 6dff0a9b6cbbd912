package cn.zenmerel.blelib.exception;

/**
 * Thrown by the BLE library when Bluetooth is unavailable, an address is invalid, or a device
 * exchange fails.
 */
public class BLELibException extends Exception {
    public BLELibException(String message) {
        super(message);
    }
}
