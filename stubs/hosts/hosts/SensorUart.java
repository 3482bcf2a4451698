package hosts;

import com.galdador.android_services.CcdModule;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Stand-in for the serial console of an AM100/AM110 sensor, on the UART that its IoT Wi-Fi module
 * drives (CcdModule), for the tests and the start. It takes text commands and answers each from
 * the sensor's state: READ gives its readings as one DATA line of "title":value pairs; LED gives
 * its light level and LED n (0-10) sets it; it answers no other command. What it outputs on its
 * own, which the module streams during a receive session, is that DATA line.
 */
public final class SensorUart implements CcdModule.Uart {
    private final BleSensor sensor;

    public SensorUart(BleSensor sensor) {
        this.sensor = sensor;
    }

    @Override
    public byte[] write(byte[] command) {
        String[] words = new String(command, StandardCharsets.US_ASCII).trim().split("\\s+");
        String reply;
        if (words.length == 1 && words[0].equals("READ")) {
            reply = data();
        } else if (words[0].equals("LED") && words.length == 1) {
            reply = "LED:" + sensor.gatt.lightLevel;
        } else if (words[0].equals("LED") && words.length == 2 && words[1].matches("10|[0-9]")) {
            sensor.gatt.lightLevel = Integer.parseInt(words[1]);
            reply = "OK";
        } else {
            return null;
        }
        return (reply + "\r").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public byte[] read() {
        return data().concat("\r").getBytes(StandardCharsets.US_ASCII);
    }

    private String data() {
        return String.format(Locale.ROOT, "DATA:\"CO2\":%d,\"PM2.5\":%d,\"PM10\":%d,\"TVOC\":%d,\"Temperature\":%.1f,"
                        + "\"Humidity\":%d,\"Light\":%d,\"Battery\":%d", sensor.co2, sensor.pm25, sensor.pm10, sensor.tvoc,
                sensor.temperature - sensor.temperatureOffset / 10f, sensor.humidity, sensor.lux, sensor.battery);
    }
}
