/*
 * Unchecked StarException that carries the ALREADY_EXIST code, with its message built from {}
 * placeholders.
 */
package com.sydalor.exception;

public class AlreadyExistsStarException extends StarException {
    public AlreadyExistsStarException(String format, Object... args) {
        super(ExceptionCode.ALREADY_EXIST, format, args);
    }
}
