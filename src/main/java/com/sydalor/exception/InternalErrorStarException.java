/*
 * Unchecked StarException that carries the INTERNAL_ERROR code, with its message built from {}
 * placeholders.
 */
package com.sydalor.exception;

public class InternalErrorStarException extends StarException {
    public InternalErrorStarException(String format, Object... args) {
        super(ExceptionCode.INTERNAL_ERROR, format, args);
    }
}
