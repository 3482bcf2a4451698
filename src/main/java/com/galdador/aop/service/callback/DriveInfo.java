/*
 * Holds integer codes for a drive's connection state (1 to 4) and for the kind of change made to a
 * drive (1 to 3).
 */
package com.galdador.aop.service.callback;

public class DriveInfo {

	public static class DriveConnectionType {

		public static final int DRIVE_CONNECTION_TYPE_OFFLINE = 1;

		public static final int DRIVE_CONNECTION_TYPE_ONLINE = 2;

		public static final int DRIVE_CONNECTION_TYPE_STANDBY = 3;

		public static final int DRIVE_CONNECTION_TYPE_UNKNOWN = 4;

	}

	public static class DriveChangeType {

		public static final int DRIVE_CHANGE_TYPE_CREATED = 1;

		public static final int DRIVE_CHANGE_TYPE_DEELETED = 2;

		public static final int DRIVE_CHANGE_TYPE_UPDAETD = 3;

	}

}
