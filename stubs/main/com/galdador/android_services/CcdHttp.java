package com.galdador.android_services;

import com.galdador.vpl.android.HttpManager2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The daemon stand-in's own HTTPS client, as the native daemon's (libccd's HTTP layer) drives the
 * Java helper HttpManager2: one request, whose status, headers, body and progress come back
 * through HttpManager2's native callbacks, which the tests and the start hand here by the
 * request's pointer (ShadowHttpManager2 in stubs/hosts). Only GET is asked of it: no job of the
 * stand-in sends a body over HTTPS.
 */
final class CcdHttp {
    private static final Map<Long, CcdHttp> sRequests = new ConcurrentHashMap<>();
    private static final AtomicLong sPointers = new AtomicLong(0x7f000000L);

    private final long mPointer = sPointers.incrementAndGet();
    private final OutputStream mBody;
    private volatile long mHandle;
    private volatile boolean mCancelled;

    /** A request whose body goes to out. */
    CcdHttp(OutputStream out) {
        mBody = out;
    }

    /** Runs the request; returns the HTTP status or HttpManager2's negative error. */
    int get(String url, int timeoutMs) {
        HttpManager2.init();
        mHandle = HttpManager2.createRequest();
        sRequests.put(mPointer, this);
        try {
            int rv = mCancelled ? HttpManager2.VPL_ERR_CANCELED : HttpManager2.setCommonParams(mHandle, url, "", "GET", timeoutMs);
            return rv < 0 ? rv : HttpManager2.connectAndRecvResponse(mHandle, mPointer, mPointer);
        } finally {
            sRequests.remove(mPointer);
            HttpManager2.destroyRequest(mHandle);
        }
    }

    void cancel() {
        mCancelled = true;
        HttpManager2.cancel(mHandle);
    }

    // ---- HttpManager2's native callbacks: 0 or the bytes taken, -1 for a request that is gone ----

    /** The status, headers and progress callbacks, of which the stand-in reads nothing. */
    static int alive(long pointer) {
        return sRequests.containsKey(pointer) ? 0 : -1;
    }

    static int receive(long pointer, byte[] data, long length) {
        CcdHttp request = sRequests.get(pointer);
        if (request == null || request.mCancelled) {
            return -1;
        }
        try {
            request.mBody.write(data, 0, (int) length);
            return (int) length;
        } catch (IOException e) {
            return -1;
        }
    }
}
