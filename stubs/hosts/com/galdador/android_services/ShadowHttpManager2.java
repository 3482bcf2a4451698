package com.galdador.android_services;

import com.galdador.vpl.android.HttpManager2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for HttpManager2's natives (libccd's HTTP layer), for the tests and the start
 * (robolectric.properties names it): each callback goes to the daemon stand-in's request that
 * the pointers name ({@link CcdHttp}).
 */
@Implements(HttpManager2.class)
public class ShadowHttpManager2 {

    @Implementation
    protected static int callCProgressCallback(long httpImplPtr, long dltotal, long dlprog, long uptotal, long upprog) {
        return CcdHttp.alive(httpImplPtr);
    }

    @Implementation
    protected static int callCRecvCallback(long recvCbPtr, long httpImplPtr, byte[] data, long dataLen) {
        return CcdHttp.receive(recvCbPtr, data, dataLen);
    }

    @Implementation
    protected static int callCResponseStatusCallback(long httpImplPtr, int statusCode) {
        return CcdHttp.alive(httpImplPtr);
    }

    @Implementation
    protected static int callCResponseHeadersCallback(long httpImplPtr, byte[] bufferData) {
        return CcdHttp.alive(httpImplPtr);
    }
}
