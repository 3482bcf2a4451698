package com.beltaria.device;

/**
 * All custom messages sent using broadcast.
 * 
 */
public class Messages {
	
	/**
	 * Message Sent when device connection state changes.
	 */
	public static final String DEVICE_CONNECTION = "com.beltaria.device.connection";
	/**
	 * Message sent when device name is changed.
	 */
	public static final String DEVICE_NAME_UPDATE = "com.beltaria.device.rename";
	/**
	 * Message sent when one of the device versions changes.
	 */
	public static final String DEVICE_VERSION_CHANGED = "com.beltaria.device.versionchanged";
	/**
	 * Message sent to report firmware upgrade progress.
	 */
	public static final String PROGRESS_FIREWARE_UPGRADE = "com.beltaria.device.progressfirewareupgrade";
}
