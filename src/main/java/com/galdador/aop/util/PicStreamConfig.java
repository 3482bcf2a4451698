/*
 * Holds the int action codes, intent extra names and broadcast action strings that a
 * picture-stream control service and its callers both match against.
 */
package com.galdador.aop.util;

public class PicStreamConfig{
	//Action
	public final static int ACTION_INVALID = 0;
	/**
	 * Senders and receivers compare these codes as plain ints, so a changed value has to change on
	 * both sides at once.
	 */
	public final static int ACTION_GET_STATUS = 1;
	public final static int ACTION_START_ENABLE_PICSTREAM = 2;	
	public final static int ACTION_START_DISABLE_PICSTREAM = 4;
	public final static int ACTION_GET_SUBSCRIBED = 8;	
	public final static int ACTION_CCD_SYNCSETTINGS_ONUPGRADE = 22;
	
	//Broadcast extra key for serive
	public final static String EXTRA_ACTION_RESULT = "com.galdador.ccd.extra.ACTION_RESULT";
	public final static String EXTRA_WHAT_ACTION = "com.galdador.ccd.extra.WHAT_ACTION";
	
	//Broadcast action for service
	public final static String BROADCAST_STATE_RUNNING = "com.galdador.ccd.broadcast.STATE_RUNNING";
	public final static String BROADCAST_STATE_IDLE = "com.galdador.ccd.broadcast.STATE_IDLE";
	
	//Broadcast action about picstream
	public final static String BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE = "com.galdador.ccd.BROADCAST_MESSAGE_PICSTREAM_PERFORMSYNC_DONE";
	
	//ACTION_RESULT
	public final static String BROADCAST_RESULT_SUBSCRIBED = "com.galdador.ccd.broadcast.RESULT_SUBSCRIBED";
	/**
	 * Receivers compare these result strings for exact equality, so any text change here must also
	 * be made on the sending side.
	 */
	public final static String BROADCAST_RESULT_SUCCESSFUL = "com.galdador.ccd.broadcast.RESULT_SUCCESSFUL";
	public final static String BROADCAST_RESULT_RUNNING = "com.galdador.ccd.broadcast.RESULT_RUNNING";
	public final static String BROADCAST_RESULT_FAILED = "com.galdador.ccd.broadcast.RESULT_FAILED";	
	
	public final static String SERVICE_INTENT_FILTER = "com.galdador.ccd.PicStreamControlService";
	
	//Don't permit new instance for this class. 
	private PicStreamConfig(){
		
	}
}
