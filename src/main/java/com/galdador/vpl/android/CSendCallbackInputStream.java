package com.galdador.vpl.android;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper around the VPLHttp2_SendCb callback.
 */
class CSendCallbackInputStream extends InputStream {
    /**
     * Wraps a native send callback as a stream and stops once the declared size has been handed
     * out.
     */
    private final long cHttp2ImplPtr;
    private final long cSendCallbackPtr;
    private final long cSendSize;
    private long remaining;

    public CSendCallbackInputStream(long cHttp2ImplPtr, long cSendCallbackPtr, long cSendSize) {
        this.cHttp2ImplPtr = cHttp2ImplPtr;
        this.cSendCallbackPtr = cSendCallbackPtr;
        this.cSendSize = cSendSize;
        this.remaining = cSendSize;
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are not supported; always reports end of stream.
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * The callback fills a buffer of at most len bytes, which is placed in b at off. Any result outside 1..len ends the stream
     * with -1 and does not reduce the remaining count.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int readAmount;
        if (this.remaining <= 0) {
            Log.i("HttpManager2", "EOF");
            readAmount = -1;
        } else {
            byte[] buf = (off == 0 && len == b.length) ? b : new byte[len];
            readAmount = HttpManager2.callCSendCallback(cSendCallbackPtr, cHttp2ImplPtr, buf);
            if (readAmount <= 0 || readAmount > len) {
                Log.e("HttpManager2", "The VPLHttp2_SendCb callback returned " + readAmount);
                readAmount = -1;
            } else {
                // A callback that returns more than expected overall drives remaining below zero,
                // and the next read reports end of stream.
                if (buf != b) {
                    System.arraycopy(buf, 0, b, off, readAmount);
                }
                remaining -= readAmount;
            }
        }
        return readAmount;
    }
}
