/*
 * Callback contract: takes an application context object and a ByteBuffer and returns an int.
 */
package com.galdador.android_services;

import java.nio.ByteBuffer;

public interface HttpServiceCbInterface {
	public int cbFunc(Object pAppCtx, ByteBuffer buf);
}
