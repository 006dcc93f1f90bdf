package com.sydalor.exception;

/**
 * One code per StarException subclass, plus JOURNAL. Each name matches a StatusCode.
 */
public enum ExceptionCode {
    INVALID_ARGUMENT,
    ALREADY_EXIST,
    NOT_EXIST,
    FAILED_PRECONDITION,
    NOT_IMPLEMENTED,
    RESOURCE_EXHAUSTED,
    INTERNAL_ERROR,
    JOURNAL
}
