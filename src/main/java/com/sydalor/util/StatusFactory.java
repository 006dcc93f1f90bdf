/*
 * Builds StarStatus protobuf messages from a code and an error text. The no-argument form gives OK
 * with an empty message.
 */
package com.sydalor.util;

import com.sydalor.proto.StarStatus;
import com.sydalor.proto.StatusCode;

public class StatusFactory {
    public static StarStatus getStatus() {
        return getStatus(StatusCode.OK, "");
    }

    public static StarStatus getStatus(StatusCode statusCode, String errorMsg) {
        return StarStatus.newBuilder().setStatusCode(statusCode).setErrorMsg(errorMsg).build();
    }
}
