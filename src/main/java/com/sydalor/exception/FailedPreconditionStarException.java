/*
 * Unchecked StarException that carries the FAILED_PRECONDITION code, with its message built from
 * {} placeholders.
 */
package com.sydalor.exception;

public class FailedPreconditionStarException extends StarException {
    public FailedPreconditionStarException(String format, Object... args) {
        super(ExceptionCode.FAILED_PRECONDITION, format, args);
    }
}
