/*
 * Checked AcerCloudException subtype that can carry an integer error code next to the message;
 * only the message-and-code constructor or setErrorCode assign it, so the other constructors leave
 * it at zero.
 */
package com.galdador.aop.exception;

public class AcerCloudNetworkException extends AcerCloudException {
    private static final long serialVersionUID = -2003741065642955038L;

    public AcerCloudNetworkException(String message) {
        super(message);
    }

    public AcerCloudNetworkException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudNetworkException(Throwable throwable) {
        super(throwable);
    }

    private int mErrorCode;

    public AcerCloudNetworkException(String message, int code) {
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
