/*
 * Holds the JSON key names, message-type values and callbackType tags shared by the page and
 * AopJsInterface. KEY_ names label fields in both the incoming attribute set and the outgoing
 * results, MSG_TYPE_ values select how a message is decoded, and CB_TYPE_ values tag each session
 * event.
 */
package com.galdador.aop.js;

public class JsAttr {

	public static String KEY_DEVICE_ID = "deviceId";
	public static String KEY_MESSAGE = "message";
	public static String KEY_MESSAGE_TYPE = "msgType";
	public static String KEY_TIMEOUT = "timeout";
	public static String KEY_SESSION_INTERVAL = "interval";
	public static String KEY_CALL_RESULT = "result";	
	public static String KEY_AOP_STATUS = "statusCode";
	public static String KEY_AOP_RESP = "response";
	public static String KEY_ERROR_CODE = "errorCode";
	public static String KEY_RESP_LENGTH = "length";
	public static String KEY_RESP_DATA = "data";
	public static String KEY_REQUEST_ID = "requestId";	
	public static String KEY_CALLBACK_TYPE = "callbackType";
	
	public static String MSG_TYPE_STRING = "StrCmd";
	/**
	 * Only this value is compared in AopJsInterface; any other msgType sends the message as raw
	 * string bytes.
	 */
	public static String MSG_TYPE_HEX = "HexCmd";
	
	public static String CB_TYPE_SEND = "onSend";
	public static String CB_TYPE_RECEIVED = "onReceive";
	public static String CB_TYPE_CANCEL = "onCancel";
	public static String CB_TYPE_ERROR = "onError";
}
