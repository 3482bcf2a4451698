/*
 * Bridges calls from a WebView page to a CcdiClient's RemoteControl and reports the results back
 * through a JsCallback. Request methods either answer at once when there is no network, or start a
 * worker thread. That thread parses the page's JSON attribute string, calls RemoteControl and
 * builds a result JSONObject from the return code plus the filled AopResponse and RemoteResponse.
 * Every result produced on a worker thread is posted through the shared static Handler, so
 * jsCallback.apply runs on the Handler's thread. Hex commands travel in both directions as
 * comma-separated two-digit pairs, converted by the private helpers at the end. The remaining
 * methods drive the WebView itself: navigation, toasts, alerts and page loads.
 */
package com.galdador.aop.js;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.Toast;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.callback.UserSession;
import com.galdador.aop.serviceclient.AopResponse;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.RemoteControl;
import com.galdador.aop.serviceclient.RemoteResponse;
import com.galdador.aop.util.NetworkUtility;

import belvolia.protobuf.RpcLayerException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AopJsInterface {

	/**
	 * The last RemoteControl obtained by getRemoteComtrol, shared by all static methods and
	 * overwritten on each successful lookup.
	 */
	private static RemoteControl mRemoteControl;

	private static String TAG = "AopJsInterface";

	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that first
	 * initializes this class; posting through it moves callback work off the worker threads and
	 * onto that thread.
	 */
	private static Handler mHandler = new Handler();

	/**
	 * Asks the client for a RemoteControl. If the client throws AcerCloudIllegalStateException,
	 * the stack trace is printed and the previously cached value is returned instead; that value
	 * is null before any successful lookup.
	 */
	private static RemoteControl getRemoteComtrol(CcdiClient ccdiClient) {

		try {
			mRemoteControl = ccdiClient.getRemoteControl();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}

		return mRemoteControl;
	}

	/**
	 * Sends one command to deviceId and reports a single JSON result. jsonAttrSet must hold
	 * timeout (an int), msgType and message. A msgType of HexCmd decodes message from pairs such
	 * as "FA,F1,07"; any other value sends the string's bytes in the platform default charset.
	 */
	public static void sendReqAsync(WebView webView, final CcdiClient ccdiClient,
			final long deviceId, final String jsonAttrSet,
			final JsCallback jsCallback) {

		L.i(TAG, "invoke sendReqAsync");

		NetworkUtility nu = new NetworkUtility(webView.getContext());

		// When offline, no thread is started and the page receives only a result of -9032.
		if(!nu.isNetworkConnected()){
			L.e(TAG, "no network connection!");

			final JSONObject resultToJs = new JSONObject();

			try {
				resultToJs.put(JsAttr.KEY_CALL_RESULT, -9032);

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							// A backslash is put before each double quote, so {"result":-9032}
							// reaches the callback as {\"result\":-9032}.
							String temp = resultToJs.toString().replace("\"",
									"\\\"");

							jsCallback.apply(temp);

						} catch (JsCallback.JsCallbackException je) {
							je.printStackTrace();
						}

					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		else{
		// The remote call runs on its own thread, and its result comes back through mHandler.
		new Thread() {
			@Override
			public void run() {
				super.run();

				try {
					final JSONObject resultToJs = new JSONObject();
					JSONObject param = new JSONObject(jsonAttrSet);
					RemoteControl rc = getRemoteComtrol(ccdiClient);

					final AopResponse aopResponse = new AopResponse();
					final RemoteResponse remoteResponse = new RemoteResponse();

					int ret;

					// The callback is never applied if no RemoteControl could be obtained or if
					// parsing below throws JSONException.
					if (null != rc) {

						// getInt and getString throw JSONException when the key is missing, which
						// ends the thread without a callback.
						int timeout = param.getInt(JsAttr.KEY_TIMEOUT);
						String cmdType = param.getString(JsAttr.KEY_MESSAGE_TYPE);
						byte[] command;
						
						if(cmdType.equals(JsAttr.MSG_TYPE_HEX)){
							// Returns null when the hex text fails validation or decoding, and
							// that null is passed on to sendReq as the command.
							command = hexStringToByteArray(param
									.getString(JsAttr.KEY_MESSAGE));
						}else{
							command = param.getString(JsAttr.KEY_MESSAGE)
									.getBytes();	
						}
						
						ret = rc.sendReq(deviceId, command, timeout,
								aopResponse, remoteResponse);

						resultToJs.put(JsAttr.KEY_CALL_RESULT, ret);
						resultToJs.put(JsAttr.KEY_AOP_STATUS,
								aopResponse.statusCode);
						resultToJs.put(JsAttr.KEY_AOP_RESP, aopResponse.response);

						// length and data (hex text from byteArrayToHex) are added only when
						// sendReq returns 0. Otherwise the page sees just result, statusCode and
						// response.
						if (ret == 0) {
							resultToJs.put(JsAttr.KEY_RESP_LENGTH, remoteResponse.length);
							resultToJs.put(JsAttr.KEY_RESP_DATA, byteArrayToHex(remoteResponse.data));
						}

						mHandler.post(new Runnable() {

							@Override
							public void run() {
								try {
									String temp = resultToJs.toString()
											.replace("\"", "\\\"");

									jsCallback.apply(temp);

								} catch (JsCallback.JsCallbackException je) {
									je.printStackTrace();
								}

							}
						});
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
		}
	}

	/**
	 * Cancels the async request requestId synchronously on the calling thread and posts the
	 * integer return code to jsCallback. Nothing is posted when no RemoteControl is available.
	 */
	public static void cancelAsyncResp(WebView webView, final CcdiClient ccdiClient,
			final long deviceId, int requestId, final JsCallback jsCallback) {

		L.i(TAG, "invoke cancelAsyncResp");
		RemoteControl rc = getRemoteComtrol(ccdiClient);

		if (null != rc) {
			final int ret = rc.cancelAsyncResp(requestId);

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						jsCallback.apply(ret);

					} catch (JsCallback.JsCallbackException je) {
						je.printStackTrace();
					}

				}
			});
		}
	}

	/**
	 * Starts a UART receive session and keeps jsCallback for later events. Besides timeout,
	 * jsonAttrSet needs interval; msgType and message are optional.
	 */
	public static void startUartRxSession(WebView webView, final CcdiClient ccdiClient,
			final long deviceId, final String jsonAttrSet,
			final JsCallback jsCallback) {

		L.i(TAG, "invoke startUartRxSession");

		NetworkUtility nu = new NetworkUtility(webView.getContext());

		// When offline, the page gets an onError callback with errorCode -9032 instead of a
		// result.
		if(!nu.isNetworkConnected()){
			L.e(TAG, "no network connection!");

			final JSONObject resultToJs = new JSONObject();

			try {
				resultToJs.put(JsAttr.KEY_CALLBACK_TYPE,JsAttr.CB_TYPE_ERROR);
				resultToJs.put(JsAttr.KEY_ERROR_CODE, -9032);

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							String temp = resultToJs.toString().replace("\"",
									"\\\"");

							jsCallback.apply(temp);

						} catch (JsCallback.JsCallbackException je) {
							je.printStackTrace();
						}

					}
				});
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		else{
		new Thread() {
			@Override
			public void run() {
				super.run();

				try {
					final JSONObject resultToJs = new JSONObject();
					JSONObject param = new JSONObject(jsonAttrSet);
					RemoteControl rc = getRemoteComtrol(ccdiClient);

					final AopResponse aopResponse = new AopResponse();

					int ret;

					if (null != rc) {
						
						int timeout = param.getInt(JsAttr.KEY_TIMEOUT);
						int interval = param.getInt(JsAttr.KEY_SESSION_INTERVAL);					
						// This is the default command. optString returns an empty string for a
						// missing msgType, so the default is kept unless a type is given.
						byte[] command = "RxSession".getBytes();
						String cmdType = param.optString(JsAttr.KEY_MESSAGE_TYPE);
						
						// without a message type the default session command is sent
						if(null != cmdType && !cmdType.isEmpty()){
							if(cmdType.equals(JsAttr.MSG_TYPE_HEX)){
								command = hexStringToByteArray(param
										.getString(JsAttr.KEY_MESSAGE));
							}else{
								command = param.getString(JsAttr.KEY_MESSAGE)
										.getBytes();	
							}							
						}

						// jsCallback is applied repeatedly, once for the start result and once for
						// each listener event, so it is set permanent before the listener can
						// fire.
						jsCallback.setPermanent(true);

						// Each listener event becomes a JSON object tagged by callbackType
						// (onSend, onReceive, onCancel or onError) and posted to jsCallback, so
						// the page must dispatch on that field.
						RemoteControl.onReceiveRespListener responseCallback = new RemoteControl.onReceiveRespListener() {
							
							@Override
							public void onSend(final int reqId, final AopResponse resp) {

								try {
									final JSONObject received = new JSONObject();
									received.put(JsAttr.KEY_CALLBACK_TYPE, JsAttr.CB_TYPE_SEND);
									received.put(JsAttr.KEY_REQUEST_ID, reqId);
									received.put(JsAttr.KEY_AOP_STATUS, resp.statusCode);
									received.put(JsAttr.KEY_AOP_RESP, resp.response);

									mHandler.post(new Runnable() {
										
										@Override
										public void run() {
											try {
												String temp = received
														.toString().replace("\"",	"\\\"");
												jsCallback.apply(temp);
												
											} catch (JsCallback.JsCallbackException je) {
												je.printStackTrace();
											}

										}
									});

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onReceive(final int reqId, final byte[] payload) {

								// Payload bytes become text such as "FA,07," with a trailing
								// comma, while length carries the byte count, here 2.
								String strPayload = byteArrayToHex(payload);
								L.i(TAG, "(" + payload.length + ")" + strPayload);
								try {
									final JSONObject received = new JSONObject();
									received.put(JsAttr.KEY_CALLBACK_TYPE, JsAttr.CB_TYPE_RECEIVED);
									received.put(JsAttr.KEY_RESP_LENGTH, payload.length);
									received.put(JsAttr.KEY_RESP_DATA, strPayload);

									mHandler.post(new Runnable() {
										
										@Override
										public void run() {
											try {
												String temp = received
														.toString().replace("\"",	"\\\"");
												jsCallback.apply(temp);
												
											} catch (JsCallback.JsCallbackException je) {
												je.printStackTrace();
											}

										}
									});

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onCancel(final int reqId) {

								try {
									final JSONObject received = new JSONObject();
									received.put(JsAttr.KEY_CALLBACK_TYPE, JsAttr.CB_TYPE_CANCEL);
									received.put(JsAttr.KEY_REQUEST_ID, reqId);

									mHandler.post(new Runnable() {
										
										@Override
										public void run() {
											try {
												String temp = received
														.toString().replace("\"",	"\\\"");
												jsCallback.apply(temp);
												
											} catch (JsCallback.JsCallbackException je) {
												je.printStackTrace();
											}

										}
									});

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(final int reqId, final int errorCode) {

								try {
									final JSONObject received = new JSONObject();
									received.put(JsAttr.KEY_CALLBACK_TYPE, JsAttr.CB_TYPE_ERROR);
									received.put(JsAttr.KEY_REQUEST_ID, reqId);
									received.put(JsAttr.KEY_ERROR_CODE, errorCode);

									mHandler.post(new Runnable() {										
									
										@Override
										public void run() {
											try {
												String temp = received
														.toString().replace("\"",	"\\\"");
												jsCallback.apply(temp);												
											} catch (JsCallback.JsCallbackException je) {
												je.printStackTrace();
											}
		
										}
									});

								} catch (JSONException e) {
									e.printStackTrace();
								}
								
							}
						};

						// The first message of a session is this start result, built like the one
						// in sendReqAsync but without length or data.
						ret = rc.startUartRxSession(deviceId, command, interval, timeout, aopResponse,
								responseCallback);

						resultToJs.put(JsAttr.KEY_CALL_RESULT, ret);
						resultToJs.put(JsAttr.KEY_AOP_STATUS, aopResponse.statusCode);
						resultToJs.put(JsAttr.KEY_AOP_RESP, aopResponse.response);

						mHandler.post(new Runnable() {											
						
							@Override
							public void run() {
								try {
									String temp = resultToJs.toString()
											.replace("\"", "\\\"");

									jsCallback.apply(temp);

								} catch (JsCallback.JsCallbackException je) {
									je.printStackTrace();
								}

							}
						});
					}
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}.start();
		}
	}

	/**
	 * Stops session sessionId synchronously and posts the integer return code. Nothing is posted
	 * when no RemoteControl is available.
	 */
	public static void stopUartRxSession(WebView webView, final CcdiClient ccdiClient,
			final long deviceId, int sessionId, final JsCallback jsCallback) {

		L.i(TAG, "invoke stopUartRxSession");
		RemoteControl rc = getRemoteComtrol(ccdiClient);

		if (null != rc) {
			final int ret = rc.stopUartRxSession(sessionId);

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						jsCallback.apply(ret);

					} catch (JsCallback.JsCallbackException je) {
						je.printStackTrace();
					}

				}
			});
		}
	}
	
	
	/**
	 * Posts the current connectivity state to jsCallback as the string "true" or "false".
	 */
	public static void hasNetWork(WebView webView, final CcdiClient ccdiClient,
			final long deviceId,
			final JsCallback jsCallback){
		
		L.i(TAG, "invoke hasNetWork");
		NetworkUtility nu = new NetworkUtility(webView.getContext());
		final boolean connected = nu.isNetworkConnected();
		
		mHandler.post(new Runnable() {			
			
			@Override
			public void run() {
				try {
					String temp = String.valueOf(connected);
					jsCallback.apply(temp);

				} catch (JsCallback.JsCallbackException je) {
					je.printStackTrace();
				}

			}
		});
	}

	/**
	 * Reports the target device's status once, then its connection type on every later change. The
	 * first report is applied directly on the calling thread rather than posted.
	 */
	public static void registerDeviceStatusListener(WebView webView, final CcdiClient ccdiClient,
			final long targetDeviceId,
			final JsCallback jsCallback) {

		L.i(TAG, "registerDeviceStatusListener");
		jsCallback.setPermanent(true);
		
		try {
			List<CcdiClient.DeviceInfo> devices = ccdiClient.getDevices();
			// Only the first device whose id matches is reported. If none matches, nothing is sent
			// until an event arrives.
			for(int i=0; i<devices.size(); i++){
				CcdiClient.DeviceInfo dev = devices.get(i);
				if(dev.id == targetDeviceId){
					jsCallback.apply(String.valueOf(dev.status));
					break;
				}	
			}
		} catch (AcerCloudException e) {
			e.printStackTrace();
		} catch (JsCallback.JsCallbackException e) {
			e.printStackTrace();
		}
		
		try {
			// Only onDeviceConnectionChange acts; every other event is ignored.
			ccdiClient.createEventQueue(new CcdiClient.OnEventCallbackListener() {
								
				@Override
				public void onUserSessionChange(UserSession session)
						throws RemoteException {
				}
				
				@Override
				public void onSyncStatusChange(int feature, int state)
						throws RemoteException {
				}
				
				@Override
				public void onSsoFailed(int error) throws RemoteException {
				}
				
				@Override
				public void onReceiveEndpointMessage(String message)
						throws RemoteException {
				}
				
				@Override
				public void onFindSdkUpdate(int updateBit) throws RemoteException {
				}

				@Override
				public void onDriveStatusChange(long deviceId, int changeType)
						throws RemoteException {
					
				}

				@Override
				public void onDriveContentChange(long driveId)
						throws RemoteException {	
				}

				@Override
				public void onDriveConnectionChange(long deviceId, int connectionType)
						throws RemoteException {
				}

				@Override
				public void onDeviceStatusChange(long deviceId, int changeType)
						throws RemoteException {
				}

				@Override
				public void onDeviceConnectionChange(long deviceId, final int connectionType)
						throws RemoteException {
					L.i(TAG, "onDeviceConnectionChange, deviceId: " + deviceId + ", connectionType: " + connectionType);
					
					// Events for other devices are filtered out here, and matching ones post
					// connectionType as a decimal string.
					if(deviceId == targetDeviceId){
						
						mHandler.post(new Runnable() {					
						
							@Override
							public void run() {
								L.i(TAG, "onDeviceConnectionChange, is targetDeviceId");
								try {
									jsCallback.apply(String.valueOf(connectionType));
									L.i(TAG, "callback ok");
									
								} catch (JsCallback.JsCallbackException e) {
									e.printStackTrace();
								}
							}
						});
					}
					
				}

				@Override
				public void onCloudFilesContentChange() throws RemoteException {
				}

				@Override
				public void onAppUpgradeStatusChange(String titleId)
						throws RemoteException {				
				}
			});
			
		} catch (RpcLayerException e) {
			e.printStackTrace();
		} catch (AcerCloudIllegalArgumentException e) {			
			e.printStackTrace();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Steps back in the WebView's history when it can, and otherwise does nothing.
	 */
	public static void back(WebView webView, CcdiClient ccdiClient, long deviceId) {

		L.i(TAG, "invoke back");
		if(webView.canGoBack()){
			webView.goBack();
		}
	}

	public static void toast(WebView webView, CcdiClient ccdiClient, long deviceId, String message) {

		L.i(TAG, "invoke toast");

		Toast.makeText(webView.getContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The dialog cannot be cancelled by the back key or an outside touch, so only the OK button
	 * dismisses it.
	 */
	public static void alert(WebView webView, CcdiClient ccdiClient, long deviceId, String message) {

		L.i(TAG, "invoke alert");

		AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setCancelable(false);
		builder.create();
		builder.show();
	}

	public static void loadUrl(WebView webView, CcdiClient ccdiClient, long deviceId, String url) {

		L.i(TAG, "invoke loadUrl");
		webView.loadUrl(url);
	}


	/**
	 * Accepts ASCII '0'-'9' (0x30-0x39), 'a'-'f' (0x61-0x66) and 'A'-'F' (0x41-0x46).
	 */
	private static boolean isValidHexChar(char c){
		
		boolean isValid = false;
		
		if(c >= 0x30 && c <= 0x39){
			isValid = true;
		}
		else if(c >= 0x61 && c <= 0x66){
			isValid = true;
		}
		else if(c >= 0x41 && c <= 0x46){
			isValid = true;
		}
		
		return isValid;
	}
	
	/**
	 * Checks only the first two characters: "" and "G1" fail, while "F" and "FA,ZZ" pass. Later
	 * pairs are left to the parser in hexStringToByteArray.
	 */
	private static boolean isValidHexStringCommand(String string){
		
		boolean isValid = true;
		
		if(string.isEmpty() || !isValidHexChar(string.charAt(0))){
			isValid = false;
		}
		
		if(string.length() > 1 ){
			if(!isValidHexChar(string.charAt(1))){
				isValid = false;
			}	
		}
		
		return isValid;
	}

	/**
	 * Converts text such as "FA,F1,07" to bytes by splitting on commas and decoding each piece as
	 * a high nibble then a low nibble. For "FA", the upper nibble is 15 and the lower is 10, and
	 * 15<<4|10 = 250, which casts to byte -6 (0xFA). Returns null on failed validation or any
	 * NumberFormatException; for example, a one-character piece "7" gives substring(1) == "", and
	 * Byte.decode("0x") throws.
	 */
	private static byte[] hexStringToByteArray(String hexStr) {

		if(!isValidHexStringCommand(hexStr)){
			return null;
		}
		 
	 // FA,F1,07,00,56,63,07,04,00,03,03

		String[] hexArray = hexStr.split(",");
		byte[] data = new byte[hexArray.length];

		try {
			for (int i = 0; i < hexArray.length; i++) {
				byte upperByte = Byte.decode("0x"+hexArray[i].substring(0,1));
				byte lowerByte = Byte.decode("0x"+hexArray[i].substring(1));
				byte b = (byte) (upperByte << 4 | lowerByte);
				data[i] = b;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}

		return data;
	}

	/**
	 * Renders each byte as two uppercase hex digits followed by a comma. Masking with 0xff keeps
	 * negative bytes in the range 0-255, so {(byte)0xFA, 0x07} gives "FA,07,". Both null and an
	 * empty array give "".
	 */
	private static String byteArrayToHex(byte[] a) {

		if (null == a) {
			return "";
		}

		StringBuilder sb = new StringBuilder(a.length * 2);
		for (byte b : a)
			sb.append(String.format("%02x,", b & 0xff));
		return sb.toString().toUpperCase();
	}

}
