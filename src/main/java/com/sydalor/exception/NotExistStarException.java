/*
 * Unchecked StarException that carries the NOT_EXIST code, with its message built from {}
 * placeholders.
 */
package com.sydalor.exception;

public class NotExistStarException extends StarException {
    public NotExistStarException(String format, Object... args) {
        super(ExceptionCode.NOT_EXIST, format, args);
    }
}
