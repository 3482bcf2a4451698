/*
 * Models one Bluetooth LE air-quality sensor. It decodes two kinds of binary packets (ids 1 and 2)
 * into CO2, PM2.5, PM10, TVOC, temperature, humidity, IAQ, lux and battery readings. When the BLE
 * data is stale it falls back to server JSON, and it renders the readings as HTML-coloured
 * strings, drawables and advice text. Threshold and colour tables come from Utils and are cached
 * in static maps shared by all instances. Settings go out as 20-byte command buffers through
 * writeDeviceCommand, while reads are queued as GattCommand entries and answered in the callback
 * that initDone installs. The bleTick, internetTick and tick timestamps decide which data source
 * is current.
 */
package com.beltaria.device;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.galdador.airmonitor.R;
import com.beltaria.util.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on IOTDevice for the GATT connection, the command queue, the handler, the context, the
 * settings listener and the map of received packets that getMapBinary returns.
 */
public class IOTBeltaRiaDevice extends IOTDevice {

    private static final Logger LOG = LoggerFactory.getLogger(IOTBeltaRiaDevice.class);

    private static final String TAG = "IOTBeltaRiaDevice";

    public final static String NAME_DEVICE_PREFIX = "air mentor";
    public final static String NAME_DEVICE = "BeltaRia";
    public final static String WIFI_SSID_PREFIX = "Acer_AirMonitor_";

    /**
     * Advertised names accepted by supportDeviceType, compared without regard to case.
     */
    private static final String[] NAMELIST = {"AM100", "AM110"};

    /**
     * Ceiling for the TVOC reading in both getValueString and putBinary, so larger raw or scaled
     * values are clamped to 5000.
     */
    public static final float GAS_MAX_VALUE = 5000.0f;
    public final static float GAS_SCALE = 3.6f;
    /**
     * Age limit in milliseconds for BLE data: isBLEEnable turns false 60 s after bleTick, and only
     * then can parseRemoteData take server data.
     */
    public final static int BLE_DATA_OVERDUE = 60000;
    /**
     * Five-minute age limit for server data, checked by isInternetEnable against internetTick.
     */
    public final static int INTERNET_DATA_OVERDUE = 300000;
    public final static int BATTERY_DATA_OVERDUE = 60 * 60 * 1000;
    public final static int SleepFromHour = 20;
    public final static int SleepFromMinute = 0;
    public final static int SleepFinishHour = 8;
    public final static int SleepFinishMinute = 0;
    public final static String LightLevel = "10";
    public final static int ADAPTOR_SCAN_TIMEOUT = 3000;
    public final static int ADAPTOR_RESCAN_TIMEOUT = 1000;

    static {
        // These are static fields inherited from IOTDevice, not declared here, and they are set
        // when this class is initialised. initDevice, readSettings, readWifiStatus and the read
        // callback all look characteristics up by these values.
        Sensor_Service_UUID = UUID.fromString("2dd62dfe-b55c-4d82-ac85-212f500b512e");
        Sensor_Data_UUID = UUID.fromString("6dfe5997-fd7b-4e31-a609-c2af9cba78cf");
        Sensor_Config_UUID = UUID.fromString("335a5025-1a3a-4a6c-9565-eb924b0d982f");
    }

    /**
     * Characteristic carrying Wi-Fi status. initDevice subscribes to it when it is present,
     * readWifiStatus reads it, and the read callback routes its value to putWifiStatus.
     */
    public static UUID Sensor_Wireless_UUID = UUID.fromString("8bc52146-6116-4d3f-bf67-8d1350d95464");

    /**
     * HTML marker appended after a display value whose sensor state is WARNING_UP or SENSOR_FAIL;
     * the result must be rendered as HTML for the mark to show.
     */
    public static final String htmlWarn = "<small><font color=\"#FF0000\"><sup>*</sup></font></small>";

    /**
     * Magnus-formula coefficients that move relative humidity from the raw to the corrected
     * temperature: RH is multiplied by exp(a·Traw/(b+Traw)) / exp(a·Tcorr/(b+Tcorr)).
     */
    public static Float CALIBRATE_HUMIDITY_CONST_1 = 17.62f;
    public static Float CALIBRATE_HUMIDITY_CONST_2 = 243.12f;

    public static SimpleDateFormat MEASURE_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

    /**
     * Latest decoded readings. putBinary fills them from BLE packets, parseRemoteData from server
     * JSON and fromValueJSON from a saved snapshot, and the display, JSON and advice methods read
     * them.
     */
    private float co2;
    private float pm25;
    private float pm100;
    private float tvoc;
    private float temperature;
    private float humidity;
    private float iaq;

    /**
     * Wi-Fi module details parsed by putWifiStatus. wifiMac stays null until a non-zero MAC
     * arrives, and initDone uses that null to decide whether to wait for it.
     */
    String wifiMac = null;
    String wifiSSID = null;
    String wifiVersion = null;
    int wifiStatus = 0;
    int wifiOTAStatus = 0;

    /**
     * Notified by putWifiStatus only after a full Wi-Fi status has been parsed, including the
     * version.
     */
    WifiStatusCallback wifiStatusCallback = null;

    /**
     * Takes no arguments; listeners read the new values through getWifiMac, getWifiStatus,
     * getWifiOTAStatus and getWifiVersion.
     */
    public interface WifiStatusCallback{
        public void updated();
    }

    /**
     * Overwrites lux directly. The next putBinary decode with a packet long enough to hold lux
     * replaces it again, as does a server record.
     */
    public void setLux(int lux) {
        this.lux = lux;
    }

    /**
     * Set by getSuggestionString when any advice-dialog threshold at or below the current IAQ
     * carries a positive flag; read back through getShowRecommend.
     */
    boolean showMore = false;

    // lux
    private float lux = 0;
    /**
     * Charge percent and charging flag. They come from the low seven bits and top bit of byte 14
     * of packet 1, or from the server's battery object. fromValueJSON sets battery to -1 when the
     * key is absent, which getBatterDrawable shows as unknown.
     */
    private boolean isPowerPlug = false;
    private int battery = 0;
    /**
     * Millisecond timestamps in which -1 means never set. tick marks the reading currently shown,
     * bleTick the last full BLE decode and internetTick the last server record; isBLEEnable and
     * isInternetEnable compare them with the current time.
     */
    private long tick = -1;
    private long bleTick = -1;
    private long internetTick = -1;
    private long postTick = -1;
    private long notifyTick = -1;
    private LatLng position = null;
    private boolean enable = false;

    /**
     * Two-bit SensorState codes, decoded from packet 1 bytes 12–13 or set to SENSOR_READY by
     * parseRemoteData. For CO2, PM2.5, PM10 and VOC, a WARNING_UP state stops putBinary from
     * overwriting that reading.
     */
    private byte sensorCO2 = SensorState.SENSOR_OFF.getValue();
    private byte sensorPM25 = SensorState.SENSOR_OFF.getValue();
    private byte sensorPM100 = SensorState.SENSOR_OFF.getValue();
    private byte sensorTemperature = SensorState.SENSOR_OFF.getValue();
    private byte sensorHumidity = SensorState.SENSOR_OFF.getValue();
    private byte sensorVOC = SensorState.SENSOR_OFF.getValue();
    /**
     * Copied into byte 19 of the light, sound and sleep commands, as 0x01 when on and 0x00 when
     * off.
     */
    private boolean beepMode = true;

    private String broadcastName = null;

    /**
     * Readable summary of the last settings read. The read callback clears it on arrival and
     * rebuilds it on the handler only for a valid payload.
     */
    public String strSettingRead = "";

    /**
     * Threshold tables loaded from Utils and kept in statics shared by every instance. Most load
     * once on first use, but getIAQStatus and getSuggestionString reload iaqStatus, iaqColor and
     * iaqRecommend on each call. Each lookup walks entries in the map's iteration order and stops
     * at the first key past the reading.
     */
    static Map<Integer, String> iaqStatus = null;
    static Map<Integer, String> iaqRecommend = null;
    static Map<Integer, Integer> iaqDrawable = null;
    static Map<Integer, Integer> luxDrawable = null;
    static Map<Integer, Integer> iaqColor = null;
    static Map<Integer, Integer> co2eqColor = null;
    static Map<Integer, Integer> co2Color = null;
    static Map<Integer, Integer> pm25Color = null;
    static Map<Integer, Integer> pm100Color = null;
    static Map<Integer, Integer> tvocColor = null;
    static Map<Integer, Integer> batteryDrawable = null;
    /**
     * Parallel arrays for the advice text. stand_value loads once, while the category and effect
     * string arrays are reloaded on every showMore pass of getSuggestionString.
     */
    private static int[] stand_value = null;
    private static String[] stand_string = null;
    private static String[] effect_string = null;
    private static Map<Integer, Integer> showRecommendMore = null;

    /**
     * Returns true only when deviceName equals an entry of NAMELIST, ignoring case. A null name
     * matches nothing, because equalsIgnoreCase(null) is false.
     */
    public static boolean supportDeviceType(String deviceName, byte[] scanRecord) {
        Log.d(TAG, "supportDeviceType name:" + deviceName);
        for (int i = 0, ni = NAMELIST.length; i < ni; i++) {
            if (NAMELIST[i].equalsIgnoreCase(deviceName)) {
                return true;
            }
        }
        return false;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    /**
     * Builds a four-hex-digit suffix from the last two MAC groups, with the last group incremented
     * by one and wrapped to two digits. For "AA:BB:CC:DD:1E:FF", FF is 255, plus one is 256 or
     * "100", trimmed to "00", giving "1e00". Returns null for a null MAC, for one shorter than 12
     * characters, or for one that does not split into six colon groups. A last group that is not
     * hex throws NumberFormatException out of this method.
     */
    public String getWifiSSIDFromMac() {

        String longSSID = null;

        if (wifiMac == null)
            return longSSID;

        if (wifiMac.length() < 12)
            return longSSID;

        String[] macByte = wifiMac.split(":");
        if (macByte.length != 6)
            return longSSID;

        showLog("longSSID:" + wifiMac);

        StringBuffer chMAC = new StringBuffer();
        chMAC.append(macByte[5]);
        showLog("longSSID:" + chMAC.toString());

        // The sixth group is parsed as hex, and the value plus one can reach 0x100, which is why
        // only the last two digits are kept.
        long longTemp = Long.parseLong(chMAC.toString(), 16);
        showLog("longSSID:" + longTemp);
        longTemp += 1;
        longSSID = Long.toHexString(longTemp);
        if(longSSID.length() >= 2){
            longSSID = longSSID.substring(longSSID.length() - 2);
        }

        // Left-pads single-digit results: 0x0A plus one becomes "b", then "0b".
        while(longSSID.length()<2){
            longSSID = "0" + longSSID;
        }
        showLog("longSSID:" + longSSID);

        // The fifth group is prepended unchanged, the text is lowercased, and at most the last
        // four characters are kept, with zero padding when the group was shorter than two digits.
        longSSID = macByte[4] + longSSID;
        longSSID = longSSID.toLowerCase();
        if(longSSID.length() >= 4){
            longSSID = longSSID.substring(longSSID.length() - 4);
        }

        while(longSSID.length()<4){
            longSSID = "0" + longSSID;
        }

        showLog("MAC -> Wifi SSID:" + longSSID);

        return longSSID;
    }

    /**
     * Formats the raw cached packets into one debug line per packet, without touching the decoded
     * fields or sensor states. Packet 1 holds unsigned 16-bit CO2, PM2.5 and PM10 values at
     * offsets 2, 4 and 6. Packet 2 is decoded as putBinary does, except that this path also
     * applies the 3.6 gas scale.
     */
    public String getValueString() {
        StringBuffer sb = new StringBuffer();
        Map<Integer, byte[]> mapBinary = getMapBinary();

        // A missing packet is skipped, so the result is empty until a packet arrives; each packet
        // line ends with CRLF.
        if (mapBinary.containsKey(1)) {
            byte[] bFlag = mapBinary.get(1);
            sb.append(String.format("CO2: %d", Utils.getUnsignedShort(bFlag, 2)));
            sb.append(String.format(",PM2.5: %d", Utils.getUnsignedShort(bFlag, 4)));
            sb.append(String.format(",PM10: %d", Utils.getUnsignedShort(bFlag, 6)));
            sb.append("\r\n");
        }

        if (mapBinary.containsKey(2)) {
            byte[] bFlag = mapBinary.get(2);
            // Offset 2 is the gas value and offset 4 the temperature in hundredths with a 4000
            // bias, so raw 6500 gives 25.00. Byte 6 is an offset in tenths of a degree and byte 7
            // the relative humidity, both read as signed bytes.
            float chBeltaRiaKi = Utils.getUnsignedShort(bFlag, 2);
            float chTemperature = (Utils.getUnsignedShort(bFlag, 4) - 4000) * 0.01f;
            float chTemperatureOffset = bFlag[6];
            float chHumidity = bFlag[7];

            float chBeltaRiaResistance = chBeltaRiaKi;
            float chTemperaturetemp = chTemperature;
            // Subtracts offset/10 degrees: an offset of 15 turns 25.00 into 23.50, and the rescale
            // below then lifts a humidity of 50 to about 55.
            chTemperature = chTemperature - (chTemperatureOffset * 0.1f);
            // rescale relative humidity from the raw temperature to the corrected one
            chHumidity = ((float) Math.exp(CALIBRATE_HUMIDITY_CONST_1 * chTemperaturetemp / (CALIBRATE_HUMIDITY_CONST_2 + chTemperaturetemp))
                    / (float) Math.exp(CALIBRATE_HUMIDITY_CONST_1 * chTemperature / (CALIBRATE_HUMIDITY_CONST_2 + chTemperature))) * chHumidity;

            // When the upper nibble of byte 1 is 1, the gas value is multiplied by 3.6 before the
            // 5000 cap, so raw 1500 becomes 5400 and shows as 5000. Other nibbles leave it
            // unscaled.
            if (( bFlag[1] & (byte) 0xF0 ) == (byte) 0x10) {
                chBeltaRiaResistance = (float) (chBeltaRiaResistance * 3.6);
            }

            if (chBeltaRiaResistance > GAS_MAX_VALUE)
                chBeltaRiaResistance = GAS_MAX_VALUE;

            sb.append(String.format("TVOC: %.0f", chBeltaRiaResistance));
            sb.append(String.format(",Temperature: %.1f", chTemperature));
            sb.append(String.format(",Humidity: %.0f", chHumidity));

            // IAQ is an unsigned 16-bit value at offset 8 of packet 2.
            sb.append(String.format(",IAQ: %d", Utils.getUnsignedShort(bFlag, 8)));

            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Lets the base class handle the packet first, then decodes from the map returned by
     * getMapBinary, keyed by packet id, not from bFlag directly. Nothing is decoded until ids 1
     * and 2 are both present. After that, an id-1 packet refreshes only battery and power, and any
     * other id decodes both cached packets and stamps the BLE time. Returns true when nothing is
     * decoded or the id is 1; otherwise it returns the base class's result.
     */
    @Override
    public boolean putBinary(Context context, byte[] bFlag) {
        boolean result = false;
        result = super.putBinary(context, bFlag);

        Map<Integer, byte[]> mapBinary = getMapBinary();
        // The id is the low nibble of byte 0, so 0x21 and 0x01 both count as id 1.
        int id = (int) (bFlag[0] & 0xF);

        // Until both ids have been seen, the method returns true and leaves every decoded field as
        // it was.
        if (!(mapBinary.containsKey(1) && mapBinary.containsKey(2))) {
            result = true;
        } else {
            if (id == 1) {
                result = true;
                if (mapBinary.containsKey(1)) {

                    byte[] bFlagTemp = mapBinary.get(1);
                    // A packet shorter than 15 bytes has no battery byte, so battery and power
                    // keep their old values.
                    if (bFlagTemp.length < 15) {

                    } else {
                        byte temp03 = bFlagTemp[14];
                        // Byte 14 packs the charge in its low seven bits and the charging flag in
                        // its top bit. 0xD5 gives 85% plugged in, and 0x55 gives 85% on battery.
                        battery = (int) (temp03 & 127);
                        int bYN = (int) ((temp03 >> 7) & 1);

                        isPowerPlug = bYN == 1;
                    }
                }
            } else {
                if (mapBinary.containsKey(1)) {
                    byte[] bFlagTemp = mapBinary.get(1);
                    if (bFlagTemp.length < 15) {

                    } else {
                        // Bytes 12–13 hold six two-bit SensorState codes, from CO2 in bits 0–1 up
                        // to VOC in bits 10–11. For example, 0x0086 gives CO2 = 2 (WARNING_UP),
                        // PM2.5 = 1 (READY), PM10 = 0 and temperature = 2.
                        long sensorState = Utils.getUnsignedShort(bFlagTemp, 12);
                        sensorCO2 = (byte) (sensorState & 3);
                        sensorPM25 = (byte) ((sensorState >> 2) & 3);
                        sensorPM100 = (byte) ((sensorState >> 4) & 3);
                        sensorTemperature = (byte) ((sensorState >> 6) & 3);
                        sensorHumidity = (byte) ((sensorState >> 8) & 3);
                        sensorVOC = (byte) ((sensorState >> 10) & 3);
                    }


                    // A reading whose sensor is WARNING_UP keeps its previous value. With a packet
                    // shorter than 15 bytes the states were not refreshed above, so the last known
                    // states decide.
                    if (sensorCO2 != SensorState.WARNING_UP.getValue())
                        co2 = Utils.getUnsignedShort(bFlagTemp, 2);

                    if (sensorPM25 != SensorState.WARNING_UP.getValue())
                        pm25 = Utils.getUnsignedShort(bFlagTemp, 4);

                    if (sensorPM100 != SensorState.WARNING_UP.getValue())
                        pm100 = Utils.getUnsignedShort(bFlagTemp, 6);

                    // Lux is one unsigned byte at offset 10, read only when the packet is long
                    // enough to hold it.
                    if (bFlagTemp.length > 10) {
                        lux = (float) Utils.getUnsignedByte(bFlagTemp, 10);

                        showLog("Lux:" + String.valueOf(lux));
                    }

                    if (bFlagTemp.length >= 12) {
                        byte temp02 = bFlagTemp[11];
                        int ver2Temp = (int) (temp02 & 0x0F);
                        int ver1Temp = (int) ((temp02 >> 4) & 0x0F);
                    }

                    // Same battery and charging decode as the id-1 branch.
                    if (bFlagTemp.length >= 15) {
                        byte temp03 = bFlagTemp[14];
                        battery = (int) (temp03 & 127);
                        int bYN = (int) ((temp03 >> 7) & 1);

                        isPowerPlug = bYN == 1;
                    }
                }

                if (mapBinary.containsKey(2)) {
                    byte[] bFlagTemp = mapBinary.get(2);

                    // TVOC is the raw unsigned value at offset 2, without the 3.6 scale that
                    // getValueString applies. A WARNING_UP VOC sensor keeps the old value, which
                    // is still clamped to 5000 below.
                    if (sensorVOC != SensorState.WARNING_UP.getValue())
                        tvoc = Utils.getUnsignedShort(bFlagTemp, 2);

                    // Temperature and humidity use the same bias, offset and humidity rescale as
                    // getValueString. The corrected values are stored whatever the sensor states
                    // say.
                    float mTemp = (Utils.getUnsignedShort(bFlagTemp, 4) - 4000) * 0.01f;
                    float mTempOffset = bFlagTemp[6];
                    float mHumidity = bFlagTemp[7];

                    float chBeltaRiaResistance = tvoc;
                    float chTemperaturetemp = mTemp;
                    float chTemperature = mTemp - (mTempOffset * 0.1f);
                    float chHumidity = ((float) Math.exp(CALIBRATE_HUMIDITY_CONST_1 * chTemperaturetemp / (CALIBRATE_HUMIDITY_CONST_2 + chTemperaturetemp))
                            / (float) Math.exp(CALIBRATE_HUMIDITY_CONST_1 * chTemperature / (CALIBRATE_HUMIDITY_CONST_2 + chTemperature))) * mHumidity;

                    temperature = chTemperature;
                    humidity = chHumidity;
                    // IAQ is taken straight from offset 8, with no state check.
                    iaq = Utils.getUnsignedShort(bFlagTemp, 8);

                    if (chBeltaRiaResistance > GAS_MAX_VALUE)
                        chBeltaRiaResistance = GAS_MAX_VALUE;
                    tvoc = chBeltaRiaResistance;

                }

                // Both ids are present on this branch, so every decode marks the data ready and
                // sets bleTick and tick to now. That keeps isBLEEnable true for the next 60 s and
                // stops parseRemoteData from replacing the values.
                if (mapBinary.containsKey(1) && mapBinary.containsKey(2)) {
                    setDataReady(true);
                    this.bleTick = System.currentTimeMillis();
                    this.tick = bleTick;
                }

                if(isDataReady()){
                    this.bleTick = System.currentTimeMillis();
                    this.tick = bleTick;
                }

            }
        }

        return result;
    }

    public float getCO2() {
        return co2;
    }

    public void setCO2(float co2) {
        this.co2 = co2;
    }

    public float getPM25() {
        return pm25;
    }

    public void setPM25(float pm25) {
        this.pm25 = pm25;
    }

    public float getPM100() {
        return pm100;
    }

    public void setPM100(float pm100) {
        this.pm100 = pm100;
    }

    public float getTVOC() {
        return tvoc;
    }

    public void setTVOC(float tvoc) {
        this.tvoc = tvoc;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public float getIAQ() {
        return iaq;
    }

    public void setIAQ(float iaq) {
        this.iaq = iaq;
    }

    /**
     * tick starts at -1, so before any reading this yields the instant one millisecond before the
     * epoch.
     */
    public Date getDataDate() {
        Date date = new Date();
        date.setTime(tick);
        return date;
    }

    /**
     * False until the first BLE decode, since bleTick -1 makes the age far larger than 60000 ms;
     * true for 60 s after each decode.
     */
    public boolean isBLEEnable() {
        long ms = System.currentTimeMillis() - bleTick;
        return (ms <= BLE_DATA_OVERDUE);
    }

    public long getBleTick() {
        return bleTick;
    }

    public void setBleTick(long bleTick) {
        this.bleTick = bleTick;
    }

    /**
     * True once internetTick holds a positive value from parseRemoteData or fromValueJSON, whether
     * or not that record was applied to the readings.
     */
    public boolean isAOPSetting() {
        if (internetTick > 0)
            return true;
        return false;
    }

    /**
     * Checks internetTick against a five-minute window. internetTick is in milliseconds because
     * parseRemoteData scales the server's seconds by 1000.
     */
    public boolean isInternetEnable() {
        long ms = System.currentTimeMillis() - internetTick;
        return (ms <= INTERNET_DATA_OVERDUE);
    }

    /**
     * Applies a server record only when BLE data is stale and the record is not older than the
     * reading shown, so BLE values win while they are fresh. The server tick is in seconds, so
     * 1000 becomes 1000000 ms. internetTick is updated even when the record is then ignored. A
     * missing or non-numeric tick throws into the outer catch and changes nothing.
     */
    public void parseRemoteData(JSONObject jsonValues) {
        try {
            internetTick = jsonValues.getLong("tick") * 1000L;
            if (!isBLEEnable() && internetTick >= tick) {
                tick = internetTick;
                if (tick > 0) {
                    setDataReady(true);
                }

                // Each pollutant has its own try, so a bad value skips only that field. A
                // successful parse also marks its sensor SENSOR_READY, which clears any warning
                // state left by BLE.
                try {
                    if (jsonValues.has("iaq")) {
                        String strValue = jsonValues.getString("iaq");
                        if (strValue != null && strValue.length() > 0) {
                            iaq = Float.parseFloat(strValue);
                        }
                    }
                } catch (Exception ex) {

                }

                try {
                    if (jsonValues.has("co2")) {
                        String strValue = jsonValues.getString("co2");
                        if (strValue != null && strValue.length() > 0) {
                            co2 = Float.parseFloat(strValue);
                            sensorCO2 = SensorState.SENSOR_READY.getValue();
                        }
                    }
                } catch (Exception ex) {

                }

                try {
                    if (jsonValues.has("pm25")) {
                        String strValue = jsonValues.getString("pm25");
                        if (strValue != null && strValue.length() >= 0) {
                            pm25 = Float.parseFloat(strValue);
                            sensorPM25 = SensorState.SENSOR_READY.getValue();
                        }
                    }

                } catch (Exception ex) {

                }

                try {
                    if (jsonValues.has("pm100")) {
                        String strValue = jsonValues.getString("pm100");
                        if (strValue != null && strValue.length() >= 0) {
                            pm100 = Float.parseFloat(strValue);
                            sensorPM100 = SensorState.SENSOR_READY.getValue();
                        }
                    }
                } catch (Exception ex) {

                }

                try {
                    if (jsonValues.has("tvoc")) {
                        String strValue = jsonValues.getString("tvoc");
                        if (strValue != null && strValue.length() > 0) {
                            tvoc = Float.parseFloat(strValue);
                            sensorVOC = SensorState.SENSOR_READY.getValue();
                        }
                    }
                } catch (Exception ex) {

                }

                // temp, hum, lux and battery share the outer try. A malformed value here abandons
                // the rest of the record, though tick and the fields already parsed stay applied.
                if (jsonValues.has("temp")) {
                    String strValue = jsonValues.getString("temp");
                    if (strValue != null && strValue.length() > 0) {
                        temperature = Float.parseFloat(strValue);
                        sensorTemperature = SensorState.SENSOR_READY.getValue();
                    }

                }

                if (jsonValues.has("hum")) {
                    String strValue = jsonValues.getString("hum");
                    if (strValue != null && strValue.length() > 0) {
                        humidity = Float.parseFloat(strValue);
                        sensorHumidity = SensorState.SENSOR_READY.getValue();
                    }

                }

                if (jsonValues.has("lux")) {
                    String strValue = jsonValues.getString("lux");
                    if (strValue != null && strValue.length() > 0) {
                        lux = Float.parseFloat(strValue);
                    }

                }

                // battery is a nested object in which isCharging and batteryLevel are each
                // optional. A battery value that is not an object ends parsing through the outer
                // catch.
                if (jsonValues.has("battery")) {
                    JSONObject batteryObj = jsonValues.getJSONObject("battery");
                    if (batteryObj.has("isCharging")) {
                        isPowerPlug = batteryObj.getBoolean("isCharging");

                    }

                    if (batteryObj.has("batteryLevel")) {
                        battery = batteryObj.getInt("batteryLevel");

                    }
                }

            }

        } catch (Exception ex) {
        }
    }


    /**
     * Picks the label of the last status threshold below the IAQ, because the walk stops at the
     * first key not less than iaq. With keys 0, 50 and 100 iterated in that order, an IAQ of 75
     * yields the label for 50, and an IAQ of exactly 50 yields the label for 0. With isColor, the
     * label is wrapped in a font tag whose colour is chosen the same way.
     */
    public String getIAQStatus(Context context, boolean isColor) {
        iaqStatus = Utils.getAQIStatus(context);
        if (isColor) iaqColor = Utils.getAQIStandard(context);
        String result = "";
        Iterator iter;

        if (iaqStatus.size() > 0) {
            iter = iaqStatus.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int key = (int) entry.getKey();
                String val = (String) entry.getValue();
                if (key >= iaq) {
                    break;
                }
                result = val;
            }

        }

        String rawString = new String(result);
        if (isColor && iaqColor.size() > 0) {
            iter = iaqColor.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int key = (int) entry.getKey();
                int val = (int) entry.getValue();
                if (key >= iaq) {
                    break;
                }
                // The mask drops the alpha byte of the colour int, so 0xFFFF0000 prints as FF0000.
                result = String.format("<font color=\"#%06X\">%s</font>", 0xFFFFFF & val, rawString);
            }
        }

        return result;
    }

    /**
     * Same strict below-IAQ lookup as getIAQStatus, but against a table cached on first use.
     * sensor_mokeup_level_1 is returned when the table is empty or no key lies below the IAQ.
     */
    public int getIAQDrawable(Context context) {
        if (iaqDrawable == null) iaqDrawable = Utils.getAQIDrawable(context);

        int resDraw = R.drawable.sensor_mokeup_level_1;
        Iterator iter;
        if (iaqDrawable.size() > 0) {
            iter = iaqDrawable.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int key = (int) entry.getKey();
                int val = (int) entry.getValue();
                if (key >= iaq) {
                    break;
                }
                resDraw = val;
            }

        }

        return resDraw;
    }

    /**
     * Counts table entries whose key is at most lux, stopping at the first larger key. With keys
     * 0, 10 and 100 in that order, lux 50 gives level 2 and lux 100 gives 3; an empty table gives
     * 0.
     */
    public int getLuxLevel(Context context) {
        if (luxDrawable == null) luxDrawable = Utils.getLuxDrawable(context);

        int result = 0;
        int index = 0;
        Iterator iter;
        if (luxDrawable.size() > 0) {
            iter = luxDrawable.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int key = (int) entry.getKey();
                if (key > lux) {
                    break;
                }
                index = index + 1;
            }

            result = index;

        }

        return result;
    }

    /**
     * Picks the drawable of the last key not above lux, an inclusive test unlike the IAQ lookups,
     * so a lux equal to a key already uses that key's drawable. sensor_lux_0 is the fallback.
     */
    public int getLuxDrawable(Context context) {
        if (luxDrawable == null) luxDrawable = Utils.getLuxDrawable(context);

        int result = R.drawable.sensor_lux_0;
        Iterator iter;
        if (luxDrawable.size() > 0) {
            iter = luxDrawable.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int key = (int) entry.getKey();
                int val = (int) entry.getValue();
                if (key > lux) {
                    break;
                }
                result = val;
            }

        }

        return result;
    }

    /**
     * Sends command 0x0B: opcode at byte 0, zeros in bytes 1–10, the level at byte 11 and the beep
     * flag at byte 19, with every other byte left zero by allocate. Byte 11 is where the settings
     * read reports lightLevel. This method does not check the connection state itself.
     */
    public void changeLightLevel(byte level) {
        Log.d(TAG, "changeLightLevel");
        LOG.info("changeLightLevel:" + String.valueOf(level));

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x0B);

        for (int x = 1; x < 11; x++) {
            bb.put((byte) 0x00);
        }

        bb.put(level);
        if(beepMode){
            bb.put(19, (byte) 0x01);
        }else {
            bb.put(19, (byte) 0x00);
        }

        writeDeviceCommand(bb, "changeLightLevel");
    }

    /**
     * Sends command 0x0D with the level at byte 13, the same position where the settings read
     * reports soundNotificationAlert, plus the beep flag at byte 19.
     */
    public void changeSoundNotificationAlert(byte level) {
        Log.d(TAG, "changeSoundNotificationAlert");
        LOG.info("changeSoundNotificationAlert:" + String.valueOf(level));

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x0D);

        for (int x = 1; x < 13; x++) {
            bb.put((byte) 0x00);
        }

        bb.put(level);
        if(beepMode){
            bb.put(19, (byte) 0x01);
        }else {
            bb.put(19, (byte) 0x00);
        }

        writeDeviceCommand(bb, "changeSoundNotificationAlert");
    }

    /**
     * Shows the rounded PM2.5, so 12.5 becomes "13"; values below 1 show as "<1" and values above
     * 1000 as ">1000". With isColor, the colour comes from the last table key not above the raw
     * pm25, and the text is HTML-escaped, so "<1" becomes "&lt;1". htmlWarn is appended for a
     * warming or failed sensor. Without isColor neither step runs. The method also stores the
     * context in the inherited field.
     */
    public String getPM25Display(Context context, boolean isColor) {
        this.context = context;
        String result = String.valueOf(Math.round(pm25));

        if (pm25 < 1) {
            result = "<1";
        } else if (pm25 > 1000) {
            result = ">1000";
        }

        Iterator iter;

        if (isColor) {
            if (pm25Color == null) {
                pm25Color = Utils.getPM25Standard(context);
            }

            String rawString = new String(result);
            if (pm25Color.size() > 0) {
                iter = pm25Color.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    int key = (int) entry.getKey();
                    int val = (int) entry.getValue();
                    if (key > pm25) {
                        break;
                    }
                    result = String.format("<font color=\"#%06X\">%s</font>", 0xFFFFFF & val, Html.escapeHtml(rawString));
                }

            }

            if (sensorPM25 == SensorState.WARNING_UP.getValue() || sensorPM25 == SensorState.SENSOR_FAIL.getValue())
                result = result + htmlWarn;

        }

        return result;
    }

    /**
     * Same clamping, colouring and warning rules as getPM25Display, applied to pm100 with its own
     * table.
     */
    public String getPM100Display(Context context, boolean isColor) {
        this.context = context;
        String result = String.valueOf(Math.round(pm100));
        if (pm100 < 1) {
            result = "<1";
        } else if (pm100 > 1000) {
            result = ">1000";
        }

        Iterator iter;

        if (isColor) {
            if (pm100Color == null) {
                pm100Color = Utils.getPM100Standard(context);
            }
            String rawString = new String(result);

            if (pm100Color.size() > 0) {
                iter = pm100Color.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    int key = (int) entry.getKey();
                    int val = (int) entry.getValue();
                    if (key > pm100) {
                        break;
                    }
                    result = String.format("<font color=\"#%06X\">%s</font>", 0xFFFFFF & val, Html.escapeHtml(rawString));
                }

            }
            if (sensorPM100 == SensorState.WARNING_UP.getValue() || sensorPM100 == SensorState.SENSOR_FAIL.getValue())
                result = result + htmlWarn;
        }

        return result;
    }

    /**
     * Colours the rounded CO2 with the CO2-equivalent table, or with the plain CO2 table when the
     * displayName property is AM110. No clamping is applied, and the warning mark follows
     * sensorCO2.
     */
    public String getCO2Display(Context context, boolean isColor) {
        this.context = context;
        String result = String.valueOf(Math.round(co2));

        Iterator iter;

        if (isColor) {
            if (co2eqColor == null) {
                co2eqColor = Utils.getCO2eqStandard(context);
            }

            Map<Integer, Integer> co2Standard = co2eqColor;
            if ("AM110".equalsIgnoreCase(this.getProperty("displayName"))) {
                if (co2Color == null) {
                    co2Color = Utils.getCO2Standard(context);
                }

                co2Standard = co2Color;
            }
            String rawString = new String(result);
            if (co2Standard.size() > 0) {
                iter = co2Standard.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    int key = (int) entry.getKey();
                    int val = (int) entry.getValue();
                    if (key > co2) {
                        break;
                    }
                    result = String.format("<font color=\"#%06X\">%s</font>", 0xFFFFFF & val, Html.escapeHtml(rawString));
                }

            }

            if (sensorCO2 == SensorState.WARNING_UP.getValue() || sensorCO2 == SensorState.SENSOR_FAIL.getValue())
                result = result + htmlWarn;

        }

        return result;
    }

    /**
     * Colours the rounded TVOC from the VOC table. Because putBinary clamps tvoc, BLE-decoded
     * readings never show above 5000.
     */
    public String getTVOCDisplay(Context context, boolean isColor) {
        this.context = context;
        String result = String.valueOf(Math.round(tvoc));

        Iterator iter;

        if (isColor) {
            if (tvocColor == null) {
                tvocColor = Utils.getVOCStandard(context);
            }

            String rawString = new String(result);
            if (tvocColor.size() > 0) {
                iter = tvocColor.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    int key = (int) entry.getKey();
                    int val = (int) entry.getValue();
                    if (key > tvoc) {
                        break;
                    }
                    result = String.format("<font color=\"#%06X\">%s</font>", 0xFFFFFF & val, Html.escapeHtml(rawString));
                }

            }
            if (sensorVOC == SensorState.WARNING_UP.getValue() || sensorVOC == SensorState.SENSOR_FAIL.getValue())
                result = result + htmlWarn;
        }

        return result;
    }

    public String getLuxDisplay() {

        String result;

        result = String.valueOf(Math.round(lux));

        return result;
    }

    /**
     * Rounded humidity, with the warning mark appended regardless of any colour option, unlike the
     * PM and gas displays.
     */
    public String getHumidityDisplay() {
        String result = String.valueOf(Math.round(humidity));
        if (sensorHumidity == SensorState.WARNING_UP.getValue() || sensorHumidity == SensorState.SENSOR_FAIL.getValue())
            result = result + htmlWarn;

        return result;
    }

    /**
     * Converts before rounding, so 25.0 °C shows "25", or in Fahrenheit 25 × 1.8 + 32 = "77". The
     * warning mark follows sensorTemperature.
     */
    public String getTempDisplay(boolean isFahrenheit) {
        String result = String.valueOf(Math.round(temperature));
        if (isFahrenheit)
            result = String.valueOf(Math.round(temperature * 1.8 + 32));

        if (sensorTemperature == SensorState.WARNING_UP.getValue() || sensorTemperature == SensorState.SENSOR_FAIL.getValue())
            result = result + htmlWarn;

        return result;
    }

    /**
     * Parses "lat,lng", such as "12.5,-45.25", into a LatLng. Null, an empty string, anything that
     * does not split into exactly two parts, or unparsable numbers clear the position. The method
     * returns whatever position ends up stored.
     */
    public LatLng setPosition(String p) {

        if (p == null || p.length() == 0) {
            this.position = null;
            return this.position;
        }

        String[] array = p.split(",");
        if (array.length != 2) {
            this.position = null;
            return this.position;
        }

        try {
            this.position = new LatLng(Double.valueOf(array[0]), Double.valueOf(array[1]));
        } catch (Exception ex) {
            this.position = null;
        }

        return this.position;
    }

    public LatLng getPosition() {
        return this.position;
    }

    /**
     * Serialises the readings, the three timestamps and the battery state, but not the sensor
     * states or the position; fromValueJSON reads the same keys back. Each put has its own try, so
     * a value that JSONObject rejects, such as a NaN float, drops only that key.
     */
    public String getValueJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("iaq", this.iaq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("pm25", this.pm25);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("pm100", this.pm100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("co2", this.co2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("tvoc", this.tvoc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("temperature", this.temperature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("humidity", this.humidity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("lux", this.lux);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("tick", this.tick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("bleTick", this.bleTick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("internetTick", this.internetTick);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("battery", this.battery);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put("isPowerPlug", this.isPowerPlug);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Restores a snapshot written by getValueJSON, and a null string does nothing. Missing keys
     * keep their current value, except battery, which becomes -1 (unknown), and isPowerPlug, which
     * becomes false. Keys are read in order, so a malformed value stops the rest of the restore
     * and skips the data-ready step. A positive tick marks the data ready.
     */
    public void fromValueJSON(String value) {
        if (value == null)
            return;

        try {
            JSONObject json = new JSONObject(value);

            if (json.has("iaq"))
                this.iaq = (float) json.getDouble("iaq");
            if (json.has("pm25"))
                this.pm25 = (float) json.getDouble("pm25");
            if (json.has("pm100"))
                this.pm100 = (float) json.getDouble("pm100");
            if (json.has("co2"))
                this.co2 = (float) json.getDouble("co2");
            if (json.has("tvoc"))
                this.tvoc = (float) json.getDouble("tvoc");
            if (json.has("temperature"))
                this.temperature = (float) json.getDouble("temperature");
            if (json.has("humidity"))
                this.humidity = (float) json.getDouble("humidity");
            if (json.has("lux"))
                this.lux = (float) json.getDouble("lux");
            if (json.has("tick"))
                this.tick = json.getLong("tick");
            if (json.has("bleTick"))
                this.bleTick = json.getLong("bleTick");
            if (json.has("internetTick"))
                this.internetTick = json.getLong("internetTick");
            if (json.has("battery"))
                this.battery = json.getInt("battery");
            else
                this.battery = -1;
            if (json.has("isPowerPlug"))
                this.isPowerPlug = json.getBoolean("isPowerPlug");
            else
                this.isPowerPlug = false;

            if (this.tick > 0)
                this.setDataReady(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public boolean getShowRecommend() {
        return showMore;
    }

    /**
     * Returns advice for the current IAQ, starting from the recommendation of the last key not
     * above iaq. If any dialog-table key not above iaq carries a positive flag, showMore is set
     * and the text is replaced by the formatted category, responsible pollutant and effect. The
     * pollutant is the one with the largest normalised value from Utils.getNormalizeValue.
     */
    public String getSuggestionString(Context context) {
        showMore = false;
        iaqRecommend = Utils.getAQIRecommend(context);
        String temp = "";
        String air_condition_string_formatter = "";
        String category = "";
        String responsiblePollutant = "";
        String effect = "";

        showRecommendMore = Utils.getAQIRecommendDialog(context);

        if (iaqRecommend.size() > 0) {
            Iterator iter = iaqRecommend.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int key = (int) entry.getKey();
                String val = (String) entry.getValue();
                if (key > iaq) {
                    break;
                }
                temp = val;
            }

        }

        // showMore depends on the dialog table alone. A positive flag at any reached threshold
        // sets it, even if a later reached threshold has 0.
        Iterator iter = showRecommendMore.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            int key = (int) entry.getKey();
            int val = (int) entry.getValue();
            if (key > iaq) {
                break;
            }
            if (val > 0) {
                showMore = true;
            }
        }

        if (showMore) {
            if (stand_value == null) {
                stand_value = context.getResources().getIntArray(R.array.standard_value_aqi);
            }

            stand_string = context.getResources().getStringArray(R.array.recommend_string_aqi);
            effect_string = context.getResources().getStringArray(R.array.effect_string_aqi);

            // The stand_value thresholds pick the index of the last value not above iaq. The
            // category and effect strings at that index are used when those arrays are long
            // enough. With thresholds 0, 50 and 100 in that order and iaq 80, index 1 is used.
            for (int i = 0, ni = stand_value.length; i < ni; i++) {
                if (Integer.valueOf(stand_value[i]) > iaq) {
                    break;
                }
                if (stand_string.length > i)
                    category = stand_string[i];
                if (effect_string.length > i)
                    effect = effect_string[i];
            }

            Map<Integer, Integer> co2Standard;
            if (co2eqColor == null) {
                co2eqColor = Utils.getCO2eqStandard(context);
            }

            co2Standard = co2eqColor;
            if ("AM110".equalsIgnoreCase(this.getProperty("displayName"))) {
                if (co2Color == null) {
                    co2Color = Utils.getCO2Standard(context);
                }

                co2Standard = co2Color;
            }

            if (pm25Color == null) {
                pm25Color = Utils.getPM25Standard(context);
            }
            if (pm100Color == null) {
                pm100Color = Utils.getPM100Standard(context);
            }
            if (tvocColor == null) {
                tvocColor = Utils.getVOCStandard(context);
            }
            float co2Sub = Utils.getNormalizeValue(co2Standard, co2);
            float pm25Sub = Utils.getNormalizeValue(pm25Color, pm25);
            float pm100Sub = Utils.getNormalizeValue(pm100Color, pm100);
            float vocSub = Utils.getNormalizeValue(tvocColor, tvoc);
            String recommendValue = "CO2";
            float mainValue = co2Sub;
            // Comparisons are strict, so a later pollutant must exceed the current maximum to take
            // over; equal CO2 and PM2.5 scores report CO2.
            if (pm25Sub > mainValue) {
                mainValue = pm25Sub;
                recommendValue = "PM25";
            }
            if (pm100Sub > mainValue) {
                mainValue = pm100Sub;
                recommendValue = "PM100";
            }
            if (vocSub > mainValue) {
                recommendValue = "VOC";
            }

            // With an AM110 display name the CO2 wording switches to the native-CO2 string,
            // matching the table chosen above.
            if (recommendValue.equalsIgnoreCase("CO2")) {
                responsiblePollutant = context.getString(R.string.responsible_pollutant_co2);

                if ("AM110".equalsIgnoreCase(this.getProperty("displayName")))
                    responsiblePollutant = context.getString(R.string.responsible_pollutant_native_co2);
            } else if (recommendValue.equalsIgnoreCase("PM25"))
                responsiblePollutant = context.getString(R.string.responsible_pollutant_pm25);
            if (recommendValue.equalsIgnoreCase("PM100"))
                responsiblePollutant = context.getString(R.string.responsible_pollutant_pm100);
            if (recommendValue.equalsIgnoreCase("VOC"))
                responsiblePollutant = context.getString(R.string.responsible_pollutant_voc);

            // The resource formatter receives category, pollutant and effect, in that order.
            air_condition_string_formatter = context.getString(R.string.air_condition_string_formatter);
            if (air_condition_string_formatter != null) {
                temp = String.format(air_condition_string_formatter, category, responsiblePollutant, effect);
            } else
                temp = String.format("%s, %s. \r\n%s", category, responsiblePollutant, effect);
        }

        return temp;
    }


    /**
     * Instance counter: each new object takes the next value as uid during field initialisation,
     * so the first instance gets 1.
     */
    static int UNIQUE_ID = 0;

    /**
     * Returns the per-instance uid, so the hash does not depend on any reading and stays fixed for
     * the object's life.
     */
    @Override
    public int hashCode() {
        return uid;
    }

    int uid = ++UNIQUE_ID;


    /**
     * After the base setup, requires the sensor service and returns false without it. When the
     * Wi-Fi characteristic exists, it enables notifications and writes to the characteristic's
     * descriptor, failing only when that descriptor is absent. A device without the characteristic
     * gets a toast asking for a firmware upgrade but still initialises. A failed
     * setCharacteristicNotification is only logged.
     */
    @Override
    protected boolean initDevice() {

        if (!super.initDevice())
            return false;

        if (Sensor_Service_UUID != null) {
            BluetoothGattService sensorService = deviceGatt.getService(Sensor_Service_UUID);
            if (sensorService == null) {
                return false;
            }
            if (Sensor_Wireless_UUID != null) {
                BluetoothGattCharacteristic sensorDataCharacteristic = sensorService.getCharacteristic(Sensor_Wireless_UUID);
                if (sensorDataCharacteristic == null) {
                    showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find wifi UUID");
                    Toast.makeText(context, "Please upgrade the FW", Toast.LENGTH_SHORT).show();
                } else {
                    BluetoothGattDescriptor descriptor = sensorDataCharacteristic.getDescriptor(Sensor_Descriptor_UUID);

                    if (descriptor == null) {
                        showLog("BluetoothGattCallback:onServicesDiscovered, Cannot find descriptor");
                        return false;
                    }

                    boolean notificationEnabled = deviceGatt.setCharacteristicNotification(sensorDataCharacteristic, true);
                    if (!notificationEnabled) {
                        showLog("BluetoothGattCallback:onServicesDiscovered, setCharacteristicNotification failed");
                    }
                    // Writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the peripheral to
                    // send notifications; setCharacteristicNotification on its own only enables
                    // local delivery.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    writeDescriptor(descriptor);
                }
            }
        }

        return true;
    }

    /**
     * Installs the read callback and queues the settings read. Until a Wi-Fi MAC is known, base
     * initDone is held back: a Wi-Fi status read is queued, followed by an INIT_DONE command. With
     * a MAC already known, base initDone runs at once and the Wi-Fi read is queued after it.
     * Either way, a GattQueue runnable is posted to the handler.
     */
    @Override
    protected void initDone() {

        setGattCallbackTrans(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {

                // Failed reads are dropped without a retry.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    return;
                }

                // Characteristics are matched by comparing UUID strings, ignoring case. The
                // parsing work is posted to the handler rather than run inside this callback.
                if (characteristic.getUuid().toString().equalsIgnoreCase(Sensor_Wireless_UUID.toString())) {
                    final byte[] data = characteristic.getValue();
                    showLog("Sensor_Wireless_UUID :" + Utils.byte2String(data));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            putWifiStatus(data);
                        }
                    });
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(Sensor_Config_UUID.toString())) {
                    strSettingRead = "";

                    final byte[] data = characteristic.getValue();
                    if (data != null) {
                        showLog("Sensor_Config_UUID(sleepMode):" + Utils.byte2String(data));

                        // A settings payload must be at least 19 bytes long and start with 0xFF;
                        // otherwise strSettingRead stays empty and callback.readSettings is not
                        // invoked. The fields sit at the positions the set commands write: byte 5
                        // lux, 8–9 a clock, 11 light level, 13 sound alert, 14 sleep mode, 15–16
                        // sleep start and 17–18 sleep end.
                        if (data.length >= 19 && data[0] == (byte) 0xFF) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Bytes 8–9 are logged only. The listener receives the sound
                                    // alert, light level, both mode flags and the sleep window.
                                    StringBuffer sb = new StringBuffer();
                                    byte soundNotificationAlert = data[13];
                                    byte lightLevel = data[11];
                                    byte sleepMode = data[14];
                                    byte lux = data[5];
                                    byte hr = data[8];
                                    byte min = data[9];
                                    byte shr = data[15];
                                    byte smin = data[16];
                                    byte ehr = data[17];
                                    byte emin = data[18];

                                    sb.append("soundNotificationAlert :" + String.valueOf(soundNotificationAlert) + "\r\n");
                                    sb.append("lightLevel :" + String.valueOf(lightLevel) + "\r\n");
                                    sb.append("sleepMode :" + String.valueOf(sleepMode) + "\r\n");
                                    sb.append("lux :" + String.valueOf(lux) + "\r\n");
                                    sb.append("sleepFrom :" + String.valueOf(shr) + ":" + String.valueOf(smin) + "\r\n");
                                    sb.append("sleepEnd :" + String.valueOf(ehr) + ":" + String.valueOf(emin) + "\r\n");

                                    strSettingRead = sb.toString();

                                    showLog("Sensor_Config_UUID :soundNotificationAlert :" + String.valueOf(soundNotificationAlert));
                                    showLog("Sensor_Config_UUID :lightLevel :" + String.valueOf(lightLevel));
                                    showLog("Sensor_Config_UUID :sleepMode :" + String.valueOf(sleepMode));
                                    showLog("Sensor_Config_UUID :lux :" + String.valueOf(lux));
                                    showLog("Sensor_Config_UUID :hr :" + String.valueOf(hr));
                                    showLog("Sensor_Config_UUID :min :" + String.valueOf(min));
                                    showLog("Sensor_Config_UUID :shr :" + String.valueOf(shr));
                                    showLog("Sensor_Config_UUID :smin :" + String.valueOf(smin));
                                    showLog("Sensor_Config_UUID :ehr :" + String.valueOf(ehr));
                                    showLog("Sensor_Config_UUID :emin :" + String.valueOf(emin));
                                    // The low nibble of the mode byte is the sleep state (1 on, 2
                                    // sleeping, as the sleep commands send it), and the high
                                    // nibble is the light-by-lux flag 0x10. So 0x12 reads as sleep
                                    // enabled with lux lighting.
                                    boolean enableSleepMode = (sleepMode & (byte) 0x0F) != 0;
                                    boolean lightByLux = (sleepMode & (byte) 0xF0) != 0;
                                    showLog("Sensor_Config_UUID :enableSleepMode :" + String.valueOf(enableSleepMode));
                                    showLog("Sensor_Config_UUID :lightByLux :" + String.valueOf(lightByLux));

                                    callback.readSettings(soundNotificationAlert, lightLevel, enableSleepMode, lightByLux, shr, smin, ehr, emin);

                                }
                            });
                        }
                    }
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(Sensor_Data_UUID.toString())) {
                    byte[] data = characteristic.getValue();
                    showLog("Sensor_Data_UUID :" + Utils.byte2String(data));
                    // Calibration results arrive on the data characteristic: byte 17 equal to 0x0A
                    // reports CO2 calibration success and 0x0B reports failure. Each result is
                    // passed on only when sensorCalibrate has stored a callback.
                    if (data.length >= 18) {
                        if (data[17] == (byte) 0x0A && sensorCalibrateCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sensorCalibrateCallback.calibrateDone("CO2", true);
                                }
                            });
                        }
                        if (data[17] == (byte) 0x0B && sensorCalibrateCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    sensorCalibrateCallback.calibrateDone("CO2", false);
                                }
                            });
                        }

                    }
                }
            }
        });

        readSettings(); // read beltaria setting: soundNotificationAlert, lightLevel, sleepMode

        // A null wifiMac means putWifiStatus has not yet accepted a MAC, so the INIT_DONE command
        // is queued behind the two reads instead of base initDone being called here.
        if (wifiMac == null) {
            Log.d(TAG, "initDone - wait Wifi Mac");

            readWifiStatus();

            gattsCommandQueue.add(new GattCommand(GattCommandState.INIT_DONE, null, ""));

            handler.post(new IOTDevice.GattQueue(this, handler));
        } else {
            Log.d(TAG, "initDone - true." + wifiMac);
            super.initDone();
            readWifiStatus();

            handler.post(new IOTDevice.GattQueue(this, handler));
        }
    }

    /**
     * Queues a read of the settings characteristic rather than performing it; the result is
     * handled by the callback installed in initDone. The method returns quietly when the GATT,
     * service or characteristic is missing.
     */
    public void readSettings() {
        showLog("readSettings");
        if (deviceGatt == null) {
            showLog("readSettings: No bluetoothGatt");
            return;
        }
        BluetoothGattService service = deviceGatt.getService(Sensor_Service_UUID);

        if (service == null) {
            showLog("readSettings: No service");
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Sensor_Config_UUID);

        if (characteristic == null) {
            showLog("readSettings: No characteristic");
            return;
        }

        gattsCommandQueue.add(new GattCommand(GattCommandState.READ, characteristic, null, "readSettings"));


    }

    /**
     * Queues a read of the Wi-Fi characteristic in the same way. putWifiStatus calls this again
     * while the module is not ready, so reads repeat until byte 15 reports 0x06.
     */
    public void readWifiStatus() {
        showLog("readWifiStatus");
        if (deviceGatt == null) {
            showLog("readWifiStatus: No bluetoothGatt");
            return;
        }
        BluetoothGattService service = deviceGatt.getService(Sensor_Service_UUID);

        if (service == null) {
            showLog("readWifiStatus: No service");
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(Sensor_Wireless_UUID);

        if (characteristic == null) {
            showLog("readWifiStatus: No characteristic");
            return;
        }

        gattsCommandQueue.add(new GattCommand(GattCommandState.READ, characteristic, null, "readWifiStatus"));
    }

    /**
     * Parses a 20-byte Wi-Fi status: bytes 0–5 are the MAC, 6–11 version characters, 15 a
     * readiness code, 18 the connection status and 19 the OTA status. Shorter values are ignored.
     * A readiness code other than 0x06 only queues another read. An all-zero MAC is rejected
     * before any field changes.
     */
    public void putWifiStatus(byte[] value) {

        if (value.length < 20)
            return;

        showLog("putWifiStatus:" + Utils.byte2String(value, 15, 16));
        if (value[15] != (byte) 0x06) {
            readWifiStatus();
        } else {

            StringBuffer macStr = new StringBuffer();
            StringBuffer ipStr = new StringBuffer();
            // Each MAC byte is rendered by Utils.byte2String, trimmed and joined with colons into
            // six groups, the shape that getWifiSSIDFromMac splits on.
            for (int i = 0; i < 6; i++) {
                macStr.append(Utils.byte2String(value, i, i + 1).trim());
                if (i < 5)
                    macStr.append(":");

                if (i == 4 || i == 5) {
                    ipStr.append(Utils.byte2String(value, i, i + 1).trim());
                }
            }

            String strMac = macStr.toString();
            if (strMac.equalsIgnoreCase("00:00:00:00:00:00")) {
                showLog("Wifi MAC FAIL");
                return;
            }

            // The MAC, SSID suffix and both status codes are stored before the version is parsed.
            // A version failure still leaves them updated but skips the callback.
            wifiMac = strMac;
            wifiSSID = getWifiSSIDFromMac();
            wifiStatus = (int) value[18];
            showLog("WifiStatus:" + String.valueOf(wifiStatus));

            wifiOTAStatus = (int) value[19];
            showLog("WifiOTAStatus:" + String.valueOf(wifiOTAStatus));

            String wifiVersion = "1.01.";
            try {
                // The six bytes are formatted as characters into the pattern, so
                // '1','2','3','4','B','7' give "1.01.1234.B007". A byte that is not a valid code
                // point, such as a negative one, makes String.format throw. The exception is
                // caught and ends the method before wifiStatusCallback runs.
                wifiVersion = String.format("1.01.%c%c%c%c.%c00%c",
                        value[6],
                        value[7],
                        value[8],
                        value[9],
                        value[10],
                        value[11]);
                showLog("wifiVersion:" + wifiVersion);

                this.wifiVersion = wifiVersion;
            } catch (Exception ex) {
                showLog("convert wifiVersion Exception:" + ex.toString());
                return;
            }

            if (wifiStatusCallback != null)
                wifiStatusCallback.updated();
        }
    }

    public String getWifiVersion() {
        return wifiVersion;
    }

    public int getWifiOTAStatus() {
        return wifiOTAStatus;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    /**
     * Sets only the MAC; the SSID suffix and the status fields keep their old values.
     */
    public void setWifiData(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    /**
     * Holds a single listener, so setting a new one replaces the old one and null turns
     * notification off.
     */
    public void setWifiStatusCallback(WifiStatusCallback wifiStatusCallback){
        this.wifiStatusCallback = wifiStatusCallback;
    }

    /**
     * Sends command 0x03 only when getConnectionState() is 2 and returns false otherwise. Byte 3
     * is 0x00 to enable power saving and 0x01 to disable it, every other byte stays zero, and no
     * beep flag is set. A true result means only that the command went to writeDeviceCommand.
     */
    public boolean changePowerSaving(boolean usePowerSaving) {

        showLog("changePowerSaving");

        if (getConnectionState() != 2) {
            return false;
        }

        ByteBuffer bb = ByteBuffer.allocate(20);

        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x03);
        for (int x = 1; x < 3; x++) {
            bb.put((byte) 0x00);
        }
        bb.put(usePowerSaving? (byte) 0x00 :(byte) 0x01);
        writeDeviceCommand(bb, "changePowerSaving");

        return true;
    }

    /**
     * Sends command 0x0E with the sleep window and the current time as UTC hours and minutes,
     * together with the lux value. The mode byte is worked out from local time: 1 when sleep is
     * on, 2 when it is on and now falls inside the window, plus 0x10 for light-by-lux. Returns
     * false when the connection state is not 2.
     */
    public boolean changeSleepModeWithClock(boolean enableSleepMode, boolean lightByLux, int sleepFromHour, int sleepFromMinute, int sleepFinishHour, int sleepFinishMinute, int lux) {

        showLog("changeSleepModeWithClock");

        if (getConnectionState() != 2) {
            return false;
        }

        // Seconds and milliseconds are zeroed so that the current time converts to a whole minute,
        // like the window bounds.
        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);

        // Today's calendar set to the chosen local hour and minute; only its UTC minute of day,
        // computed below, is sent.
        Calendar calendarSleepFrom = Calendar.getInstance();
        calendarSleepFrom.set(Calendar.HOUR_OF_DAY, sleepFromHour);
        calendarSleepFrom.set(Calendar.MINUTE, sleepFromMinute);
        calendarSleepFrom.set(Calendar.SECOND, 0);
        calendarSleepFrom.set(Calendar.MILLISECOND, 0);

        Calendar calendarSleepFinish = Calendar.getInstance();
        calendarSleepFinish.set(Calendar.HOUR_OF_DAY, sleepFinishHour);
        calendarSleepFinish.set(Calendar.MINUTE, sleepFinishMinute);
        calendarSleepFinish.set(Calendar.SECOND, 0);
        calendarSleepFinish.set(Calendar.MILLISECOND, 0);

        showLog("changeSleepModeWithClock--deviceLux:" + String.valueOf(lux));
        showLog("changeSleepModeWithClock--now:" + Utils.datetimeFormat.format(calendarCurrent.getTime()));
        showLog("changeSleepModeWithClock--from:" + Utils.datetimeFormat.format(calendarSleepFrom.getTime()));
        showLog("changeSleepModeWithClock--to:" + Utils.datetimeFormat.format(calendarSleepFinish.getTime()));
        showLog("changeSleepModeWithClock--nowTike:" + String.valueOf(calendarCurrent.getTimeInMillis()));
        showLog("changeSleepModeWithClock--fromTick:" + String.valueOf(calendarSleepFrom.getTimeInMillis()));
        showLog("changeSleepModeWithClock--toTick:" + String.valueOf(calendarSleepFinish.getTimeInMillis()));

        // minutes of the day (UTC)
        int nowTike = (int) (calendarCurrent.getTimeInMillis() / 1000 / 60 % 1440);
        // In a zone eight hours ahead of UTC, a local 20:00 start gives 1200 − 480 = 720, so the
        // command carries 12:00. An earlier local time wraps through the modulo: local 06:30 gives
        // 1350, which is 22:30.
        int fromTick = (int) (calendarSleepFrom.getTimeInMillis() / 1000 / 60 % 1440);
        int toTick = (int) (calendarSleepFinish.getTimeInMillis() / 1000 / 60 % 1440);

        showLog("changeSleepModeWithClock--nowTike:" + String.valueOf(nowTike));
        showLog("changeSleepModeWithClock--fromTick:" + String.valueOf(fromTick));
        showLog("changeSleepModeWithClock--toTick:" + String.valueOf(toTick));

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x0E);

        for (int x = 1; x < 14; x++) {
            bb.put((byte) 0x00);
        }

        // Local minutes of the day decide whether now is inside the window. A window crossing
        // midnight uses the second test, so 20:00–08:00 (1200 to 480) counts 23:00 (1380) as
        // sleeping. Equal start and end never count as sleeping.
        long sleepFromMins = sleepFromHour * 60 + sleepFromMinute;
        long sleepFinishMins = sleepFinishHour * 60 + sleepFinishMinute;
        long now = (calendarCurrent.get(Calendar.HOUR_OF_DAY) * 60) + calendarCurrent.get(Calendar.MINUTE);

        boolean isTimeInSleep = false;
        if (sleepFromMins < sleepFinishMins && (now >= sleepFromMins && now < sleepFinishMins))
            isTimeInSleep = true;
        if (sleepFromMins > sleepFinishMins && (now >= sleepFromMins || now < sleepFinishMins))
            isTimeInSleep = true;

        byte sleepMode = 0;
        if (enableSleepMode)
            sleepMode = 1;

        if (enableSleepMode && isTimeInSleep) {
            sleepMode = 2;
        }

        if (lightByLux)
            sleepMode |= 16;

        // The opcode and 13 zero bytes place the mode at byte 14. It is followed by the start hour
        // and minute at bytes 15–16 and the end hour and minute at bytes 17–18.
        bb.put(sleepMode); //sleep mode 0x01: on 0x00:off

        // Integer division gives the hour and the remainder gives the minute, so 750 becomes 12
        // and 30.
        bb.put((byte) (long) Math.ceil(fromTick / 60));
        bb.put((byte) (fromTick % 60));
        bb.put((byte) (long) Math.ceil(toTick / 60));
        bb.put((byte) (toTick % 60));

        // Absolute puts leave the write position unchanged. Byte 5 receives the low eight bits of
        // lux, and bytes 8–9 the current UTC hour and minute.
        bb.put(5, (byte) (long) lux);
        bb.put(8, (byte) (long) Math.ceil(nowTike / 60));
        bb.put(9, (byte) (nowTike % 60));

        if(beepMode){
            bb.put(19, (byte) 0x01);
        }else {
            bb.put(19, (byte) 0x00);
        }

        showLog("changeSleepModeWithClock--now:" + String.format("%d:%d:%d", (long) nowTike, (long) Math.ceil(nowTike / 60), nowTike % 60));
        showLog("changeSleepModeWithClock--from:" + String.format("%d,%d:%d", (long) fromTick, (long) Math.ceil(fromTick / 60), fromTick % 60));
        showLog("changeSleepModeWithClock--to:" + String.format("%d,%d:%d", (long) toTick, (long) Math.ceil(toTick / 60), toTick % 60));
        showLog("changeSleepModeWithClock--sleepMode:" + String.valueOf(sleepMode));
        showLog("changeSleepModeWithClock:" + Utils.byte2String(bb.array()));
        writeDeviceCommand(bb, "changeSleepModeWithClock");

        return true;
    }

    /**
     * Converts a local clock window into minutes for the nine-argument overload. The sleep length
     * wraps past midnight, so 22:00–06:00 (1320 to 360) lasts 360 − 1320 + 1440 = 480 minutes.
     * Returns false when the connection state is not 2.
     */
    public boolean changeSleepMode(boolean enableSleepMode, boolean lightByLux, int sleepFromHour, int sleepFromMinute, int sleepFinishHour, int sleepFinishMinute) {
        showLog("changeSleepMode");

        if (getConnectionState() != 2) {
            return false;
        }

        Calendar current = Calendar.getInstance();

        long sleepFromMins = sleepFromHour * 60 + sleepFromMinute;
        long sleepFinishMins = sleepFinishHour * 60 + sleepFinishMinute;
        long now = (current.get(Calendar.HOUR_OF_DAY) * 60) + current.get(Calendar.MINUTE);

        long sleepMins = sleepFinishMins - sleepFromMins;
        if (sleepMins < 0)
            sleepMins += 24 * 60;

        boolean isTimeInSleep = false;
        if (sleepFromMins < sleepFinishMins && (now >= sleepFromMins && now < sleepFinishMins))
            isTimeInSleep = true;
        if (sleepFromMins > sleepFinishMins && (now >= sleepFromMins || now < sleepFinishMins))
            isTimeInSleep = true;

        // Outside the window this is the wait until the start, wrapped to the next day: a
        // 01:00–06:00 window with now at 23:00 gives 60 − 1380 + 1440 = 120. Inside the window it
        // is the absolute difference from the start, for example 60 at 23:00 for a 22:00 start.
        long sleepingWaitingMins = sleepFromMins - now;
        if (isTimeInSleep) {
            sleepingWaitingMins = Math.abs(sleepingWaitingMins);
        } else {
            if (sleepingWaitingMins < 0)
                sleepingWaitingMins += 24 * 60;
        }

        return changeSleepMode(enableSleepMode, isTimeInSleep, lightByLux, sleepingWaitingMins, sleepMins, (byte) sleepFromHour, (byte) sleepFromMinute, (byte) sleepFinishHour, (byte) sleepFinishMinute);
    }

    /**
     * Sends command 0x0E with the mode at byte 14. The wait and the length go into bytes 15–16 and
     * 17–18 as big-endian shorts, so a 120-minute wait is written as 0x00 0x78. The clock window
     * goes into bytes 5, 6, 7 and 10, and bytes 8–9 stay zero. The mode bits follow
     * changeSleepModeWithClock. Returns false when the connection state is not 2.
     */
    public boolean changeSleepMode(boolean enableSleepMode, boolean isTimeInSleep, boolean lightByLux, long sleepingWaitingMins, long sleepMins, byte sleepFromHour, byte sleepFromMinute, byte sleepFinishHour, byte sleepFinishMinute) {
        boolean result = false;

        if (getConnectionState() != 2) {
            return result;
        }

        showLog("changeSleepMode");

        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x0E);

        for (int x = 1; x < 14; x++) {
            bb.put((byte) 0x00);
        }

        byte sleepMode = 0;
        if (enableSleepMode)
            sleepMode = 1;

        if (enableSleepMode && isTimeInSleep) {
            sleepMode = 2;
        }

        if (lightByLux)
            sleepMode |= 16;

        bb.put(sleepMode); //sleep mode 0x00:Off,0x01:On,0x02:Sleeping

        bb.putShort((short) sleepingWaitingMins); //start sleep in time
        bb.putShort((short) sleepMins);

        if(beepMode){
            bb.put(19, (byte) 0x01);
        }else {
            bb.put(19, (byte) 0x00);
        }

        bb.put(5, sleepFromHour);
        bb.put(6, sleepFromMinute);
        bb.put(7, sleepFinishHour);
        bb.put(10, sleepFinishMinute);

        showLog("changeSleepMode--"+Utils.byte2String(bb.array()));
        writeDeviceCommand(bb, "changeSleepMode");

        return true;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setBeepMode(boolean enable) {
        this.beepMode = enable;
    }

    /**
     * True when any of the six sensors is WARNING_UP or SENSOR_FAIL, the same states that add
     * htmlWarn to the displays.
     */
    public boolean isWarmingState() {
        boolean result = false;
        if(sensorPM25 == SensorState.WARNING_UP.getValue() || sensorPM25 == SensorState.SENSOR_FAIL.getValue())
            result = true;
        if(sensorPM100 == SensorState.WARNING_UP.getValue() || sensorPM100 == SensorState.SENSOR_FAIL.getValue())
            result = true;
        if(sensorCO2 == SensorState.WARNING_UP.getValue() || sensorCO2 == SensorState.SENSOR_FAIL.getValue())
            result = true;
        if(sensorVOC == SensorState.WARNING_UP.getValue() || sensorVOC == SensorState.SENSOR_FAIL.getValue())
            result = true;
        if(sensorTemperature == SensorState.WARNING_UP.getValue() || sensorTemperature == SensorState.SENSOR_FAIL.getValue())
            result = true;
        if(sensorHumidity == SensorState.WARNING_UP.getValue() || sensorHumidity == SensorState.SENSOR_FAIL.getValue())
            result = true;

        return result;
    }

    /**
     * The values match the two-bit codes packed into packet 1 bytes 12–13, so each decoded code
     * from 0 to 3 maps to one constant.
     */
    public enum SensorState {
        SENSOR_OFF((byte) 0),
        WARNING_UP((byte) 2),
        SENSOR_FAIL((byte) 3),
        SENSOR_READY((byte) 1);

        private final byte state;

        SensorState(byte state) {
            this.state = state;
        }

        public byte getValue() {
            return state;
        }

    }

    public String getBroadcastName() {
        return broadcastName;
    }

    public void setBroadcastName(String broadcastName) {
        this.broadcastName = broadcastName;
    }

    public boolean isPowerPlug() {
        return isPowerPlug;
    }

    /**
     * Receives the sensor type, with true for a 0x0A result and false for a 0x0B result.
     */
    public interface SensorCalibrateCallback{
        public void calibrateDone(String sensorType, boolean on);
    }

    /**
     * Stored by sensorCalibrate and kept afterwards, so later 0x0A or 0x0B flags in data reads
     * keep reaching it.
     */
    SensorCalibrateCallback sensorCalibrateCallback = null;

    /**
     * Acts only on "CO2", in any case: it sends command 0x0A with 0x04 at byte 10 and then stores
     * the callback. Other types send nothing and leave the previous callback in place, and a null
     * sensorType throws NullPointerException. The outcome comes back through the
     * data-characteristic read handled in initDone.
     */
    public void sensorCalibrate(String sensorType, SensorCalibrateCallback sensorCalibrateCallback){
        if(sensorType.equalsIgnoreCase("CO2")) {
            showLog("co2Calibration");
            ByteBuffer bb = ByteBuffer.allocate(20);
            bb.order(ByteOrder.BIG_ENDIAN);
            bb.put((byte) 0x0A);
            for (int x = 1; x < 10; x++) {
                bb.put((byte) 0x00);
            }
            bb.put((byte) 0x04);

            writeDeviceCommand(bb, "co2Calibration");

            this.sensorCalibrateCallback = sensorCalibrateCallback;
        }
    }

    /**
     * Raw SensorState codes from 0 to 3, meant for comparison with SensorState.getValue().
     */
    public byte getSensorCO2State() {
        return sensorCO2;
    }

    public byte getSensorPM25State() {
        return sensorPM25;
    }

    public byte getSensorPM100State() {
        return sensorPM100;
    }

    public byte getSensorTemperatureState() {
        return sensorTemperature;
    }

    public byte getSensorHumidityState() {
        return sensorHumidity;
    }

    public byte getSensorVOCState() {
        return sensorVOC;
    }

    /**
     * Shows battery_unknown when battery is -1 or neither BLE nor server data is fresh, and
     * battary_dc while charging. Otherwise it shows the drawable of the last table key below the
     * charge, stopping at the first key not less than battery. With keys 0, 25, 50 and 75 in that
     * order, 60% picks the entry for 50. battery_100 is the default when no entry is chosen.
     */
    public int getBatterDrawable(Context context) {
        if (batteryDrawable == null) batteryDrawable = Utils.getBatteryDrawable(context);

        int resDraw = R.drawable.battery_100;
        Iterator iter;
        if (battery == -1 || !(isInternetEnable() || isBLEEnable())) resDraw = R.drawable.battery_unknown;
        else if(isPowerPlug) resDraw = R.drawable.battary_dc;
        else if (batteryDrawable.size() > 0) {
            iter = batteryDrawable.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                int key = (int) entry.getKey();
                int val = (int) entry.getValue();
                if (key >= battery) {
                    break;
                }
                resDraw = val;
            }
        }

        return resDraw;
    }
}
