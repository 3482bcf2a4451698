package com.galdador.aop.exception;

/***
 * AcerCloudIOException is used for Terra Producer to indicate that an IO
 * problem occurred during performing action with Acer cloud, such as:
 * unreachable Acer cloud server.
 */
public class AcerCloudIOException extends AcerCloudException {

    private static final long serialVersionUID = 3638337637302592251L;

    public AcerCloudIOException(String message) {
        super(message);
    }

    public AcerCloudIOException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudIOException(Throwable throwable) {
        super(throwable);
    }

    private int mErrorCode;

    /**
     * The code is kept beside the message and is 0 for every other constructor.
     */
    public AcerCloudIOException(String message, int code) {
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
