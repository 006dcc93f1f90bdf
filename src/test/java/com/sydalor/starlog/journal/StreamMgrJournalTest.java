/*
 * Checks that a stream operation written to a journal record reads back equal. Reading rejects a
 * record of another operation type with IOException, and an unparsable body with a StarException
 * whose status code is JOURNAL.
 */
package com.sydalor.starlog.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalor.exception.StarException;
import com.sydalor.journal.Journal;
import com.sydalor.proto.OperationType;
import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.proto.StreamMetadata;
import com.sydalor.starlog.proto.StreamOp;
import com.sydalor.starlog.proto.StreamOpType;

import java.io.IOException;

import org.junit.jupiter.api.Test;

public class StreamMgrJournalTest {

    @Test
    public void streamOpIsReadBackAsWritten() throws IOException {
        StreamOp op = StreamOp.newBuilder().setOp(StreamOpType.CHECKIN_STREAM)
                .setStream(StreamMetadata.newBuilder().setId(3).setEndPosition(40).setMetaVersion(2)).build();
        assertEquals(op, StreamMgrJournal.parseLogStreamOp(StreamMgrJournal.logStreamOp(op)));
    }

    @Test
    public void otherOperationTypesAndBadBodiesAreNotRead() {
        // The body is valid and only the operation type is wrong, so the type check rejects the
        // record before any parsing.
        byte[] body = StreamOp.newBuilder().setOp(StreamOpType.PURGE_STREAM).build().toByteArray();
        assertThrows(IOException.class, () -> StreamMgrJournal.parseLogStreamOp(
                new Journal(OperationType.INVALID_OPERATION_TYPE, "streammgr", body)));

        // A single 0xff byte is not a valid StreamOp encoding, so this failure comes from parsing
        // the body under the right type.
        StarException e = assertThrows(StarException.class, () -> StreamMgrJournal.parseLogStreamOp(
                new Journal(OperationType.OP_STREAM, "streammgr", new byte[] {(byte) 0xff})));
        assertEquals(StatusCode.JOURNAL, e.toStatus().getStatusCode());
    }
}
