/*
 * Unchecked StarException that carries the INVALID_ARGUMENT code, with its message built from {}
 * placeholders.
 */
package com.sydalor.exception;

public class InvalidArgumentStarException extends StarException {
    public InvalidArgumentStarException(String format, Object... args) {
        super(ExceptionCode.INVALID_ARGUMENT, format, args);
    }
}
