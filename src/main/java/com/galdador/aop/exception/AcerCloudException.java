/*
 * Base checked exception that every other exception class here extends; its three constructors
 * pass a message, a cause, or both straight to Exception.
 */
package com.galdador.aop.exception;

/**
 * AcerCloudException is base exception for Terra APIs.
 */
public class AcerCloudException extends Exception {

    protected static final long serialVersionUID = -2111120459933021358L;

    public AcerCloudException(String message) {
        super(message);

    }

    public AcerCloudException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudException(Throwable throwable) {
        super(throwable);
    }

}
