package cn.zenmerel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * STAND-IN DEVICE (a device is not rebuilt): a plain CH573 BLE peripheral for Robolectric's
 * Bluetooth shadows. It advertises, takes connectGatt, offers the IAP service and answers every
 * 20-byte IAP frame from its own memory:
 * <ul>
 * <li>0x84 image info: [0, hw a, hw b, hw c, sw major, sw minor, n, n status bytes];</li>
 * <li>0x85 config read: [0, n, the n bytes stored at the address];</li>
 * <li>0x86 config write: stores the 16 data bytes at the address, answers [0];</li>
 * <li>0x81 erase: sets the range to 0xFF; 0x80 program: flash bits only clear (old AND new);
 * 0x82 verify: [0] when memory holds the 16 bytes, else [1]; 0x83 end: [0].</li>
 * </ul>
 * Addresses travel as addr/16 in two little-endian bytes. It logs every frame.
 *
 * <p>A device of a known model keeps its report at 0x8000 and takes a write there as a command, as
 * each screen's JYFWDataNNN builds it: the settings the command carries go into the report where
 * that screen's init reads them, and the readings stay. 062 sets valid-level bit chan; 063, 086 and
 * 090 take interval and TX power; 082 takes its whole form but SOC, and its reset flag clears the
 * odometer; 087's laser command changes no reading; 088 and 088dot3 set the field of each command
 * id, tilt to zero zeroes the tilt, and commands 2, 8 and 9 (filter, empty, full) also set their
 * acknowledgement frame at 0x8000 + id * 16 to [id, 1 done or 0 not done].
 *
 * <p>A profile (a small text file, one "key value" per line) seeds it: name, address, rssi,
 * hw a.b.c, sw major.minor, status hex, "mem ADDR HEX" per config frame, "settings TEXT" per line
 * of the settings text at config address 0, "model NNN" for a device that carries out commands at
 * 0x8000, "fault ADDR" for a flash byte that won't program,
 * "service no" for a device without the IAP service and "connect no" for one that never connects.
 */
public class StubDevice {
    public static final UUID SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    private static final int FLASH_SIZE = 0x70000;
    /** The config address unit of the report, and of the commands written to it. */
    private static final int REPORT_UNIT = 0x8000 / 16;

    public String name = "CH573";
    public String address = "CC:53:18:00:00:01";
    public int rssi = -50;
    public int[] hw = {0, 0, 0};
    public int[] sw = {1, 0};
    public byte[] status = new byte[0];
    public boolean offersService = true;
    public boolean connects = true;
    /** The model whose commands a write at 0x8000 carries out; empty for plain memory there. */
    public String model = "";
    /** Takes commands at 0x8000 but carries none out: the report stays, acknowledgements say not done. */
    public boolean refuses;
    /** Takes writes but answers every config read with a failure: the app reads nothing. */
    public boolean unreadable;
    /** Flash bytes that stay erased whatever is programmed: a worn cell. */
    public final TreeSet<Integer> faults = new TreeSet<>();
    /** Config memory by address unit (address / 16). */
    private final Map<Integer, byte[]> config = new TreeMap<>();
    private final byte[] flash = new byte[FLASH_SIZE];
    private int programmedEnd;
    private final List<String> log = new ArrayList<>();

    public StubDevice() {
        Arrays.fill(flash, (byte) 0xFF);
    }

    public static StubDevice load(Path profile) throws IOException {
        StubDevice device = new StubDevice();
        StringBuilder settings = null;
        for (String line : Files.readAllLines(profile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String key = space < 0 ? line : line.substring(0, space);
            String value = space < 0 ? "" : line.substring(space + 1);
            switch (key) {
                case "name": device.name = value; break;
                case "address": device.address = value; break;
                case "rssi": device.rssi = Integer.parseInt(value); break;
                case "hw": device.hw = numbers(value, 3); break;
                case "sw": device.sw = numbers(value, 2); break;
                case "status": device.status = hex(value); break;
                case "mem": {
                    String[] parts = value.split(" ", 2);
                    device.setConfig(Integer.parseInt(parts[0], 16), hex(parts.length > 1 ? parts[1] : ""));
                    break;
                }
                case "settings":
                    settings = (settings == null ? new StringBuilder() : settings).append(value).append('\n');
                    break;
                case "model": device.model = value; break;
                case "fault": device.faults.add(Integer.parseInt(value, 16)); break;
                case "service": device.offersService = !"no".equals(value); break;
                case "connect": device.connects = !"no".equals(value); break;
                default: throw new IOException(profile + ": unknown key " + key);
            }
        }
        if (settings != null) {
            device.setSettings(settings.toString());
        }
        return device;
    }

    private static int[] numbers(String dotted, int count) {
        String[] parts = dotted.split("\\.");
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    /** Hex bytes, spaces allowed: "00 1a ff". */
    public static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(text.length() == 0 ? "" : " ").append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    public synchronized void setConfig(int addr, byte[] frame) {
        config.put(addr / 16, frame);
    }

    /** The frame stored at addr, or null. */
    public synchronized byte[] getConfig(int addr) {
        return config.get(addr / 16);
    }

    /** Stores text and its closing zero at config address 0, 16 bytes a frame. */
    public synchronized void setSettings(String text) {
        byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = Arrays.copyOf(encoded, encoded.length + 1);
        for (int offset = 0; offset < bytes.length; offset += 16) {
            config.put(offset / 16, Arrays.copyOfRange(bytes, offset, offset + 16));
        }
    }

    /** The settings text at config address 0, up to its first zero byte. */
    public synchronized String getSettings() {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int unit = 0; config.containsKey(unit); unit++) {
            for (byte b : config.get(unit)) {
                if (b == 0) {
                    return text.toString(StandardCharsets.UTF_8);
                }
                text.write(b);
            }
        }
        return text.toString(StandardCharsets.UTF_8);
    }

    public synchronized byte[] flash(int addr, int length) {
        return Arrays.copyOfRange(flash, addr, addr + length);
    }

    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** The advertising data: flags, then the complete local name. */
    public byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        return record.toByteArray();
    }

    /**
     * Makes the device known to the adapter: its name and LE type, its scan result (replayed by
     * the next startScan) and its gatt connection interceptor.
     */
    public BluetoothDevice attach(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(scanResult(device));
        return device;
    }

    public ScanResult scanResult(BluetoothDevice device) {
        return new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, System.nanoTime());
    }

    private void onNewGatt(BluetoothGatt gatt) {
        record("connectGatt" + (connects ? "" : " (not answering)"));
        if (!connects) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(offersService ? SERVICE
                : UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (offersService) {
            service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new Peripheral(shadowOf(gatt).getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** Forwards every callback to the app's and answers each written frame before the app reads. */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peripheral(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            record("state " + newState);
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristic.setValue(answer(characteristic.getValue()));
            app.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    private synchronized void record(String line) {
        log.add(line);
    }

    /** The device's answer to one frame. */
    public synchronized byte[] answer(byte[] frame) {
        int unit = (frame[2] & 0xff) | (frame[3] & 0xff) << 8;
        byte[] data = Arrays.copyOfRange(frame, 4, frame.length);
        byte[] answer;
        switch (frame[0] & 0xff) {
            case 0x84: {
                byte[] info = {0, (byte) hw[0], (byte) hw[1], (byte) hw[2], (byte) sw[0], (byte) sw[1], (byte) status.length};
                answer = concat(info, status);
                break;
            }
            case 0x85: {
                byte[] stored = config.getOrDefault(unit, new byte[0]);
                answer = unreadable ? new byte[] {1} : concat(new byte[] {0, (byte) stored.length}, stored);
                break;
            }
            case 0x86:
                if (unit == REPORT_UNIT && !model.isEmpty()) {
                    command(data);
                } else {
                    config.put(unit, data);
                }
                answer = new byte[] {0};
                break;
            case 0x81: {
                int length = (frame[4] & 0xff) | (frame[5] & 0xff) << 8;
                boolean fits = unit * 16 + length <= FLASH_SIZE;
                if (fits) {
                    Arrays.fill(flash, unit * 16, unit * 16 + length, (byte) 0xFF);
                }
                answer = new byte[] {(byte) (fits ? 0 : 1)};
                break;
            }
            case 0x80:
                if (unit * 16 + data.length > FLASH_SIZE) {
                    answer = new byte[] {1};
                    break;
                }
                for (int i = 0; i < data.length; i++) {
                    int addr = unit * 16 + i;
                    if (!faults.contains(addr)) {
                        flash[addr] &= data[i];
                    }
                }
                programmedEnd = Math.max(programmedEnd, unit * 16 + data.length);
                answer = new byte[] {0};
                break;
            case 0x82:
                answer = unit * 16 + data.length > FLASH_SIZE ? new byte[] {1} : new byte[] {(byte) (Arrays.equals(Arrays.copyOfRange(flash, unit * 16, unit * 16 + data.length), data) ? 0 : 1)};
                break;
            case 0x83:
                answer = new byte[] {0};
                break;
            default:
                answer = new byte[] {(byte) 0xFF};
        }
        log.add("<- " + hex(frame));
        log.add("-> " + hex(answer));
        return answer;
    }

    /** Carries out one command written at 0x8000 on the report stored there. */
    private void command(byte[] data) {
        byte[] report = config.get(REPORT_UNIT);
        int id = data[0] & 0xff;
        if (model.startsWith("088")) {
            acknowledge(id, !refuses);
        }
        if (refuses) {
            return;
        }
        switch (model) {
            case "062":
                report[2] = (byte) (data[1] != 0 ? report[2] | 1 << id : report[2] & ~(1 << id));
                break;
            case "063":
            case "086":
            case "090":
                report[0] = data[0];
                report[1] = data[1];
                break;
            case "082":
                System.arraycopy(data, 0, report, 0, 6);
                System.arraycopy(data, 7, report, 7, 6);
                if (data[6] != 0) {
                    Arrays.fill(report, 7, 11, (byte) 0);
                }
                break;
            case "088":
            case "088dot3":
                tankCommand(report, id, data, model.equals("088dot3"));
                break;
            default:
                break;
        }
    }

    /** 088 and 088dot3: command id sets its field of the report. */
    private static void tankCommand(byte[] report, int id, byte[] data, boolean patch3) {
        switch (id) {
            case 0:
                report[1] = 0;
                break;
            case 1:
                report[12] = data[1];
                report[13] = data[2];
                break;
            case 2:
                report[14] = data[1];
                break;
            case 10:
                if (patch3) {
                    report[9] = data[1];
                } else {
                    report[8] = data[1];
                    report[9] = data[2];
                }
                break;
            case 11:
                if (patch3) {
                    report[8] = (byte) (report[8] & 0xf0 | data[1] & 0x0f);
                } else {
                    report[15] = data[1];
                }
                break;
            case 12:
                report[8] = (byte) (report[8] & ~0x10 | (data[1] & 1) << 4);
                break;
            case 13:
                report[16] = data[1];
                break;
            default:
                break;
        }
    }

    /** Filter (2), empty (8) and full (9) answer in their frame at 0x8000 + id * 16. */
    private void acknowledge(int id, boolean done) {
        if (id == 2 || id == 8 || id == 9) {
            config.put(REPORT_UNIT + id, new byte[] {(byte) id, (byte) (done ? 1 : 0)});
        }
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /** The frame log and memory, as the host's "device" action prints them. */
    public synchronized String describe() {
        StringBuilder text = new StringBuilder();
        text.append("device ").append(name).append(' ').append(address).append('\n');
        for (String line : log) {
            text.append("  ").append(line).append('\n');
        }
        text.append("config memory:\n");
        for (Map.Entry<Integer, byte[]> entry : config.entrySet()) {
            text.append(String.format("  %04x: %s%n", entry.getKey() * 16, hex(entry.getValue())));
        }
        text.append("settings text: ").append(getSettings().replace("\n", "\\n")).append('\n');
        text.append(String.format("flash: programmed up to 0x%x; first bytes: %s%n", programmedEnd,
                hex(flash(0, Math.min(16, Math.max(programmedEnd, 1))))));
        return text.toString();
    }
}
