package com.galdador.aop.exception;

/**
 * AcerCloudIllegalArgumentException is designed for Terra APIs to indicate that
 * the parameters for the performing actions are invalid.
 */
public class AcerCloudIllegalArgumentException extends AcerCloudException {

    private static final long serialVersionUID = 6195049669803015385L;

    public AcerCloudIllegalArgumentException(String message) {
        super(message);
    }

    public AcerCloudIllegalArgumentException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudIllegalArgumentException(Throwable throwable) {
        super(throwable);
    }
}
