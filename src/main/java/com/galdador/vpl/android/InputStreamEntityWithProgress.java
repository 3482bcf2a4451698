package com.galdador.vpl.android;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

/**
 * A request body streamed from an InputStream that reports the bytes sent so far, against its
 * length, to the native HTTP layer as upload progress.
 */
class InputStreamEntityWithProgress extends InputStreamEntity {
    private final long cHttp2ImplPtr;

    public InputStreamEntityWithProgress(InputStream instream, long length, long cHttp2ImplPtr) {
        super(instream, length);
        this.cHttp2ImplPtr = cHttp2ImplPtr;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        final long total = getContentLength();
        super.writeTo(new FilterOutputStream(outstream) {
            private long sent = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                sent += len;
                // Download totals are passed as 0: this reports the upload only.
                HttpManager2.callCProgressCallback(cHttp2ImplPtr, 0, 0, total, sent);
            }
        });
    }
}
