/*
 * Encodes stream operations as journal entries tagged OP_STREAM under the streammgr service id,
 * and decodes them back through the same protobuf journal operation.
 */
package com.sydalor.starlog.journal;

import com.google.protobuf.InvalidProtocolBufferException;
import com.sydalor.exception.ExceptionCode;
import com.sydalor.exception.StarException;
import com.sydalor.journal.Journal;
import com.sydalor.proto.OperationType;
import com.sydalor.starlog.proto.StreamOp;

import java.io.IOException;

public class StreamMgrJournal {
    private static final String serviceId = "streammgr";

    /**
     * Supplies the byte-to-StreamOp parser the journal operation needs; a malformed payload
     * surfaces as a StarException with the JOURNAL code instead of the checked protobuf exception.
     */
    private static final Journal.ProtoJournalOp<StreamOp> streamOp = new Journal.ProtoJournalOp<StreamOp>() {
        @Override
        public StreamOp read(byte[] bytes) {
            try {
                return StreamOp.parseFrom(bytes);
            } catch (InvalidProtocolBufferException e) {
                throw new StarException(ExceptionCode.JOURNAL, e.getMessage());
            }
        }
    };

    public static Journal logStreamOp(StreamOp stream) throws StarException {
        return streamOp.toJournal(OperationType.OP_STREAM, serviceId, stream);
    }

    public static StreamOp parseLogStreamOp(Journal journal) throws IOException {
        return streamOp.parseFromJournal(OperationType.OP_STREAM, journal);
    }
}
