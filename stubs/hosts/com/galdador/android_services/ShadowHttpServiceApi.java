package com.galdador.android_services;

import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for HttpServiceApi's natives (libccd-jni, the native daemon's), for the tests and the
 * start (robolectric.properties names it): the handle and the GET that LocalServiceClient makes
 * go to the daemon stand-in's HTTP carrier ({@link Ccd#http}) of this application. A request's
 * answer body is put in result[0] as bytes.
 */
@Implements(HttpServiceApi.class)
public class ShadowHttpServiceApi {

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
    protected int Get(long handle, String url, String[] headers, byte[] data, Object[] result) {
        String[] answer = new String[1];
        int status = ccd().http(handle, "GET", url, data, answer);
        if (result != null && result.length > 0) {
            result[0] = answer[0] == null ? new byte[0] : answer[0].getBytes(StandardCharsets.UTF_8);
        }
        return status;
    }
}
