package com.galdador.android_services;

import android.os.RemoteException;

import com.belvolia.android_services.IHttpServiceCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for HttpServiceApi's natives (libccd-jni, the native daemon's), for the tests and the
 * start (robolectric.properties names it): each call goes to the daemon stand-in's HTTP carrier
 * ({@link Ccd#http}, {@link Ccd#httpGetStream}) of this application. A request's answer body is
 * put in result[0] as bytes. The stream forms call HttpServiceApi.callback as the native side
 * does: with each chunk received (GetStream), or with a buffer to fill with the body until it
 * answers 0 (PutStream, PostStream).
 */
@Implements(HttpServiceApi.class)
public class ShadowHttpServiceApi {
    private static final int SEND_BUFFER = 8192;

    @RealObject
    private HttpServiceApi api;

    @Implementation
    protected static void __staticInitializer__() {
        // no library to load
    }

    private static Ccd ccd() {
        return Ccd.of(RuntimeEnvironment.getApplication());
    }

    @Implementation
    protected long Create() {
        return ccd().httpCreate();
    }

    @Implementation
    protected int Destroy(long handle) {
        return ccd().httpDestroy(handle);
    }

    @Implementation
    protected int CancelRequest(long handle) {
        return ccd().httpCancel(handle);
    }

    @Implementation
    protected int Get(long handle, String url, String[] headers, byte[] data, Object[] result) {
        return request(handle, "GET", url, data, result);
    }

    @Implementation
    protected int GetWithHeaders(long handle, String url, String[] headers, byte[] data, Object[] result) {
        return request(handle, "GET", url, data, result);
    }

    @Implementation
    protected int GetStream(long handle, String url, String[] headers, byte[] data, Object context) {
        return stream(handle, url, context);
    }

    @Implementation
    protected int GetStreamWithHeaders(long handle, String url, String[] headers, byte[] data, Object context) {
        return stream(handle, url, context);
    }

    @Implementation
    protected int Put(long handle, String url, String[] headers, byte[] data, Object[] result) {
        return request(handle, "PUT", url, data, result);
    }

    @Implementation
    protected int PutStream(long handle, String url, String[] headers, Object context, Object[] result) {
        return request(handle, "PUT", url, body(context), result);
    }

    @Implementation
    protected int Post(long handle, String url, String[] headers, byte[] data, Object[] result) {
        return request(handle, "POST", url, data, result);
    }

    @Implementation
    protected int PostStream(long handle, String url, String[] headers, Object context, Object[] result) {
        return request(handle, "POST", url, body(context), result);
    }

    @Implementation
    protected int Delete(long handle, String url, String[] headers, byte[] data, Object[] result) {
        return request(handle, "DELETE", url, data, result);
    }

    private static int request(long handle, String method, String url, byte[] data, Object[] result) {
        String[] answer = new String[1];
        int status = ccd().http(handle, method, url, data, answer);
        if (result != null && result.length > 0) {
            result[0] = answer[0] == null ? new byte[0] : answer[0].getBytes(StandardCharsets.UTF_8);
        }
        return status;
    }

    private int stream(long handle, String url, Object context) {
        try {
            return ccd().httpGetStream(handle, url, new IHttpServiceCallback.Stub() {
                @Override
                public int cbFunc(byte[] buffer) {
                    return api.callback(context, ByteBuffer.wrap(buffer));
                }
            });
        } catch (RemoteException e) {
            return -1;
        }
    }

    /** The body that the app's callback hands over, one buffer at a time, until it answers 0. */
    private byte[] body(Object context) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocateDirect(SEND_BUFFER);
        for (int n; (n = api.callback(context, buffer)) > 0; buffer.clear()) {
            byte[] chunk = new byte[n];
            buffer.rewind();
            buffer.get(chunk);
            body.write(chunk, 0, n);
        }
        return body.toByteArray();
    }
}
