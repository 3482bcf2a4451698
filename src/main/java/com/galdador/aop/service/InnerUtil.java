/*
 * Compares two dotted version strings part by part as integers and reports whether the second is
 * newer.
 */
package com.galdador.aop.service;

import android.util.Log;

class InnerUtil {

	private static final String TAG = InnerUtil.class.getSimpleName();

	/**
	 *
	 * @param currVersion 当前版本名
	 * @param updateVersion 更新版本名
	 * @return true if there is an update version
	 * @desc 比较版本号，点分十进制规则
	 */
	public static boolean calcVersion(String currVersion, String updateVersion) {
		boolean hasNewVersion = false;
		String[] currVersionNumber = currVersion.split("\\."); // 正则表达式要注意
		String[] updateVersionNumber = updateVersion.split("\\.");
		if (currVersionNumber != null && currVersionNumber.length > 0) {
			// Loops over the longer array and pads missing parts with 0, so "1.2" against "1.2.1"
			// finds 0 < 1 at index 2 and returns true, while "1.10" against "1.9" stops at 10 > 9
			// and returns false.
			for (int idx = 0, count = Math.max(currVersionNumber.length, updateVersionNumber.length); idx < count; idx++) {
				int currNum	= idx < currVersionNumber.length ? Integer.valueOf(currVersionNumber[idx]) : 0;
				int updateNum = idx < updateVersionNumber.length ? Integer.valueOf(updateVersionNumber[idx]) : 0;
				if (currNum > updateNum) {
					break;
				} else if (currNum < updateNum) {
					hasNewVersion = true;
					break;
				}
			}

		} else {
			Log.e(TAG, "calcVersion() incorrect local app version, treat as no update");
			return false;
		}

		Log.i(TAG, "calcVersion() hasNewVersion = " + hasNewVersion);
		return hasNewVersion;
	}
}
