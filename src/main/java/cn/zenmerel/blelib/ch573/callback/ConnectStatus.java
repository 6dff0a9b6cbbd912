package cn.zenmerel.blelib.ch573.callback;

/**
 * Outcome of CH573OTAManager.connect. Callbacks arrive on the Bluetooth callback thread, the
 * timeout on the main thread.
 */
public interface ConnectStatus {
    void OnError(Throwable throwable);

    void OnConnecting();

    void OnConnectSuccess(String macAddress);

    /** The device connected but does not offer the IAP service. */
    void onInvalidDevice(String macAddress);

    void OnConnectTimeout(String macAddress);

    /** An established link dropped or was disconnected. */
    void OnDisconnect(String macAddress, int status);
}
