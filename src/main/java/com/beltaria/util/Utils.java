/*
 * Collects stateless helpers for the air-monitor screens. Each level table is built from parallel
 * arrays, pairing keys[i] with the colour, drawable or string at index i, in a TreeMap so that it
 * iterates in ascending key order. getNormalizeValue walks such a map to place a reading on a
 * scale from 0 to the number of levels. avgStatus does a similar walk over the raw key arrays to
 * pick a status string. The date formats are shared static instances.
 */
package com.beltaria.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import com.beltaria.prividor.AQXCondition;
import com.beltaria.services.BeltariaService;
import com.galdador.airmonitor.R;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Helpers of the air monitor: BLE byte reads, units, the shared date formats and the level tables
 * of each reading. A table maps the lowest value of each level (ascending, as the callers walk
 * them) to the level's colour, drawable or text.
 */
public final class Utils {

    public static final Charset UTF8_CHARSET = BeltariaService.UTF8_CHARSET;

    /**
     * Formats in the device's default time zone, unlike the two below, which are fixed to UTC.
     */
    public static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat datetimeFormat_UTC = utc("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat ISO8601Format = utc("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /** IAQ levels; the IAQ lookups exclude the key itself, so 0-50 is the first level. */
    private static final int[] IAQ_KEYS = {0, 50, 100, 150, 200, 300};
    /**
     * Shared by every colour table below that has six keys or fewer; colors() takes the first
     * keys.length entries, so the four-key CO2 table gets the first four colours.
     */
    private static final int[] IAQ_COLORS = {R.color.level_good, R.color.level_moderate, R.color.level_sensitive,
            R.color.level_unhealthy, R.color.level_very_unhealthy, R.color.level_hazardous};
    /**
     * Shared the same way by the avgStatus wrappers; VOC's five keys use the first five strings.
     */
    private static final int[] AVG_STATUS = {R.string.avg_status_good, R.string.avg_status_moderate, R.string.avg_status_sensitive,
            R.string.avg_status_unhealthy, R.string.avg_status_very_unhealthy, R.string.avg_status_hazardous};

    private static final int[] PM25_KEYS = {0, 16, 36, 55, 151, 251};
    private static final int[] PM100_KEYS = {0, 55, 155, 255, 355, 425};
    private static final int[] CO2EQ_KEYS = {0, 1000, 1920, 3200};
    private static final int[] CO2_KEYS = {0, 800, 1500, 2000};
    private static final int[] VOC_KEYS = {0, 200, 500, 1000, 1500};
    /**
     * The lowest key only starts the table: avgStatus gives level 0 to any value below the second
     * key, including values below -40.
     */
    private static final int[] TEMPERATURE_KEYS = {-40, 18, 27};
    private static final int[] TEMPERATURE_COLORS = {R.color.level_cold, R.color.level_good, R.color.level_hot};
    private static final int[] TEMPERATURE_STATUS = {R.string.avg_status_cold, R.string.avg_status_comfortable, R.string.avg_status_hot};
    private static final int[] HUMIDITY_KEYS = {0, 40, 61};
    private static final int[] HUMIDITY_COLORS = {R.color.level_dry, R.color.level_good, R.color.level_humid};
    private static final int[] HUMIDITY_STATUS = {R.string.avg_status_dry, R.string.avg_status_comfortable, R.string.avg_status_humid};

    private Utils() {
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static int getUnsignedByte(byte[] buffer, int offset) {
        // Masks off the sign, so byte -1 reads as 255.
        return buffer[offset] & 0xFF;
    }

    public static int getUnsignedShort(byte[] buffer, int offset) {
        return (int) AQXCondition.getUnsignedShort(buffer, offset);
    }

    public static String byte2String(byte[] data) {
        // A null array gives an empty string instead of throwing.
        return data == null ? "" : byte2String(data, 0, data.length);
    }

    /** Hex dump of data[from..to), one "%02X " per byte. */
    public static String byte2String(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            // Every byte is followed by a space, the last one included: {0x0A, 0xFF} gives "0A FF
            // ".
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi is 30 px.
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    public static float temperatureC2F(float celsius) {
        // 25 C gives 77 F.
        return celsius * 9f / 5f + 32f;
    }

    public static double temperatureC2F(double celsius) {
        return celsius * 9.0 / 5.0 + 32.0;
    }

    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; a missing package throws
            // NameNotFoundException, which is read as not installed.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Starts the app if it is installed, else its store page (the market app, then the web). */
    public static void launchNewApp(Activity activity, String packageName) {
        // An installed app with no launch intent also falls through to its store page.
        Intent intent = appInstalledOrNot(activity, packageName)
                ? activity.getPackageManager().getLaunchIntentForPackage(packageName) : null;
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Runs when no installed app can open the store link.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Keys must not outnumber values, or the loop reads past the end of values; a repeated key
     * keeps the later value.
     */
    private static Map<Integer, Integer> table(int[] keys, int[] values) {
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], values[i]);
        }
        return map;
    }

    private static Map<Integer, Integer> colors(Context context, int[] keys, int[] colorIds) {
        Resources res = context.getResources();
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        for (int i = 0; i < keys.length; i++) {
            // Resolves resource ids to colour ints now, so the map holds colours rather than ids.
            map.put(keys[i], res.getColor(colorIds[i]));
        }
        return map;
    }

    private static Map<Integer, String> texts(Context context, int[] keys, int[] stringIds) {
        Map<Integer, String> map = new TreeMap<Integer, String>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], context.getString(stringIds[i]));
        }
        return map;
    }

    /** The status of the level whose range holds value (the first level below its range). */
    private static String avgStatus(Context context, int[] keys, int[] stringIds, float value) {
        // Counts the keys after the first that are at or below value. PM2.5 at 40: 16 and 36
        // qualify and 55 does not, so level 2.
        int level = 0;
        while (level + 1 < keys.length && keys[level + 1] <= value) {
            level++;
        }
        return context.getString(stringIds[level]);
    }

    public static Map<Integer, String> getAQIStatus(Context context) {
        return texts(context, IAQ_KEYS, new int[]{R.string.iaq_status_good, R.string.iaq_status_moderate, R.string.iaq_status_sensitive,
                R.string.iaq_status_unhealthy, R.string.iaq_status_very_unhealthy, R.string.iaq_status_hazardous});
    }

    /**
     * Uses the same keys as getAQIStatus and getAQIDrawable, so one key picks the matching colour,
     * text and image.
     */
    public static Map<Integer, Integer> getAQIStandard(Context context) {
        return colors(context, IAQ_KEYS, IAQ_COLORS);
    }

    public static Map<Integer, Integer> getAQIDrawable(Context context) {
        return table(IAQ_KEYS, new int[]{R.drawable.sensor_mokeup_level_1, R.drawable.sensor_mokeup_level_2, R.drawable.sensor_mokeup_level_3,
                R.drawable.sensor_mokeup_level_4, R.drawable.sensor_mokeup_level_5, R.drawable.sensor_mokeup_level_6});
    }

    /** Keyed like R.array.standard_value_aqi, whose lookups include the key. */
    public static Map<Integer, String> getAQIRecommend(Context context) {
        // The keys come from a resource array, which must not have more than six entries, one per
        // string.
        return texts(context, context.getResources().getIntArray(R.array.standard_value_aqi), new int[]{R.string.iaq_recommend_good,
                R.string.iaq_recommend_moderate, R.string.iaq_recommend_sensitive, R.string.iaq_recommend_unhealthy,
                R.string.iaq_recommend_very_unhealthy, R.string.iaq_recommend_hazardous});
    }

    /** 1 where the suggestion names the main pollutant: from "unhealthy for sensitive groups" on. */
    public static Map<Integer, Integer> getAQIRecommendDialog(Context context) {
        // Built on the same resource keys as getAQIRecommend, so the two maps share their keys.
        return table(context.getResources().getIntArray(R.array.standard_value_aqi), new int[]{0, 0, 1, 1, 1, 1});
    }

    public static Map<Integer, Integer> getBatteryDrawable(Context context) {
        return table(new int[]{-1, 10, 35, 60, 85}, new int[]{R.drawable.battery_0, R.drawable.battery_25,
                R.drawable.battery_50, R.drawable.battery_75, R.drawable.battery_100});
    }

    public static Map<Integer, Integer> getLuxDrawable(Context context) {
        return table(new int[]{1, 51, 102, 153, 204}, new int[]{R.drawable.sensor_lux_1, R.drawable.sensor_lux_2,
                R.drawable.sensor_lux_3, R.drawable.sensor_lux_4, R.drawable.sensor_lux_5});
    }

    /**
     * Six keys, so getNormalizeValue places a PM2.5 reading on a 0-to-6 scale, like the IAQ table.
     */
    public static Map<Integer, Integer> getPM25Standard(Context context) {
        return colors(context, PM25_KEYS, IAQ_COLORS);
    }

    public static Map<Integer, Integer> getPM100Standard(Context context) {
        return colors(context, PM100_KEYS, IAQ_COLORS);
    }

    public static Map<Integer, Integer> getCO2eqStandard(Context context) {
        return colors(context, CO2EQ_KEYS, IAQ_COLORS);
    }

    /**
     * Both CO2 tables have four keys, so their normalised values top out at 4.
     */
    public static Map<Integer, Integer> getCO2Standard(Context context) {
        return colors(context, CO2_KEYS, IAQ_COLORS);
    }

    public static Map<Integer, Integer> getVOCStandard(Context context) {
        return colors(context, VOC_KEYS, IAQ_COLORS);
    }

    public static Map<Integer, Integer> getTemperatureStandard(Context context) {
        // Three keys starting at -40, so a normalised temperature tops out at 3.
        return colors(context, TEMPERATURE_KEYS, TEMPERATURE_COLORS);
    }

    public static Map<Integer, Integer> getHumidityStandard(Context context) {
        return colors(context, HUMIDITY_KEYS, HUMIDITY_COLORS);
    }

    /**
     * Uses the same key array as getPM25Standard.
     */
    public static String getPM25AvgStatus(Context context, float average) {
        return avgStatus(context, PM25_KEYS, AVG_STATUS, average);
    }

    public static String getPM100AvgStatus(Context context, float average) {
        return avgStatus(context, PM100_KEYS, AVG_STATUS, average);
    }

    /** The CO2-equivalent levels, as the chart's CO2 page has no model at hand here. */
    public static String getCO2AvgStatus(Context context, float average) {
        return avgStatus(context, CO2EQ_KEYS, AVG_STATUS, average);
    }

    public static String getVOCAvgStatus(Context context, float average) {
        return avgStatus(context, VOC_KEYS, AVG_STATUS, average);
    }

    public static String getTemperatureAvgStatus(Context context, float average) {
        return avgStatus(context, TEMPERATURE_KEYS, TEMPERATURE_STATUS, average);
    }

    public static String getHumidityAvgStatus(Context context, float average) {
        return avgStatus(context, HUMIDITY_KEYS, HUMIDITY_STATUS, average);
    }

    /**
     * The value's place on a table's levels: the level's index plus the part of the level's range
     * below the value (the last level is as wide as the one before it, and ends the scale). So the
     * readings of different pollutants compare by how far up their own levels they are.
     */
    public static float getNormalizeValue(Map<Integer, Integer> standard, float value) {
        Iterator<Integer> keys = standard.keySet().iterator();
        // An empty table gives 0.
        if (!keys.hasNext()) return 0;
        int level = 0;
        float from = keys.next();
        float width = 0;
        // A value at or below the lowest key gives 0.
        if (value <= from) return 0;
        while (keys.hasNext()) {
            float to = keys.next();
            width = to - from;
            // Strict <, so a value sitting on a key starts the next level at fraction 0. PM2.5 at
            // 26: it passes the first level, 0 to 16, then gives 1 + (26 - 16) / 20 = 1.5. At
            // exactly 16 the result is 1.0.
            if (value < to) return level + (value - from) / width;
            level++;
            from = to;
        }
        // Past the last key, the fraction uses the previous level's width and is capped at 1.
        // PM2.5 at 300 gives 5 + 49 / 100 = 5.49, and at 400 it gives 6. A one-key table leaves
        // the width at 0 and gives 0.
        return width <= 0 ? level : level + Math.min(1f, (value - from) / width);
    }
}
