package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an AM100/AM110 air-quality sensor's BLE advertising, for the tests and the start.
 * Each sensor takes turns to advertise its two data packets as manufacturer-specific data, beside
 * the flags and its name, and the radio hands each advertisement with the sensor's RSSI to every
 * scan running on Robolectric's BluetoothLeScanner shadow whose filters match it.
 */
public class BleSensor {
    public static final int COMPANY_ID = 0x015D;
    public static final long INTERVAL = 500;
    private static final int READY = 0x0555;
    /** EPA breakpoints (concentration, index) of PM2.5 and PM10, for the sensor's IAQ. */
    private static final float[][] PM25_AQI = {{0, 0}, {12, 50}, {35.4f, 100}, {55.4f, 150}, {150.4f, 200}, {250.4f, 300}, {500.4f, 500}};
    private static final float[][] PM10_AQI = {{0, 0}, {54, 50}, {154, 100}, {254, 150}, {354, 200}, {424, 300}, {604, 500}};

    private static final List<BleSensor> sensors = new ArrayList<>();
    private static Handler radio;

    public final String mac;
    public final BluetoothDevice device;
    /** The advertised name, AM100 or AM110 for the supported models. */
    public String name;
    public int rssi;
    public boolean advertising = true;
    public int co2 = 600;
    public int pm25 = 8;
    public int pm10 = 20;
    public int tvoc = 120;
    public float temperature = 24.5f;
    /** Calibration offset in tenths of a degree, subtracted by the reader. */
    public int temperatureOffset;
    public int humidity = 48;
    public int lux = 60;
    public int battery = 80;
    public boolean charging;
    public int firmwareMajor = 1;
    public int firmwareMinor = 3;
    public final SensorGatt gatt;
    private int next = 1;

    public BleSensor(String mac, String name, int rssi) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
        this.device = ShadowBluetoothDevice.newInstance(mac);
        this.gatt = new SensorGatt(this);
    }

    /** The sensor's index: the higher of the PM2.5 and PM10 sub-indices. */
    public int iaq() {
        return Math.max(index(PM25_AQI, pm25), index(PM10_AQI, pm10));
    }

    private static int index(float[][] table, float value) {
        for (int i = 1; i < table.length; i++) {
            if (value <= table[i][0]) {
                float[] lo = table[i - 1], hi = table[i];
                return Math.round(lo[1] + (value - lo[0]) * (hi[1] - lo[1]) / (hi[0] - lo[0]));
            }
        }
        return 500;
    }

    /** Packet 1: CO2, PM2.5, PM10, light, firmware, the six sensors' states, battery. */
    public byte[] packet1() {
        return new byte[]{header(1), 0, hi(co2), lo(co2), hi(pm25), lo(pm25), hi(pm10), lo(pm10), 0, 0, (byte) lux,
                (byte) (firmwareMajor << 4 | firmwareMinor), hi(READY), lo(READY), (byte) ((charging ? 0x80 : 0) | battery)};
    }

    /** Packet 2: TVOC, temperature in hundredths above -40 degrees, its offset, humidity, IAQ. */
    public byte[] packet2() {
        int raw = Math.round(temperature * 100) + 4000;
        int iaq = iaq();
        return new byte[]{header(2), 0, hi(tvoc), lo(tvoc), hi(raw), lo(raw), (byte) temperatureOffset, (byte) humidity, hi(iaq), lo(iaq), 0};
    }

    /** The packet's id, with 0x10 while no phone holds a GATT link (the sensor takes a connection). */
    private byte header(int id) {
        return (byte) (gatt.isConnected() ? id : 0x10 | id);
    }

    /** The whole advertisement: flags, the complete local name and one packet. */
    public byte[] advertisement(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        byte[] local = name.getBytes(StandardCharsets.US_ASCII);
        out.write(local.length + 1);
        out.write(0x09);
        out.write(local, 0, local.length);
        out.write(packet.length + 3);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.write(packet, 0, packet.length);
        return out.toByteArray();
    }

    private static byte hi(int value) {
        return (byte) (value >> 8);
    }

    private static byte lo(int value) {
        return (byte) value;
    }

    /** Sends the next of its two packets to the scans that are running. */
    void advertise() {
        byte[] bytes = advertisement(next == 1 ? packet1() : packet2());
        next = 3 - next;
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) return;
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /**
     * Gives the phone a BLE radio that is on, and has these sensors (only) advertise on it. The
     * radio also announces the adapter's turning on or off, as Android does.
     */
    public static void start(final Context context, BleSensor... these) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        sensors.clear();
        for (BleSensor sensor : these) {
            sensor.gatt.install();
            sensors.add(sensor);
        }
        if (radio != null) radio.removeCallbacksAndMessages(null);
        radio = new Handler(Looper.getMainLooper());
        radio.post(new Runnable() {
            boolean on = true;

            @Override
            public void run() {
                if (adapter.isEnabled() != on) {
                    on = !on;
                    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF)
                            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
                }
                for (BleSensor sensor : new ArrayList<>(sensors)) {
                    if (on && sensor.advertising) sensor.advertise();
                }
                radio.postDelayed(this, INTERVAL);
            }
        });
    }

    /** The two sensors that the start runs by default. */
    public static BleSensor[] pair() {
        BleSensor office = new BleSensor("C0:4A:00:11:22:01", "AM100", -58);
        BleSensor bedroom = new BleSensor("C0:4A:00:11:22:02", "AM110", -71);
        bedroom.co2 = 1250;
        bedroom.pm25 = 40;
        bedroom.pm10 = 62;
        bedroom.temperature = 27.5f;
        bedroom.humidity = 63;
        bedroom.battery = 30;
        bedroom.charging = true;
        return new BleSensor[]{office, bedroom};
    }

    public static List<BleSensor> all() {
        return sensors;
    }
}
