/*
 * Declares the data operations for devices, their commands, command scripts and streams of sensor
 * readings. Most operations return nothing and hand their outcome to one of the nested
 * single-purpose callback interfaces. loadPreloadScript is the only one that returns a value
 * directly. A CcdiClient is supplied through setCcdiClient, and receiving data is bracketed by
 * startReceiveData and stopReceiveData.
 */
package com.galdador.aopR2.iotmodule.data;

import com.galdador.aop.serviceclient.CcdiClient;

import java.util.ArrayList;
import java.util.List;

public interface DevicesProvider {

	public interface LoadDevicesCallback {

		void onDevicesLoaded(List<Device> devices);
	}

	public interface LoadCommandCallback {

		/**
		 * Carries an update time alongside the commands, so the same callback serves both
		 * getCommands and getCommand.
		 */
		void onCommandLoaded(long lastUpdateTime, List<Command> commands);
	}

	public interface ExecuteCommandCallback {

		void onResult(CommandResult result);
	}

	public interface RxSessionCallback {

		void onReveived(List<SensorData> sensorDataList);

		/**
		 * Reports failure as a bare int code instead of a list of readings.
		 */
		void OnError(int errorCode);
	}

	public interface LoadScriptCallback {

		void onScriptLoaded(List<Command> commands);
	}

	public interface OperateCommandCallback {

		void onResult(boolean success);
	}

	public interface CancelCommandCallback {

		void onResult(boolean success);
	}

	void setCcdiClient(CcdiClient ccdiClient);

	void sendCommand(Command command, ExecuteCommandCallback callback);

	void startReceiveData(long deviceId, String moduleID, RxSessionCallback callback);

	void stopReceiveData();

	void getCommands(long deviceId, LoadCommandCallback callback);

	void getCommand(int id, long deviceId, LoadCommandCallback callback);

	void cancelCommand(CancelCommandCallback callback);

	void editCommand(Command command, OperateCommandCallback callback);

	void saveCommand(Command command, OperateCommandCallback callback);

	void deleteCommand(Command command, OperateCommandCallback callback);

	void saveCommands(ArrayList<Command> commandList, OperateCommandCallback callback);

	ArrayList<String> loadPreloadScript();

	void loadCommandsFromPreloadScript(String sPath, LoadScriptCallback callback);

	void loadCommandsFromScript(String scriptPath, LoadScriptCallback callback);

	/**
	 * Takes no callback, so callers get no result back from it.
	 */
	void updateToDB(long lastUpdateTime, String moduleId, int Cmd, int CmdType);

	void updateAllDeviceStatus();

	void getDevices(LoadDevicesCallback callback);
}
