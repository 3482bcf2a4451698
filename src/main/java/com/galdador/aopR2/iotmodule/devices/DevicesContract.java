/*
 * Splits a device screen into two roles. View holds what can be shown, from the device list and
 * progress indicators to firmware, baud-rate and unlink outcomes. UserActionsListener holds what
 * the user can ask for on a device. Neither interface refers to the other, so wiring them together
 * is left to their implementations.
 */
package com.galdador.aopR2.iotmodule.devices;

import android.content.Context;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.FirmwareUpdateStatus;
import com.galdador.aopR2.iotmodule.data.Device;

import java.util.List;

public interface DevicesContract {

	interface View {

		void setProgressIndicator(boolean enable);

		void setProgressDialog(boolean enable, int messageId);

		void setEmptyDevice(boolean emptyTaskType);

		void showDevices(List<Device> deviceList);

		void showUnlinkDeviceDialog(Device device);

		void showDeviceCommands(Device device);

		void showSwitchDeviceWiFi(Device device);

		void showBaudrateOption(Device device);

		void showFirmwareVersion(String version);

		void showUnlinkDeviceResult(boolean success);

		void showRenameDevice(Device device);

		void showFirmwareCheckingProgress(boolean enable);

		void showFirmwareUpdates(FirmwareUpdateStatus status, Device device);

		void showFirmwareInstallProgress(Device device);

		void showFirmwareInstallCompleted(Device device);

		void showFirmwareInstallFailed();

		void showSetBaudrateResult(boolean success);

		void showGettingBaudrateProgress(boolean enable);

		/**
		 * Passes along the baud rate being applied, unlike showGettingBaudrateProgress, which
		 * takes only the flag.
		 */
		void showSettingBaudrateProgress(boolean enable, int baudrate);

		void showGetBaudrateResult(boolean success, int baudrate);

		void showAddDevice();

		void showNoWiFiConnection();

		void showNetworkError();

		void showDeviceOffline();
	}

	interface UserActionsListener {

		void loadDevices();

		void unlinkDevice(Device device, boolean forceUnlink);

		void openDeviceCommands(Device device);

		void setCcdiClient(CcdiClient ccdiClient);

		/**
		 * The only action that takes a Context alongside the device.
		 */
		void switchDeviceWiFi(Context context, Device device);

		void teardownCcdiClient();

		void renameDevice(Device device);

		void checkFirmwareUpdates(Device aDevice);

		void installFirmwareUpdates(Device aDevice);

		void checkFirmwareVersion(Device aDevice);

		void setBaudrate(Device aDevice);

		void getBaudrate(Device aDevice);

		/**
		 * Unlike setBaudrate, which takes only the device, this one carries the chosen rate.
		 */
		void setBaudrateToDevice(Device device, int baudrate);

		void addDevice();
	}
}
