package com.sydalor.exception;

import com.sydalor.proto.StarStatus;
import com.sydalor.proto.StatusCode;
import com.sydalor.util.StatusFactory;

import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Unchecked, so it can be thrown from lambdas and without a throws clause.
 */
public class StarException extends RuntimeException {
    private final ExceptionCode code;

    public StarException(ExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Subclasses take a message with {} placeholders, filled with the args in order.
     */
    protected StarException(ExceptionCode code, String format, Object... args) {
        this(code, ParameterizedMessage.format(format, args));
    }

    public StarStatus toStatus() {
        return StatusFactory.getStatus(StatusCode.valueOf(code.name()), getMessage());
    }
}
