package cn.zenmerel.blelib.ch573.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cn.zenmerel.blelib.ch573.CH573BluetoothManager;
import cn.zenmerel.blelib.ch573.callback.ConnectStatus;
import cn.zenmerel.blelib.ch573.callback.OTAProgress;
import cn.zenmerel.blelib.ch573.ota.command.CommandUtil;
import cn.zenmerel.blelib.ch573.ota.entry.CurrentImageInfo;
import cn.zenmerel.blelib.exception.BLELibException;
import cn.zenmerel.blelib.utils.LogUtil;

/**
 * The link to one CH573 device and its IAP exchanges.
 *
 * <p>Each exchange writes one 20-byte frame built by {@link CommandUtil} to the IAP
 * characteristic, then reads the same characteristic; the value read is the device's answer:
 * <ul>
 * <li>image info (0x84): [0x00, hw a, hw b, hw c, sw major, sw minor, n, n status bytes], giving
 * "HWa.b.c" and "major.minor";</li>
 * <li>config read (0x85): [0x00, n, n bytes], the frame stored at the address (n up to 18, 0 when
 * nothing is stored there);</li>
 * <li>config write (0x86), erase (0x81), program (0x80) and end (0x83): [0x00] when done;</li>
 * <li>verify (0x82): [0x00] when the device's memory holds the 16 bytes sent, [0x01] when not.</li>
 * </ul>
 * Any other first byte is a failure. Addresses travel as addr/16, so config frames sit 16 bytes
 * apart and a write of more than 16 bytes goes out as consecutive frames. A settings text block
 * ends at its first zero byte.
 *
 * <p>The exchange methods block until the answer arrives and run one exchange at a time, so they
 * may be called from any thread but the one that delivers the Bluetooth callbacks.
 */
public class CH573OTAManager {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    /** Where an update puts the image in the device's firmware memory. */
    public static final int IMAGE_ADDR = 0;
    private static final int FRAME_DATA_LEN = 16;
    private static final long EXCHANGE_TIMEOUT_MS = 3000;

    private static CH573OTAManager instance;
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Object exchangeLock = new Object();
    private volatile Link current;
    private volatile boolean cancelled;

    /** One connection attempt and, once the service is found, the link it made. */
    private class Link extends BluetoothGattCallback {
        final String mac;
        final ConnectStatus status;
        BluetoothGatt gatt;
        volatile BluetoothGattCharacteristic characteristic;
        volatile boolean ready;
        boolean wasReady;
        /** A final outcome was reported, or the link was closed: no further callbacks. */
        boolean done;
        final Runnable timeout;
        volatile CountDownLatch writeLatch = new CountDownLatch(0);
        volatile CountDownLatch readLatch = new CountDownLatch(0);
        volatile boolean writeOk;
        volatile byte[] answer;

        Link(String mac, ConnectStatus status) {
            this.mac = mac;
            this.status = status;
            this.timeout = () -> {
                if (!done && !wasReady) {
                    close();
                    status.OnConnectTimeout(mac);
                }
            };
        }

        void close() {
            done = true;
            ready = false;
            handler.removeCallbacks(timeout);
            if (current == this) {
                current = null;
            }
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int gattStatus, int newState) {
            if (done) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && gattStatus == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) {
                    close();
                    status.onInvalidDevice(mac);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || gattStatus != BluetoothGatt.GATT_SUCCESS) {
                boolean linked = wasReady;
                close();
                if (linked) {
                    status.OnDisconnect(mac, gattStatus);
                } else {
                    status.OnError(new BLELibException("connect failed: " + gattStatus));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int gattStatus) {
            if (done) {
                return;
            }
            BluetoothGattService service = g.getService(SERVICE_UUID);
            BluetoothGattCharacteristic found = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
            if (gattStatus != BluetoothGatt.GATT_SUCCESS || found == null) {
                // The screens disconnect on onInvalidDevice; the link stays until then.
                done = true;
                handler.removeCallbacks(timeout);
                status.onInvalidDevice(mac);
                return;
            }
            characteristic = found;
            handler.removeCallbacks(timeout);
            ready = true;
            wasReady = true;
            status.OnConnectSuccess(mac);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int gattStatus) {
            writeOk = gattStatus == BluetoothGatt.GATT_SUCCESS;
            writeLatch.countDown();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int gattStatus) {
            answer = gattStatus == BluetoothGatt.GATT_SUCCESS ? ch.getValue() : null;
            readLatch.countDown();
        }
    }

    public static CH573OTAManager getInstance() {
        if (instance == null) {
            synchronized (CH573OTAManager.class) {
                instance = new CH573OTAManager();
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Connects over BluetoothDevice.connectGatt. OnConnecting comes first, then OnConnectSuccess
     * once the IAP service is found, onInvalidDevice when it is missing, OnConnectTimeout when
     * timeoutMs pass first, and OnError when the connection fails. A later drop gives OnDisconnect.
     */
    public void connect(String mac, long timeoutMs, ConnectStatus connectStatus) throws BLELibException {
        BluetoothAdapter adapter = CH573BluetoothManager.getInstance().getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new BLELibException("Bluetooth is off");
        }
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            throw new BLELibException("invalid address: " + mac);
        }
        Link old = current;
        if (old != null) {
            if (old.ready && old.mac.equals(mac)) {
                connectStatus.OnConnectSuccess(mac);
                return;
            }
            old.close();
        }
        Link link = new Link(mac, connectStatus);
        current = link;
        connectStatus.OnConnecting();
        handler.postDelayed(link.timeout, timeoutMs);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        link.gatt = device.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
        if (link.gatt == null) {
            link.close();
            throw new BLELibException("connectGatt failed");
        }
    }

    public boolean isConnected(String mac) {
        Link link = current;
        return link != null && link.ready && link.mac.equals(mac);
    }

    /**
     * With close false, the link reports OnDisconnect once it is down; with close true it is
     * released at once and reports nothing more.
     */
    public void disconnect(String mac, boolean close) throws BLELibException {
        Link link = current;
        if (link == null || !link.mac.equals(mac)) {
            return;
        }
        if (close || !link.wasReady) {
            link.close();
            return;
        }
        link.ready = false;
        link.gatt.disconnect();
    }

    /** Stops a running update before its next frame. */
    public void cancel() {
        cancelled = true;
    }

    public CurrentImageInfo getCurrentImageInfo() {
        byte[] answer = exchange(CommandUtil.getImageInfoCommand(0));
        if (answer == null || answer.length < 7 || answer[0] != 0 || answer.length < 7 + (answer[6] & 0xff)) {
            return null;
        }
        String hw = "HW" + (answer[1] & 0xff) + "." + (answer[2] & 0xff) + "." + (answer[3] & 0xff);
        String sw = (answer[4] & 0xff) + "." + (answer[5] & 0xff);
        return new CurrentImageInfo(hw, sw, Arrays.copyOfRange(answer, 7, 7 + (answer[6] & 0xff)));
    }

    /** The frame the device reports at addr, or null on failure. */
    public byte[] get_fw_config(int addr) {
        byte[] answer = exchange(CommandUtil.getConfigReadCommand(addr, FRAME_DATA_LEN, FRAME_DATA_LEN));
        if (answer == null || answer.length < 2 || answer[0] != 0 || answer.length < 2 + (answer[1] & 0xff)) {
            return null;
        }
        return Arrays.copyOfRange(answer, 2, 2 + (answer[1] & 0xff));
    }

    /** True when the device took every frame of data, written from addr on. */
    public boolean write_fw_frame(int addr, byte[] data) {
        int index = 0;
        do {
            if (!done(exchange(CommandUtil.getConfigProgrammerCommand(addr + index, data, index)))) {
                return false;
            }
            index += FRAME_DATA_LEN;
        } while (index < data.length);
        return true;
    }

    /** Reads the settings text block at addr, up to its first zero byte; null on failure. */
    public byte[] read_fw_config060(int addr) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int unit = addr / 16; unit <= 0xFFFF; unit++) {
            byte[] frame = get_fw_config(unit * 16);
            if (frame == null) {
                return null;
            }
            int end = 0;
            while (end < frame.length && frame[end] != 0) {
                end++;
            }
            text.write(frame, 0, end);
            if (end < FRAME_DATA_LEN) {
                break;
            }
        }
        return text.toByteArray();
    }

    /** Writes the settings text block at addr with its closing zero byte. */
    public boolean write_fw_config060(int addr, byte[] text) {
        return write_fw_frame(addr, Arrays.copyOf(text, text.length + 1));
    }

    /**
     * Writes image at IMAGE_ADDR: erase, program, verify and end, reporting progress. Throws with
     * the failed step, or when cancel() stops it.
     */
    public void update(byte[] image, OTAProgress progress) throws BLELibException {
        cancelled = false;
        progress.onProgress("Erase", 0, image.length);
        if (!done(exchange(CommandUtil.getEraseCommand(IMAGE_ADDR, image.length)))) {
            throw new BLELibException("Erase failed");
        }
        for (int index = 0; index < image.length; index += CommandUtil.getProgrammeLength(image, index)) {
            checkCancelled();
            if (!done(exchange(CommandUtil.getProgrammeCommand(IMAGE_ADDR + index, image, index)))) {
                throw new BLELibException(String.format("Program failed at 0x%X", IMAGE_ADDR + index));
            }
            progress.onProgress("Program", index + CommandUtil.getProgrammeLength(image, index), image.length);
        }
        for (int index = 0; index < image.length; index += CommandUtil.getVerifyLength(image, index)) {
            checkCancelled();
            if (!done(exchange(CommandUtil.getVerifyCommand(IMAGE_ADDR + index, image, index)))) {
                throw new BLELibException(String.format("Verify failed at 0x%X", IMAGE_ADDR + index));
            }
            progress.onProgress("Verify", index + CommandUtil.getVerifyLength(image, index), image.length);
        }
        checkCancelled();
        if (!done(exchange(CommandUtil.getEndCommand()))) {
            throw new BLELibException("End failed");
        }
        progress.onProgress("End", image.length, image.length);
    }

    private void checkCancelled() throws BLELibException {
        if (cancelled) {
            throw new BLELibException("Update cancelled");
        }
    }

    private static boolean done(byte[] answer) {
        return answer != null && answer.length > 0 && answer[0] == 0;
    }

    /** Writes frame and returns what the device answers, or null when the link or exchange fails. */
    private byte[] exchange(byte[] frame) {
        synchronized (exchangeLock) {
            Link link = current;
            if (link == null || !link.ready) {
                return null;
            }
            link.writeLatch = new CountDownLatch(1);
            link.readLatch = new CountDownLatch(1);
            link.writeOk = false;
            link.answer = null;
            try {
                if (!write(link, frame) || !link.writeLatch.await(EXCHANGE_TIMEOUT_MS, TimeUnit.MILLISECONDS) || !link.writeOk) {
                    LogUtil.d("write failed: " + String.format("%02X", frame[0]));
                    return null;
                }
                if (!link.gatt.readCharacteristic(link.characteristic)
                        || !link.readLatch.await(EXCHANGE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    LogUtil.d("read failed: " + String.format("%02X", frame[0]));
                    return null;
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            return link.answer;
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean write(Link link, byte[] frame) {
        if (Build.VERSION.SDK_INT >= 33) {
            return link.gatt.writeCharacteristic(link.characteristic, frame,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        }
        link.characteristic.setValue(frame);
        link.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return link.gatt.writeCharacteristic(link.characteristic);
    }
}
