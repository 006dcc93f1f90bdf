package com.sydalor.journal;

import com.google.protobuf.Message;
import com.sydalor.proto.OperationType;

import java.io.IOException;

/**
 * One journal record: the operation type, the service that wrote it and the serialized body.
 */
public class Journal {
    private final OperationType operationType;
    private final String serviceId;
    private final byte[] body;

    public Journal(OperationType operationType, String serviceId, byte[] body) {
        this.operationType = operationType;
        this.serviceId = serviceId;
        this.body = body;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Turns a protobuf message into a journal record and back. Subclasses only say how to parse
     * the body.
     */
    public abstract static class ProtoJournalOp<T extends Message> {
        public abstract T read(byte[] bytes);

        public Journal toJournal(OperationType operationType, String serviceId, T message) {
            return new Journal(operationType, serviceId, message.toByteArray());
        }

        /**
         * A record written under another operation type is not read.
         */
        public T parseFromJournal(OperationType operationType, Journal journal) throws IOException {
            if (journal.getOperationType() != operationType) {
                throw new IOException("Journal operation type is " + journal.getOperationType()
                        + ", expected " + operationType);
            }
            return read(journal.getBody());
        }
    }
}
