package com.galdador.aop.serviceclient;

import android.text.TextUtils;

/**
 * This class provides information of FOTA update.
 */
public class FirmwareUpdateStatus {
	/**
	 * No update is available. 
	 */
	public static final int UPDATE_TYPE_NO_UPDATE = 0;
	/**
	 * There is an optional update is available. 
	 */
	public static final int UPDATE_TYPE_OPTIONAL = 1;
	/**
	 * There is an critical update is available. 
	 */
	public static final int UPDATE_TYPE_CRITICAL = 2;
	
	/**
	 * Wire codes are two-character strings, so "1" or "2" do not match and leave updateType
	 * unchanged.
	 */
	private static final String UPDATE_TYPE_NO_UPDATE_STR = "00";
	private static final String UPDATE_TYPE_OPTIONAL_STR = "01";
	private static final String UPDATE_TYPE_CRITICAL_STR = "10";

	/**
	 * New firmware version. Not empty if update type is OPTIONAL or CRITICAL.
	 */
	public String newFirmwareVersion;
	/**
	 * Update type, refer to {@link #UPDATE_TYPE_NO_UPDATE}, {@link #UPDATE_TYPE_OPTIONAL} and {@link #UPDATE_TYPE_CRITICAL}
	 */
	public int updateType = UPDATE_TYPE_NO_UPDATE;
	/**
	 * Current firmware version.
	 */
	public String currentFirmwareVersion;
	/**
	 * If update type is CRITICAL, this value indicates waiting time before starting update automatically. Unit is second.
	 */
	public int waitSeconds;
	
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 0;
	public static final int DOWNLOAD_STATUS_DOWNLOADED = 1;
	
	private static final String DOWNLOAD_STATUS_DOWNLOADING_STR = "0";
	private static final String DOWNLOAD_STATUS_DOWNLOADED_STR = "1";
	
	/**
	 * Download status, refer to {@link #DOWNLOAD_STATUS_DOWNLOADING} and {@link #DOWNLOAD_STATUS_DOWNLOADED}
	 */
	public int downloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
	
	/**
	 * Null, empty or unrecognized strings leave updateType at its current value (NO_UPDATE by
	 * default) instead of resetting it.
	 */
	public void parseUpdateTypeStr(String type) {
		if (!TextUtils.isEmpty(type)) {
			if (type.equals(UPDATE_TYPE_NO_UPDATE_STR)) {
				this.updateType = UPDATE_TYPE_NO_UPDATE;
			} else if (type.equals(UPDATE_TYPE_OPTIONAL_STR)) {
				this.updateType = UPDATE_TYPE_OPTIONAL;
			} else if (type.equals(UPDATE_TYPE_CRITICAL_STR)) {
				this.updateType = UPDATE_TYPE_CRITICAL;
			}
		}
	}
	
	/**
	 * Null, empty or unrecognized values keep the previous downloadStatus, which starts as
	 * DOWNLOADING.
	 */
	public void parseDownloadStatusStr(String status) {
		if (!TextUtils.isEmpty(status)) {
			if (status.equals(DOWNLOAD_STATUS_DOWNLOADING_STR)) {
				this.downloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
			} else if (status.equals(DOWNLOAD_STATUS_DOWNLOADED_STR)) {
				this.downloadStatus = DOWNLOAD_STATUS_DOWNLOADED;
			}
		}
	}
}
