/*
 * Checked AcerCloudException subtype holding a mutable integer error code beside the message; only
 * the message-and-code constructor or setErrorCode assign it, so instances built from a cause
 * alone report zero.
 */
package com.galdador.aop.exception;

public class AcerCloudUpdateException extends AcerCloudException {
    private static final long serialVersionUID = -2003741065642955007L;

    public AcerCloudUpdateException(String message) {
        super(message);
    }

    public AcerCloudUpdateException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudUpdateException(Throwable throwable) {
        super(throwable);
    }

    private int mErrorCode;

    public AcerCloudUpdateException(String message, int code) {
        super(message);
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int code) {
        mErrorCode = code;
    }
}
