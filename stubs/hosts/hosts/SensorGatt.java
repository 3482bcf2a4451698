/*
 * Simulated sensor that a phone reaches over Bluetooth GATT in tests: install() hooks the device's
 * shadow, and each connectGatt then wraps the phone's callback in a Link that routes reads to
 * read(), writes to write() and descriptor writes to its notifying set. All links share one set of
 * settings, the Wi-Fi fields and the OTA progress (otaState 0 idle, 1 prepared, 2 receiving the
 * image). notifyAll sends a value only to the links that enabled that characteristic, and a link's
 * disconnect runs dropped(), which installs any verified image as the firmware.
 */
package hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the GATT side of an AM100/AM110 air-quality sensor ({@link BleSensor} advertises
 * for it), for the tests and the start.
 * A phone's connectGatt to the sensor's address reaches it through Robolectric's BluetoothDevice
 * and BluetoothGatt shadows: it serves device information (0x180A), battery (0x180F), the sensor
 * service (data, config, wireless) and the OTA service (control point, data). It holds each
 * setting, answers reads from it, applies the config commands (opcode in byte 0, fields at the
 * offsets that a read returns, beep flag in byte 19), calibrates the CO2 sensor while charging,
 * notifies its Wi-Fi module's status, and takes a firmware image over OTA: PREPARE (refused unless
 * charging), DOWNLOAD with the length, the data, VERIFY with the CRC32; a verified image becomes
 * its firmware when the link drops, its version being the text at the start of the image.
 * Callbacks reach the phone on the main looper, each notification before the write response.
 */
public class SensorGatt {
    static final UUID INFO = uuid16(0x180A), MANUFACTURER = uuid16(0x2A29), MODEL = uuid16(0x2A24),
            FIRMWARE = uuid16(0x2A26), BATTERY_SERVICE = uuid16(0x180F), BATTERY = uuid16(0x2A19),
            CCC = uuid16(0x2902);
    static final UUID SENSOR = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
    static final UUID DATA = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
    static final UUID CONFIG = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
    static final UUID WIRELESS = UUID.fromString("8bc52146-6116-4d3f-bf67-8d1350d95464");
    static final UUID OTA = UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f");
    static final UUID CONTROL = UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b");
    static final UUID IMAGE = UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36");

    public static final long CALIBRATION_MILLIS = 5000;
    private static final int OK = 0, NOT_ON_POWER = 1, ILLEGAL_STATE = 2, VERIFICATION_FAILED = 3,
            INVALID_IMAGE_SIZE = 6;

    private final Handler looper = new Handler(Looper.getMainLooper());
    private final BleSensor sensor;
    private final List<Link> links = new ArrayList<>();

    public String firmware;
    /** The Wi-Fi module: its MAC, firmware ("1.01.XXXX.Y00Z"), status and OTA status. */
    public String wifiMac;
    public String wifiVersion = "1.01.2010.2005";
    public int wifiStatus;
    public int wifiOtaStatus;

    public int lightLevel = 10;
    public int soundAlert;
    public int sleepMode;
    public int sleepLux = 3;
    public final int[] sleepUtc = {20, 0, 8, 0};
    public int beeps;
    public int calibrations;

    private int clockMinutes = -1;
    private long clockSetAt;
    private int otaState;
    private int otaLength;
    private ByteArrayOutputStream image;
    private byte[] verified;

    SensorGatt(BleSensor sensor) {
        this.sensor = sensor;
        firmware = "acer_" + sensor.name + "_V1.31";
        wifiMac = "AC:CF:23" + sensor.mac.substring(8);
    }

    /** The model number: 2353_R2C for an AM110 (with its CO2 sensor), 2353_R2 for an AM100. */
    public String model() {
        return "AM110".equals(sensor.name) ? "2353_R2C" : "2353_R2";
    }

    /** Lets the phone's BluetoothAdapter reach this sensor. */
    void install() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(sensor.mac);
        ((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this::connected);
    }

    public boolean isConnected() {
        return !links.isEmpty();
    }

    /** The Wi-Fi module's status changed: tells each phone that listens. */
    public void wifiChanged(int status, int otaStatus, String version) {
        wifiStatus = status;
        wifiOtaStatus = otaStatus;
        wifiVersion = version;
        notifyAll(WIRELESS, wireless());
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getDescriptor(CCC) != null) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        links.add(link);
        looper.post(() -> shadow.notifyConnection(sensor.mac));
    }

    private List<BluetoothGattService> services() {
        BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(characteristic(MANUFACTURER, false));
        info.addCharacteristic(characteristic(MODEL, false));
        info.addCharacteristic(characteristic(FIRMWARE, false));
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        battery.addCharacteristic(characteristic(BATTERY, true));
        BluetoothGattService air = new BluetoothGattService(SENSOR, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        air.addCharacteristic(characteristic(DATA, true));
        air.addCharacteristic(characteristic(CONFIG, false));
        air.addCharacteristic(characteristic(WIRELESS, true));
        BluetoothGattService ota = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(characteristic(CONTROL, true));
        ota.addCharacteristic(characteristic(IMAGE, false));
        return Arrays.asList(info, battery, air, ota);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid, boolean notifies) {
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ
                    | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(new byte[0]);
        return c;
    }

    /** What a read of the characteristic gives. */
    byte[] read(UUID uuid) {
        if (MANUFACTURER.equals(uuid)) {
            return text("BeltaRia");
        } else if (MODEL.equals(uuid)) {
            return text(model());
        } else if (FIRMWARE.equals(uuid)) {
            return text(firmware);
        } else if (BATTERY.equals(uuid)) {
            return new byte[] {(byte) sensor.battery};
        } else if (CONFIG.equals(uuid)) {
            return settings();
        } else if (WIRELESS.equals(uuid)) {
            return wireless();
        }
        return new byte[20];
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** The config frame: 0xFF, lux at 5, clock at 8-9, light at 11, alert at 13, mode at 14, window at 15-18. */
    private byte[] settings() {
        byte[] frame = new byte[20];
        frame[0] = (byte) 0xFF;
        frame[5] = (byte) sleepLux;
        int now = clockMinutes < 0 ? -1 : (int) ((clockMinutes + (System.currentTimeMillis() - clockSetAt) / 60000) % 1440);
        frame[8] = (byte) (now < 0 ? 0 : now / 60);
        frame[9] = (byte) (now < 0 ? 0 : now % 60);
        frame[11] = (byte) lightLevel;
        frame[13] = (byte) soundAlert;
        frame[14] = (byte) sleepMode;
        for (int i = 0; i < 4; i++) {
            frame[15 + i] = (byte) sleepUtc[i];
        }
        return frame;
    }

    /** Wi-Fi MAC at 0-5, the version's digits at 6-11, 0x06 (ready) at 15, status at 18, OTA status at 19. */
    private byte[] wireless() {
        byte[] frame = new byte[20];
        for (int i = 0; i < 6; i++) {
            frame[i] = (byte) Integer.parseInt(wifiMac.substring(3 * i, 3 * i + 2), 16);
        }
        String[] parts = wifiVersion.split("\\.");
        byte[] digits = text(parts[2] + parts[3].charAt(0) + parts[3].charAt(3));
        System.arraycopy(digits, 0, frame, 6, 6);
        frame[15] = 0x06;
        frame[18] = (byte) wifiStatus;
        frame[19] = (byte) wifiOtaStatus;
        return frame;
    }

    /** Applies a write; returns the GATT status of the write response. */
    int write(UUID uuid, byte[] d) {
        if (CONFIG.equals(uuid) && d.length == 20) {
            return configure(d);
        } else if (CONTROL.equals(uuid) && d.length > 0) {
            notifyAll(CONTROL, new byte[] {(byte) ota(d)});
            return BluetoothGatt.GATT_SUCCESS;
        } else if (IMAGE.equals(uuid) && otaState == 2) {
            image.write(d, 0, d.length);
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
    }

    private int configure(byte[] d) {
        switch (d[0]) {
            case 0x0A:
                if (d[10] != 0x04) {
                    return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
                }
                calibrate();
                break;
            case 0x0B:
                lightLevel = d[11];
                break;
            case 0x0D:
                soundAlert = d[13];
                break;
            case 0x0E:
                sleepMode = d[14];
                sleepLux = d[5];
                clockMinutes = d[8] * 60 + d[9];
                clockSetAt = System.currentTimeMillis();
                for (int i = 0; i < 4; i++) {
                    sleepUtc[i] = d[15 + i];
                }
                break;
            default:
                return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        }
        if (d[19] == 1) {
            beeps++;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** A CO2 calibration ends after CALIBRATION_MILLIS, reported in byte 17 of a data frame: 0x0A done, 0x0B failed. */
    private void calibrate() {
        boolean possible = "2353_R2C".equals(model()) && sensor.charging;
        looper.postDelayed(() -> {
            if (possible) {
                calibrations++;
            }
            byte[] frame = new byte[20];
            frame[0] = 0x01;
            frame[14] = (byte) (sensor.battery | (sensor.charging ? 0x80 : 0));
            frame[17] = (byte) (possible ? 0x0A : 0x0B);
            notifyAll(DATA, frame);
        }, CALIBRATION_MILLIS);
    }

    /** One control-point command; returns the status that it notifies. */
    private int ota(byte[] d) {
        switch (d[0]) {
            case 1:
                if (!sensor.charging) {
                    return NOT_ON_POWER;
                }
                otaState = 1;
                verified = null;
                return OK;
            case 2:
                if (otaState != 1 || d.length < 3) {
                    return ILLEGAL_STATE;
                }
                otaLength = (d[1] & 0xFF) | (d[2] & 0xFF) << 8;
                image = new ByteArrayOutputStream();
                otaState = 2;
                return otaLength == 0 ? INVALID_IMAGE_SIZE : OK;
            case 3:
                if (otaState != 2 || d.length < 5) {
                    return ILLEGAL_STATE;
                }
                otaState = 0;
                byte[] received = image.toByteArray();
                if (received.length != otaLength) {
                    return INVALID_IMAGE_SIZE;
                }
                CRC32 crc = new CRC32();
                crc.update(received);
                long sent = (d[1] & 0xFFL) | (d[2] & 0xFFL) << 8 | (d[3] & 0xFFL) << 16 | (d[4] & 0xFFL) << 24;
                if (crc.getValue() != sent) {
                    return VERIFICATION_FAILED;
                }
                verified = received;
                return OK;
            case 7:
                otaState = 0;
                return OK;
            default:
                return 1;
        }
    }

    private void dropped(Link link) {
        links.remove(link);
        if (verified != null) {
            int end = 0;
            while (end < verified.length && verified[end] >= 0x20 && verified[end] < 0x7F) {
                end++;
            }
            firmware = new String(verified, 0, end, StandardCharsets.US_ASCII);
            verified = null;
        }
        otaState = 0;
    }

    private void notifyAll(UUID uuid, byte[] value) {
        for (Link link : links) {
            link.notify(uuid, value);
        }
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    /** One phone's link: the shadow calls this, and it answers the phone's callback on the main looper. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                dropped(this);
            }
            looper.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            looper.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(read(c.getUuid()));
            looper.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            int result = write(c.getUuid(), c.getValue().clone());
            looper.post(() -> app.onCharacteristicWrite(g, c, result));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCharacteristic c = d.getCharacteristic();
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(c.getUuid());
            } else {
                notifying.remove(c.getUuid());
            }
            looper.post(() -> app.onDescriptorWrite(g, d, status));
        }

        void notify(UUID uuid, byte[] value) {
            if (notifying.contains(uuid)) {
                BluetoothGattCharacteristic c = gatt.getService(uuid.equals(CONTROL) ? OTA : SENSOR).getCharacteristic(uuid);
                looper.post(() -> {
                    c.setValue(value);
                    app.onCharacteristicChanged(gatt, c);
                });
            }
        }
    }
}
