/*
 * Builds advertisements from a BleSensor, parses them with ScanRecord into manufacturer-specific
 * payloads, and feeds each payload to a fresh IOTBeltaRiaDevice through putBinary. The tests then
 * check the readings, levels, drawables, suggestion text and chart average statuses that the model
 * derives. The sensor helper sets readings before any packet is built, and heard always passes
 * packet1 and then packet2 into one model, so each check sees both packets. Edges are probed in
 * pairs one unit apart to show which side of a boundary each level includes.
 */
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

import java.util.Arrays;

import hosts.BleSensor;

/** A sensor's advertisements, parsed and fed to the sensor model the way HomeActivity does it. */
@RunWith(RobolectricTestRunner.class)
public class SensorAdvertisementTest {
    /**
     * Robolectric's application context, shared by the model's setContext and putBinary calls and
     * by every resource lookup here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A sensor of the stand-in with these readings; its IAQ follows from the PM values. */
    private static BleSensor sensor(int pm25, int pm10, int battery) {
        // MAC, name and RSSI stay fixed; only PM2.5, PM10 and battery vary between the tests that
        // use this helper.
        BleSensor sensor = new BleSensor("C0:4A:00:11:22:09", "AM100", -60);
        sensor.pm25 = pm25;
        sensor.pm10 = pm10;
        sensor.battery = battery;
        return sensor;
    }

    private IOTBeltaRiaDevice heard(BleSensor from) {
        IOTBeltaRiaDevice sensor = new IOTBeltaRiaDevice();
        sensor.setContext(context);
        // Both packets go into the same model in this order, so readings spread over the two
        // packets add up in one device.
        for (byte[] advertisement : new byte[][]{from.advertisement(from.packet1()), from.advertisement(from.packet2())}) {
            // Every manufacturer-specific entry is passed on, whatever company id it is keyed by;
            // the key is not checked here.
            SparseArray<byte[]> sa = ScanRecord.parseFromBytes(advertisement).getManufacturerSpecificData();
            for (int i = 0; i < sa.size(); i++) {
                sensor.putBinary(context, sa.valueAt(i));
            }
        }
        return sensor;
    }

    private IOTBeltaRiaDevice heard(int pm25, int pm10, int battery) {
        return heard(sensor(pm25, pm10, battery));
    }

    private String color(int colorId) {
        // Masking drops the alpha byte so six hex digits remain, e.g. 0xFF00FF00 gives "#00FF00",
        // the form that the display strings are checked to contain.
        return String.format("#%06X", 0xFFFFFF & context.getResources().getColor(colorId));
    }

    @Test
    public void advertisementsGiveTheReadings() {
        BleSensor from = sensor(10, 30, 76);
        from.co2 = 812;
        from.charging = true;
        from.tvoc = 150;
        from.temperature = 25.0f;
        byte[] packet = from.packet1();
        SparseArray<byte[]> sa = ScanRecord.parseFromBytes(from.advertisement(packet)).getManufacturerSpecificData();
        // One packet gives exactly one entry, and the parsed bytes under COMPANY_ID equal the
        // packet that went in.
        assertEquals(1, sa.size());
        assertArrayEquals(packet, sa.get(BleSensor.COMPANY_ID));

        IOTBeltaRiaDevice sensor = heard(from);
        assertTrue(sensor.isDataReady());
        assertEquals(812, sensor.getCO2(), 0);
        assertEquals(10, sensor.getPM25(), 0);
        assertEquals(30, sensor.getPM100(), 0);
        assertEquals(150, sensor.getTVOC(), 0);
        assertEquals(25.0, sensor.getTemperature(), 0.01);
        // IAQ is never set on the sensor; 42 is what the model derives from PM2.5 10 and PM10 30.
        assertEquals(42, sensor.getIAQ(), 0);
        // Charging selects the charging drawable even though the battery reads 76.
        assertEquals(R.drawable.battary_dc, sensor.getBatterDrawable(context));
    }

    @Test
    public void aFieldThatRunsPastTheEndIsDropped() {
        BleSensor from = sensor(1, 1, 50);
        byte[] good = from.advertisement(from.packet1());
        // Cut to 20 bytes, the manufacturer field runs past the end of the buffer, so nothing is
        // kept.
        assertEquals(0, ScanRecord.parseFromBytes(Arrays.copyOf(good, 20)).getManufacturerSpecificData().size());

        // the packet's field ends at 29; a second one there claims 8 bytes but has 3
        byte[] twoFields = Arrays.copyOf(good, 33);
        // 0xFF is the manufacturer-specific AD type, so the broken field would otherwise be read
        // as a second manufacturer entry.
        System.arraycopy(new byte[]{0x09, (byte) 0xFF, 0x01, 0x02}, 0, twoFields, 29, 4);
        SparseArray<byte[]> sa = ScanRecord.parseFromBytes(twoFields).getManufacturerSpecificData();
        // Only the complete first field survives; the overrunning one is dropped without losing
        // it.
        assertEquals(1, sa.size());
        assertEquals(BleSensor.COMPANY_ID, sa.keyAt(0));
    }

    @Test
    public void levelsChangeAtTheirEdges() {
        // IAQ levels exclude their lowest key: 0-50 good, 51-100 moderate (PM10 54 gives IAQ 50, 55 gives 51)
        assertEquals("Good", heard(1, 54, 100).getIAQStatus(context, false));
        // One unit of PM10 moves the status across the IAQ 50/51 edge.
        assertEquals("Moderate", heard(1, 55, 100).getIAQStatus(context, false));
        assertEquals(R.drawable.sensor_mokeup_level_1, heard(1, 54, 100).getIAQDrawable(context));
        assertEquals(R.drawable.sensor_mokeup_level_2, heard(1, 55, 100).getIAQDrawable(context));
        // The colored status carries the moderate level's color as hex text.
        assertTrue(heard(1, 55, 100).getIAQStatus(context, true).contains(color(R.color.level_moderate)));

        // pollutant levels include it: PM2.5 16 is the first moderate value
        assertTrue(heard(15, 1, 100).getPM25Display(context, true).contains(color(R.color.level_good)));
        // PM2.5 15 is still good, so 16 opens the moderate level.
        assertTrue(heard(16, 1, 100).getPM25Display(context, true).contains(color(R.color.level_moderate)));

        // Battery 10 is the top of the lowest drawable level and 11 starts the next.
        assertEquals(R.drawable.battery_0, heard(1, 1, 10).getBatterDrawable(context));
        assertEquals(R.drawable.battery_25, heard(1, 1, 11).getBatterDrawable(context));
    }

    @Test
    public void suggestionNamesTheWorstPollutantFromIaq101() {
        // PM10 154 is one below the value that gives IAQ 101, so the plain moderate advice shows
        // with no recommendation flag.
        IOTBeltaRiaDevice moderate = heard(1, 154, 100);
        assertEquals(context.getString(R.string.iaq_recommend_moderate), moderate.getSuggestionString(context));
        assertFalse(moderate.getShowRecommend());

        // PM10 155 (IAQ 101) starts its third level, PM2.5 30 inside its second level
        IOTBeltaRiaDevice sensitive = heard(30, 155, 100);
        // The suggestion names PM10 because it is the pollutant in the higher level, and appends
        // the sensitive-group effect text.
        assertEquals("Air quality: Unhealthy for sensitive groups. Main pollutant: PM10 (particles).<br>"
                + context.getString(R.string.iaq_effect_sensitive), sensitive.getSuggestionString(context));
        assertTrue(sensitive.getShowRecommend());
        // At PM10 160, inside the same third level, the normalized value is 2.05.
        assertEquals(2.05f, Utils.getNormalizeValue(Utils.getPM100Standard(context), 160), 0.001f);
    }

    @Test
    public void chartAverageStatusChangesAtTheLevelStart() {
        // The temperature status is a format string that takes a value and a unit; 17.9 is still
        // too cold and 18 is the first comfortable value.
        assertEquals("Average 18 °C: too cold.", String.format(Utils.getTemperatureAvgStatus(context, 17.9f), 18, "°C"));
        assertEquals("Average 18 °C: comfortable.", String.format(Utils.getTemperatureAvgStatus(context, 18f), 18, "°C"));
        assertEquals(context.getString(R.string.avg_status_hot), Utils.getTemperatureAvgStatus(context, 27f));
        assertEquals(context.getString(R.string.avg_status_comfortable), Utils.getHumidityAvgStatus(context, 60.9f));
        // Humidity 60.9 is comfortable and 61 is humid, so each level includes its lower edge.
        assertEquals(context.getString(R.string.avg_status_humid), Utils.getHumidityAvgStatus(context, 61f));
        assertEquals(context.getString(R.string.avg_status_good), Utils.getCO2AvgStatus(context, 999.5f));
        // CO2 999.5 is still good and 1000 is the first moderate value.
        assertEquals(context.getString(R.string.avg_status_moderate), Utils.getCO2AvgStatus(context, 1000f));
    }
}
