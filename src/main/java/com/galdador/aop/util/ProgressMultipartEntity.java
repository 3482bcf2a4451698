package com.galdador.aop.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener, as it writes, how many bytes it has written out of
 * its content length, with the notification id it was made for.
 */
public class ProgressMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num, long totalSize, int notifyId);
    }

    private final ProgressListener mListener;
    private final int mNotifyId;

    /**
     * The listener must not be null: writeTo calls it on every write without checking.
     */
    public ProgressMultipartEntity(ProgressListener listener, int notifyId) {
        super();
        mListener = listener;
        mNotifyId = notifyId;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The length is read once, before writing. HttpEntity reports a negative length when it is
        // unknown.
        final long totalSize = getContentLength();
        // The wrapper counts what the superclass writes; the listener runs on the writing thread,
        // once per write.
        super.writeTo(new FilterOutputStream(outstream) {
            private long mTransferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Block writes are overridden because FilterOutputStream would otherwise split
                // them into single-byte writes.
                out.write(b, off, len);
                mTransferred += len;
                // The listener is called after each write, so it has to return quickly.
                mListener.transferred(mTransferred, totalSize, mNotifyId);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                mListener.transferred(++mTransferred, totalSize, mNotifyId);
            }
        });
    }
}
