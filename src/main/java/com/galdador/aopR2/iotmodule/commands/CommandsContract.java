package com.galdador.aopR2.iotmodule.commands;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.iotmodule.data.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract between the command screen of one device and its presenter: View holds the display
 * calls, UserActionsListener the user actions.
 */
public interface CommandsContract {

	interface View {

		void setProgressIndicator(boolean enable);

		void setProgressDialog(boolean enable);

		void setEmptyCommand(boolean empty);

		/**
		 * null when there is no device or client to load from.
		 */
		void showCommands(List<Command> commands);

		void showAddCommand();

		void showEditCommand(Command command);

		void showSendCommandResult(String response);

		void showCancelCommandResult(boolean success);

		void showDeleteCommandResult(boolean success);

		/**
		 * Opens the import screen for this preload script, or for the SD card when it is null.
		 */
		void showImportCommand(String scriptTitle);

		void showImportCommandMenu(ArrayList<String> scriptList);

		void showMonitorData(Command command);

		void showNetworkError();

		void showDeviceOffline();
	}

	interface UserActionsListener {

		void setCcdiClient(CcdiClient ccdiClient);

		void teardownCcdiClient();

		void setDeviceInfo(long deviceId, int deviceConnectionStatus);

		void loadCommands();

		void sendCommand(Command command);

		void addCommand();

		void cancelCommand();

		void editCommand(Command command);

		void deleteCommand(Command command);

		void loadPreloadScriptList();

		void importScript(String scriptTitle);
	}
}
