/*
 * Checked AcerCloudException subtype with no state of its own, told apart only by its type; its
 * three constructors forward a message, a cause, or both.
 */
package com.galdador.aop.exception;

/**
 * This exception throws while the parsing result failed.
 */
public class AcerCloudParseException extends AcerCloudException {

    private static final long serialVersionUID = -1626151171964282869L;

    public AcerCloudParseException(String message) {
        super(message);
    }

    public AcerCloudParseException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AcerCloudParseException(Throwable throwable) {
        super(throwable);
    }
}
