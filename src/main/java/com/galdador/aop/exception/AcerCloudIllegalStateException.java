package com.galdador.aop.exception;

/***
 * AcerCloudIllegalStateException is designed for Terra APIs to indicate that
 * action while the required components are not ready, such as: to perform
 * operation after shutdown.
 */
public class AcerCloudIllegalStateException extends AcerCloudException {

    private static final long serialVersionUID = -3065443298415631332L;

    public AcerCloudIllegalStateException(String message) {
        super(message);
    }

    public AcerCloudIllegalStateException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudIllegalStateException(Throwable throwable) {
        super(throwable);
    }
}
