/*
 * Exposes HTTP GET, PUT, POST and DELETE requests, plus create, destroy and cancel, as public
 * methods that hand their arguments unchanged to a matching native method from the library loaded
 * in the static block and return its result. Each request takes a long context value; create()
 * yields a long, and destroy() and cancelRequest() take one. The streaming variants first store
 * their HttpServiceCbInterface in the instance's single callback field. callback() then forwards a
 * context object and a ByteBuffer to whatever callback that field holds.
 */
package com.galdador.android_services;

import android.util.Log;

import java.nio.ByteBuffer;

public class HttpServiceApi {
	protected static final String TAG = HttpServiceApi.class.getSimpleName();
	/**
	 * Only one callback is kept per instance, and every streaming method overwrites it, for
	 * receiving and sending alike, so callback() reaches the callback from the latest streaming
	 * call.
	 */
	private HttpServiceCbInterface appCb = null;

	/**
	 * Returns the stored callback's result for the given context and buffer, or 0 without calling
	 * anything while the field is null.
	 */
	public int callback(Object pAppCtx, ByteBuffer buf)
	{
		Log.i(TAG, "callback");

		if (appCb != null)
			return appCb.cbFunc(pAppCtx, buf);

		return 0;
	}
	
	public long create()
	{
		return Create();
	}

	public int destroy(long pUserCtx)
	{
		return Destroy(pUserCtx);
	}

	public int cancelRequest(long pUserCtx)
	{
		return CancelRequest(pUserCtx);
	}

	public int get(long pUserCtx,
				   String szUrl,
				   String[] pszHeader,
				   byte[] pcSndData,
				   Object[] result)
	{
		return Get(pUserCtx, szUrl, pszHeader, pcSndData, result);
	}

	public int getStream(long pUserCtx,
						 String szUrl,
						 String[] pszHeader,
						 byte[] pcSndData,
						 HttpServiceCbInterface rcvCb,
						 Object pAppCtx)
	{
		// Stored before the native call, so callback() already reaches rcvCb if it is invoked
		// while the request runs.
		appCb = rcvCb;

		return GetStream(pUserCtx, szUrl, pszHeader, pcSndData, pAppCtx);
	}

	public int getWithHttpHeaderResponse(long pUserCtx,
										 String szUrl,
										 String[] pszHeader,
										 byte[] pcSndData,
										 Object[] result)
	{
		return GetWithHeaders(pUserCtx, szUrl, pszHeader, pcSndData, result);
	}

	public int getStreamWithHttpHeaderResponse(long pUserCtx,
											   String szUrl,
											   String[] pszHeader,
											   byte[] pcSndData,
											   HttpServiceCbInterface rcvCb,
											   Object pAppCtx)
	{
		appCb = rcvCb;
		
		return GetStreamWithHeaders(pUserCtx, szUrl, pszHeader, pcSndData, pAppCtx);
	}

	public int put(long pUserCtx,
				   String szUrl,
				   String[] pszHeader,
				   byte[] pcSndData,
				   Object[] result)
	{
		return Put(pUserCtx, szUrl, pszHeader, pcSndData, result);
	}

	public int putStream(long pUserCtx,
						 String szUrl,
						 String[] pszHeader,
						 HttpServiceCbInterface sndCb,
						 Object pAppCtx,
						 Object[] result)
	{
		// Unlike put(), no byte array is passed; sndCb goes into the same field the receiving
		// streams use, and only pAppCtx is handed to the native side.
		appCb = sndCb;
		
		return PutStream(pUserCtx, szUrl, pszHeader, pAppCtx, result);
	}

	public int post(long pUserCtx,
					String szUrl,
					String[] pszHeader,
					byte[] pcSndData,
					Object[] result)
	{
		return Post(pUserCtx, szUrl, pszHeader, pcSndData, result);
	}

	public int postStream(long pUserCtx,
						  String szUrl,
						  String[] pszHeader,
						  HttpServiceCbInterface sndCb,
						  Object pAppCtx,
						  Object[] result)
	{
		appCb = sndCb;
		
		return PostStream(pUserCtx, szUrl, pszHeader, pAppCtx, result);
	}

	public int delete(long pUserCtx,
					  String szUrl,
					  String[] pszHeader,
					  byte[] pcSndData,
					  Object[] result)
	{
		return Delete(pUserCtx, szUrl, pszHeader, pcSndData, result);
	}

	native long Create();
	native int Destroy(long pUserCtx);

	native int CancelRequest(long pUserCtx);

	native int Get(long pUserCtx, String szUrl, String[] pszHeader, byte[] pcSndData, Object[] result);
	native int GetStream(long pUserCtx, String szUrl, String[] pszHeader, byte[] pcSndData, Object RcvCbCtx);
	native int GetWithHeaders(long pUserCtx, String szUrl, String[] pszHeader, byte[] pcSndData, Object[] result);
	native int GetStreamWithHeaders(long pUserCtx, String szUrl, String[] pszHeader, byte[] pcSndData, Object RcvCbCtx);

	native int Put(long pUserCtx, String szUrl, String[] pszHeader, byte[] pcSndData, Object[] result);
	native int PutStream(long pUserCtx, String szUrl, String[] pszHeader, Object SndCbCtx, Object[] result);

	native int Post(long pUserCtx, String szUrl, String[] pszHeader, byte[] pcSndData, Object[] result);
	native int PostStream(long pUserCtx, String szUrl, String[] pszHeader, Object SndCbCtx, Object[] result);

	native int Delete(long pUserCtx, String szUrl, String[] pszHeader, byte[] pcSndData, Object[] result);

	static {
		// Loads the native library when the class initializes, before any native method here can
		// run; if it can't be found, initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("ccd-jni");
	}
}
