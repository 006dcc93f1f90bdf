/*
 * Unchecked StarException that carries the NOT_IMPLEMENTED code, with its message built from {}
 * placeholders.
 */
package com.sydalor.exception;

public class NotImplementedStarException extends StarException {
    public NotImplementedStarException(String format, Object... args) {
        super(ExceptionCode.NOT_IMPLEMENTED, format, args);
    }
}
