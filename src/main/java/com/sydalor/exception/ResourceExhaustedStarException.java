/*
 * Unchecked StarException that carries the RESOURCE_EXHAUSTED code, with its message built from {}
 * placeholders.
 */
package com.sydalor.exception;

public class ResourceExhaustedStarException extends StarException {
    public ResourceExhaustedStarException(String format, Object... args) {
        super(ExceptionCode.RESOURCE_EXHAUSTED, format, args);
    }
}
