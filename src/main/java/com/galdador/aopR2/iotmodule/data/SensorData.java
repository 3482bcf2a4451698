/*
 * Holds one sensor reading as a title and its value, both as text.
 */
package com.galdador.aopR2.iotmodule.data;

public class SensorData {

	public String title;
	public String value;
}
