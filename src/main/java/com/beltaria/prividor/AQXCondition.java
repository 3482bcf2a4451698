/*
 * Holds one set of air-quality readings, sensor states, battery and publish time, filled either by
 * setters or by parseFromDevice from an 18-byte big-endian device record. The object moves between
 * Android components as a Parcelable: writeToParcel and the Parcel constructor must read and write
 * the same fields in the same order. Only psi through voc, the three strings, the double tag, the
 * sensor bytes, battery, modeDC, log and showRecommend cross a parcel; aqxSiteId, deltaTemperature
 * and publishTimeTick come back at their defaults. getFormattedTemperature turns the stored
 * Celsius value into display text using a shared preference.
 */
package com.beltaria.prividor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.galdador.airmonitor.R;
import com.beltaria.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class represents air quality key indicators.
 * 
 */
public class AQXCondition implements Parcelable {
	
	/**
	 * Each state carries an explicit byte code; the declaration order differs from the codes
	 * (READY is 1 but listed last), so compare with getValue rather than ordinal().
	 */
	public enum SensorState {
		PLANAIR_SENSOR_OFF((byte) 0),
		PLANAIR_WARNING_UP((byte) 2),
		PLANAIR_SENSOR_FAIL((byte) 3),
		PLANAIR_SENSOR_READY((byte) 1);
		
		private final byte state; 
		SensorState(byte f) {
			state = f;
		}
		
		public byte getValue() {
			return state;
		}
	};

	/**
	 * Parcelable requires this static field; it rebuilds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<AQXCondition> CREATOR = 
			new Parcelable.Creator<AQXCondition>() {

		@Override
		public AQXCondition createFromParcel(Parcel source) {
			return new AQXCondition(source);
		}

		@Override
		public AQXCondition[] newArray(int size) {
			return new AQXCondition[size];
		}
	};
	
	private long aqxSiteId = 0;
	/**
	 * Float.MIN_VALUE is the smallest positive float, not the most negative one, so these defaults
	 * are tiny positive numbers until a setter replaces them.
	 */
	private float psi = Float.MIN_VALUE;
	private float so2 = Float.MIN_VALUE;
	private float co = Float.MIN_VALUE;
	private float o3 = Float.MIN_VALUE;
	private float pm100 = Float.MIN_VALUE;
	private float pm25 = Float.MIN_VALUE;
	private float no2 = Float.MIN_VALUE;
	private float windSpeed = Float.MIN_VALUE;
	private float windDirect = Float.MIN_VALUE;
	private float co2 = Float.MIN_VALUE;
	private float temperature = Float.MIN_VALUE;
	private float deltaTemperature = Float.MIN_VALUE;
	private float humidity = Float.MIN_VALUE;
	private float voc = Float.MIN_VALUE;
	/**
	 * Sensor states default to the READY code 1 until parsed or unparcelled.
	 */
	private byte sensorCO2 = SensorState.PLANAIR_SENSOR_READY.getValue();
	private byte sensorPM25 = SensorState.PLANAIR_SENSOR_READY.getValue();
	private byte sensorPM100 = SensorState.PLANAIR_SENSOR_READY.getValue();
	private byte sensorTemperature = SensorState.PLANAIR_SENSOR_READY.getValue();
	private byte sensorHumidity = SensorState.PLANAIR_SENSOR_READY.getValue();
	private byte sensorVOC = SensorState.PLANAIR_SENSOR_READY.getValue();
	private short batteryLevel = 100;
	private byte  log = -1;
	private long publishTimeTick;
	private String publishTime = "";
	private String status = "";
	private String majorPollutant = "";
	private double dTag = Double.MAX_VALUE;
	private boolean showRecommend = false;
	private byte modeDC = 0;

	public AQXCondition() {
	}

	/**
	 * Reads must follow writeToParcel exactly; inserting or reordering a field on one side only
	 * shifts every later value.
	 */
	public AQXCondition(Parcel in) {
		this.psi = in.readFloat();
		this.so2 = in.readFloat();
		this.co = in.readFloat();
		this.o3 = in.readFloat();
		this.pm100 = in.readFloat();
		this.pm25 = in.readFloat();
		this.no2 = in.readFloat();
		this.windSpeed = in.readFloat();
		this.windDirect = in.readFloat();
		this.co2 = in.readFloat();
		this.temperature = in.readFloat();
		this.humidity = in.readFloat();
		this.voc = in.readFloat();
		this.publishTime = in.readString();
		this.status = in.readString();
		this.majorPollutant = in.readString();
		this.dTag = in.readDouble();
		this.sensorCO2 = in.readByte();
		this.sensorPM25 = in.readByte();
		this.sensorPM100 = in.readByte();
		this.sensorTemperature = in.readByte();
		this.sensorHumidity = in.readByte();
		this.sensorVOC = in.readByte();
		// Battery travels as a long and is narrowed back to short here, matching writeLong in
		// writeToParcel.
		batteryLevel = (short) in.readLong();
		this.modeDC = in.readByte();
		log = in.readByte();
		// Any positive int restores true; writeToParcel only ever writes 1 or 0.
		int tagShowRecommend = in.readInt();
		if(tagShowRecommend > 0) {
			this.showRecommend = true;
		}
	}

	public float getPSI() {
		return psi;
	}
	
	public void setPSI(float psi) {
		this.psi = psi;
	}
	
	public float getSO2() {
		return so2;
	}
	
	public void setSO2(float so2) {
		this.so2 = so2;
	}
	
	
	public float getCO() {
		return co;
	}
	
	public void setCO(float co) {
		this.co = co;
	}
	
	public float getO3() {
		return o3;
	}
	
	public void setO3(float o3) {
		this.o3 = o3;
	}
	
	public float getPM100() {
		return pm100;
	}
	
	public void setPM100(float pm100) {
		this.pm100 = pm100;
	}
	
	public float getPM25() {
		return pm25;
	}
	
	public void setPM25(float pm25) {
		this.pm25 = pm25;
	}
	
	public float getNO2() {
		return no2;
	}
	
	public void setNO2(float no2) {
		this.no2 = no2;
	}
	
	public float getWindSpeed() {
		return windSpeed;
	}
	
	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}
	
	public float getWindDirect() {
		return windDirect;
	}
	
	public void setWindDirect(float windDirect) {
		this.windDirect = windDirect;
	}
	
	public String getPublishTime() {
		return publishTime;
	}
	
	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getMajorPollutant() {
		return majorPollutant;
	}
	
	public void setMajorPollutant(String majorPollutant) {
		this.majorPollutant = majorPollutant;
	}
	
	public double getDoubleTag() {
		return dTag;
	}
	
	public void setDoubleTag(double dTag) {
		this.dTag = dTag;
	}
	
	public float getCO2() {
		return co2;
	}
	
	public void setCO2(float co2) {
		this.co2 = co2;
	}
	
	public float getTemperature() {
		return temperature;
	}
	
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
	
	public float getDeltaTemperature() {
		return deltaTemperature;
	}
	
	public void setDeltaTemperature(float deltaTemperature) {
		this.deltaTemperature = deltaTemperature;
	}
	
	public float getHumidity() {
		return humidity;
	}
	
	public void setHumidity(float humidity) {
		this.humidity = humidity;
	}
	
	public float getVOC() {
		return voc;
	}
	
	public void setVOC(float voc) {
		this.voc = voc;
	}
	
	/**
	 * Combines two bytes big-endian into 0..65535, e.g. 0x01 then 0x2C gives 300; throws if offet
	 * + 1 is past the array end.
	 */
	public static long getUnsignedShort(final byte[] buffer, final int offet) {
		long ret = 0;
		ret |= (buffer[offet] & 0xFF) << 8;
		ret |= buffer[offet + 1] & 0xFF;
		return ret;
	}
	
	/**
	 * Always returns null; callers must handle that.
	 */
	public String getPM25String() {
		return null;
	}
	
	/*
	 * Parse the raw value read from the device.
	 */
	public static AQXCondition parseFromDevice(byte[] value) {
		// Stays null if any step throws, so a null or shorter-than-18-byte array yields null
		// instead of an exception.
		AQXCondition aqxCondition = null;
		
		try {
			ByteBuffer bb = ByteBuffer.wrap(value);
			bb.order(ByteOrder.BIG_ENDIAN);
			aqxCondition = new AQXCondition();
			long temp = 0L;
			aqxCondition.setCO2(getUnsignedShort(value, 0));
			aqxCondition.setPM25(getUnsignedShort(value, 2));
			aqxCondition.setPM100(getUnsignedShort(value, 4));
			// Raw temperature is offset by 4000 in hundredths of a degree: raw 6500 gives 2500,
			// stored as 25.00; raw 3500 gives -5.00.
			temp = getUnsignedShort(value, 6) - 4000L;
			aqxCondition.setTemperature(temp * 0.01f);
			// Bytes 8 and 9 are taken as signed values, so a byte above 127 becomes negative.
			aqxCondition.setDeltaTemperature(value[8]);
			aqxCondition.setHumidity(value[9]);
			aqxCondition.setVOC(getUnsignedShort(value, 10));
			aqxCondition.setPSI(getUnsignedShort(value, 12));
			
			/* sensor status. */
			temp = getUnsignedShort(value, 14);
			// Bytes 14-15 pack six 2-bit states, two bits per sensor from bit 0 upward; e.g.
			// 0x0005 gives CO2 1 and PM2.5 1, the rest 0, matching the SensorState codes 0..3.
			byte sensor = (byte) (temp & 0x03);
			aqxCondition.setSensorCO2(sensor);
			sensor = (byte) ((temp >> 2) & 0x03);
			aqxCondition.setSensorPM25(sensor);
			sensor = (byte) ((temp >> 4) & 0x03);
			aqxCondition.setSensorPM100(sensor);
			sensor = (byte) ((temp >> 6) & 0x03);
			aqxCondition.setSensorTemperature(sensor);
			sensor = (byte) ((temp >> 8) & 0x03);
			aqxCondition.setSensorHumidity(sensor);
			sensor = (byte) ((temp >> 10) & 0x03);
			aqxCondition.setSensorVOC(sensor);
			
			// Byte 16 holds battery in its low 7 bits and modeDC in its top bit: 0xE4 gives
			// battery 100 and modeDC 1.
			aqxCondition.setBatteryLevel((short) (value[16] & 0x7F));
			aqxCondition.setModeDC((byte) ((value[16] & 0x80) >> 7));
			aqxCondition.setLog(value[17]);
			
			// The publish time is the phone's clock at parse time, not a value from the device
			// bytes.
			Calendar calendar = Calendar.getInstance();
			Date date = calendar.getTime();
			// The shared formatter's time zone is reset to the current default before each use.
			Utils.datetimeFormat.setTimeZone(TimeZone.getDefault());
			aqxCondition.setPublishTime(Utils.datetimeFormat.format(date));
			aqxCondition.setPublishTimeTick(date.getTime());
			
		} catch(Exception e) {
			aqxCondition = null;
		}
		
		return aqxCondition;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the contents flag is 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(psi);
		dest.writeFloat(so2);
		dest.writeFloat(co);
		dest.writeFloat(o3);
		dest.writeFloat(pm100);
		dest.writeFloat(pm25);
		dest.writeFloat(no2);
		dest.writeFloat(windSpeed);
		dest.writeFloat(windDirect);
		dest.writeFloat(co2);
		dest.writeFloat(temperature);
		dest.writeFloat(humidity);
		dest.writeFloat(voc);
		dest.writeString(publishTime);
		dest.writeString(status);
		dest.writeString(majorPollutant);
		dest.writeDouble(dTag);
		dest.writeByte(sensorCO2);
		dest.writeByte(sensorPM25);
		dest.writeByte(sensorPM100);
		dest.writeByte(sensorTemperature);
		dest.writeByte(sensorHumidity);
		dest.writeByte(sensorVOC);
		dest.writeLong(batteryLevel);
		dest.writeByte(modeDC);
		dest.writeByte(log);
		// The boolean is stored as an int, 1 or 0, and read back as any value above zero.
		int tagShowRecomend = (showRecommend) ? 1 : 0;
		dest.writeInt(tagShowRecomend);
	}
	
	public void setModeDC(byte modeDC) {
		this.modeDC = modeDC;
	}
	
	public byte getModeDC() {
		return modeDC;
	}

	public long getAqxSiteId() {
		return aqxSiteId;
	}

	public void setAqxSiteId(long aqxSiteId) {
		this.aqxSiteId = aqxSiteId;
	}

	public short getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(short batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public byte getLog() {
		return log;
	}

	public void setLog(byte log) {
		this.log = log;
	}

	public byte getSensorCO2() {
		return sensorCO2;
	}

	public void setSensorCO2(byte sensorCO2) {
		this.sensorCO2 = sensorCO2;
	}

	public byte getSensorPM25() {
		return sensorPM25;
	}

	public void setSensorPM25(byte sensorPM25) {
		this.sensorPM25 = sensorPM25;
	}

	public byte getSensorPM100() {
		return sensorPM100;
	}

	public void setSensorPM100(byte sensorPM100) {
		this.sensorPM100 = sensorPM100;
	}

	public byte getSensorTemperature() {
		return sensorTemperature;
	}

	public void setSensorTemperature(byte sensorTemperature) {
		this.sensorTemperature = sensorTemperature;
	}

	public byte getSensorHumidity() {
		return sensorHumidity;
	}

	public void setSensorHumidity(byte sensorHumidity) {
		this.sensorHumidity = sensorHumidity;
	}

	public byte getSensorVOC() {
		return sensorVOC;
	}

	public void setSensorVOC(byte sensorVOC) {
		this.sensorVOC = sensorVOC;
	}

	public long getPublishTimeTick() {
		return publishTimeTick;
	}

	public void setPublishTimeTick(long publishTimeTick) {
		this.publishTimeTick = publishTimeTick;
	}

	/**
	 * Format temperature to the according unit.
	 * @param withUnit indicate the result value should append unit or not.
	 * @return The formatted string.
	 */
	public String getFormattedTemperature(Context context, boolean withUnit) {
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		float temperature = getTemperature();
		boolean tempUnitC = sharedPreference.getBoolean("TemperaturUnit", true);
		if(!tempUnitC) {
			temperature = (float) Utils.temperatureC2F(temperature);
		}
		
		// One decimal place in the default locale, so the decimal mark may differ by locale; 25.0
		// °C becomes "25.0", or "77.0" if the preference asks for Fahrenheit.
		String tempString = String.format("%.1f", temperature);
		
		// The unit string is picked to match the conversion done above, then appended after a
		// space.
		if(withUnit){
			String unit = context.getString(R.string.aqx_condition_unit_temperature);
			if(!tempUnitC){
				unit = context.getString(R.string.aqx_condition_unit_temperature_f);
			}
			tempString += " " + unit;
		}
		return tempString;
	}

	public boolean isShowRecommend() {
		return showRecommend;
	}

	public void setShowRecommend(boolean showRecommend) {
		this.showRecommend = showRecommend;
	}

}
