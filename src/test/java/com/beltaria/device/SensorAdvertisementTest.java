package com.beltaria.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.beltaria.util.ScanRecord;
import com.beltaria.util.Utils;
import com.galdador.airmonitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** A sensor's advertisements, parsed and fed to the sensor model the way HomeActivity does it. */
@RunWith(RobolectricTestRunner.class)
public class SensorAdvertisementTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final int COMPANY_ID = 0x015D;

    /** Flags, the complete local name, then one data packet as manufacturer data. */
    private static byte[] advertisement(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        byte[] name = "AM100".getBytes();
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(packet.length + 3);
        out.write(0xFF);
        out.write(COMPANY_ID & 0xFF);
        out.write(COMPANY_ID >> 8);
        out.write(packet, 0, packet.length);
        return Arrays.copyOf(out.toByteArray(), 31);
    }

    /** Packet 1: CO2, PM2.5, PM10, lux, all sensors ready, battery (bit 7: on power). */
    private static byte[] packet1(int co2, int pm25, int pm100, int battery) {
        return new byte[]{0x01, 0, (byte) (co2 >> 8), (byte) co2, (byte) (pm25 >> 8), (byte) pm25,
                (byte) (pm100 >> 8), (byte) pm100, 0, 0, 60, 0x11, 0x05, 0x55, (byte) battery};
    }

    /** Packet 2: TVOC, temperature (hundredths of a degree above -40), humidity, IAQ. */
    private static byte[] packet2(int tvoc, float celsius, int humidity, int iaq) {
        int raw = Math.round(celsius * 100) + 4000;
        return new byte[]{0x02, 0, (byte) (tvoc >> 8), (byte) tvoc, (byte) (raw >> 8), (byte) raw, 0,
                (byte) humidity, (byte) (iaq >> 8), (byte) iaq, 0};
    }

    private IOTBeltaRiaDevice heard(byte[]... advertisements) {
        IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
        sensor.setContext(context);
        for (byte[] advertisement : advertisements) {
            SparseArray<byte[]> sa = ScanRecord.parseFromBytes(advertisement).getManufacturerSpecificData();
            for (int i = 0; i < sa.size(); i++) {
                sensor.putBinary(context, sa.valueAt(i));
            }
        }
        return sensor;
    }

    private IOTBeltaRiaDevice heard(int pm25, int pm100, int battery, int iaq) {
        return heard(advertisement(packet1(400, pm25, pm100, battery)), advertisement(packet2(100, 22.5f, 45, iaq)));
    }

    private String color(int colorId) {
        return String.format("#%06X", 0xFFFFFF & context.getResources().getColor(colorId));
    }

    @Test
    public void advertisementsGiveTheReadings() {
        byte[] packet = packet1(812, 12, 30, 0x80 | 76);
        SparseArray<byte[]> sa = ScanRecord.parseFromBytes(advertisement(packet)).getManufacturerSpecificData();
        assertEquals(1, sa.size());
        assertArrayEquals(packet, sa.get(COMPANY_ID));

        IOTBeltaRiaDevice sensor = heard(advertisement(packet), advertisement(packet2(150, 25.0f, 45, 42)));
        assertTrue(sensor.isDataReady());
        assertEquals(812, sensor.getCO2(), 0);
        assertEquals(12, sensor.getPM25(), 0);
        assertEquals(30, sensor.getPM100(), 0);
        assertEquals(150, sensor.getTVOC(), 0);
        assertEquals(25.0, sensor.getTemperature(), 0.01);
        assertEquals(42, sensor.getIAQ(), 0);
        assertEquals(R.drawable.battary_dc, sensor.getBatterDrawable(context));
    }

    @Test
    public void aFieldThatRunsPastTheEndIsDropped() {
        byte[] good = advertisement(packet1(400, 1, 1, 50));
        assertEquals(0, ScanRecord.parseFromBytes(Arrays.copyOf(good, 20)).getManufacturerSpecificData().size());

        // the packet's field ends at 29; a second one there claims 8 bytes but has 3
        byte[] twoFields = Arrays.copyOf(good, 33);
        System.arraycopy(new byte[]{0x09, (byte) 0xFF, 0x01, 0x02}, 0, twoFields, 29, 4);
        SparseArray<byte[]> sa = ScanRecord.parseFromBytes(twoFields).getManufacturerSpecificData();
        assertEquals(1, sa.size());
        assertEquals(COMPANY_ID, sa.keyAt(0));
    }

    @Test
    public void levelsChangeAtTheirEdges() {
        // IAQ levels exclude their lowest key: 0-50 good, 51-100 moderate
        assertEquals("Good", heard(1, 1, 100, 50).getIAQStatus(context, false));
        assertEquals("Moderate", heard(1, 1, 100, 51).getIAQStatus(context, false));
        assertEquals(R.drawable.sensor_mokeup_level_1, heard(1, 1, 100, 50).getIAQDrawable(context));
        assertEquals(R.drawable.sensor_mokeup_level_2, heard(1, 1, 100, 51).getIAQDrawable(context));
        assertTrue(heard(1, 1, 100, 51).getIAQStatus(context, true).contains(color(R.color.level_moderate)));

        // pollutant levels include it: PM2.5 16 is the first moderate value
        assertTrue(heard(15, 1, 100, 20).getPM25Display(context, true).contains(color(R.color.level_good)));
        assertTrue(heard(16, 1, 100, 20).getPM25Display(context, true).contains(color(R.color.level_moderate)));

        assertEquals(R.drawable.battery_0, heard(1, 1, 10, 20).getBatterDrawable(context));
        assertEquals(R.drawable.battery_25, heard(1, 1, 11, 20).getBatterDrawable(context));
    }

    @Test
    public void suggestionNamesTheWorstPollutantFromIaq101() {
        IOTBeltaRiaDevice moderate = heard(1, 1, 100, 100);
        assertEquals(context.getString(R.string.iaq_recommend_moderate), moderate.getSuggestionString(context));
        assertFalse(moderate.getShowRecommend());

        // PM10 160 is past its third level's start (155), PM2.5 30 inside its second level
        IOTBeltaRiaDevice sensitive = heard(30, 160, 100, 101);
        assertEquals("Air quality: Unhealthy for sensitive groups. Main pollutant: PM10 (particles).<br>"
                + context.getString(R.string.iaq_effect_sensitive), sensitive.getSuggestionString(context));
        assertTrue(sensitive.getShowRecommend());
        assertEquals(2.05f, Utils.getNormalizeValue(Utils.getPM100Standard(context), 160), 0.001f);
    }

    @Test
    public void chartAverageStatusChangesAtTheLevelStart() {
        assertEquals("Average 18 °C: too cold.", String.format(Utils.getTemperatureAvgStatus(context, 17.9f), 18, "°C"));
        assertEquals("Average 18 °C: comfortable.", String.format(Utils.getTemperatureAvgStatus(context, 18f), 18, "°C"));
        assertEquals(context.getString(R.string.avg_status_hot), Utils.getTemperatureAvgStatus(context, 27f));
        assertEquals(context.getString(R.string.avg_status_comfortable), Utils.getHumidityAvgStatus(context, 60.9f));
        assertEquals(context.getString(R.string.avg_status_humid), Utils.getHumidityAvgStatus(context, 61f));
        assertEquals(context.getString(R.string.avg_status_good), Utils.getCO2AvgStatus(context, 999.5f));
        assertEquals(context.getString(R.string.avg_status_moderate), Utils.getCO2AvgStatus(context, 1000f));
    }
}
