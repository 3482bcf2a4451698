package com.galdador.aop.exception;

/**
 * AcerCloudAccountException is for actions related to accessing AcerID or
 * UserFile account.
 */
public class AcerCloudAccountException extends AcerCloudException {

    /**
     * Fixed so serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -6611276777680606422L;

    public AcerCloudAccountException(String message) {
        super(message);
    }

    public AcerCloudAccountException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudAccountException(Throwable throwable) {
        super(throwable);
    }
}
