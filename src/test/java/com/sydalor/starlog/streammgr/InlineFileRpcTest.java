package com.sydalor.starlog.streammgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.ByteString;
import com.sydalor.proto.StarStatus;
import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.proto.CompareAndWriteInlineFileRequest;
import com.sydalor.starlog.proto.CreateInlineFileRequest;
import com.sydalor.starlog.proto.ListInlineFilesRequest;
import com.sydalor.starlog.proto.ReadInlineFileRequest;
import com.sydalor.starlog.proto.RemoveInlineFileRequest;
import com.sydalor.starlog.proto.WriteInlineFileRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Exercises the inline file calls through gRPC: small named values that are created empty,
 * overwritten, replaced only when the old value matches, read, listed and removed. The private
 * helpers return only the call's status, or its value as UTF-8 text, so each test compares status
 * codes and strings.
 */
public class InlineFileRpcTest extends ServerTestBase {

    private StarStatus create(String path) {
        return client.createInlineFile(CreateInlineFileRequest.newBuilder().setPath(path).build()).getStatus();
    }

    private StarStatus write(String path, String value) {
        return client.writeInlineFile(WriteInlineFileRequest.newBuilder().setPath(path)
                .setValue(ByteString.copyFromUtf8(value)).build()).getStatus();
    }

    private StarStatus compareAndWrite(String path, String oldValue, String newValue) {
        return client.compareAndWriteInlineFile(CompareAndWriteInlineFileRequest.newBuilder().setPath(path)
                .setOldValue(ByteString.copyFromUtf8(oldValue)).setNewValue(ByteString.copyFromUtf8(newValue))
                .build()).getStatus();
    }

    /**
     * The status is dropped here, so a missing file and an empty one are not told apart. The
     * missing case is checked through getStatus instead.
     */
    private String read(String path) {
        return client.readInlineFile(ReadInlineFileRequest.newBuilder().setPath(path).build()).getValue().toStringUtf8();
    }

    private List<String> list() {
        // Each file becomes path=value and the list is sorted, so an empty value shows as "/a="
        // and the server's order does not matter.
        return client.listInlineFiles(ListInlineFilesRequest.getDefaultInstance()).getInlineFilesList().stream()
                .map(f -> f.getPath() + "=" + f.getValue().toStringUtf8()).sorted().collect(Collectors.toList());
    }

    @Test
    public void createWriteReadAndCompareAndWrite() {
        assertEquals(StatusCode.OK, create("/a").getStatusCode());
        // A new inline file reads as empty before any write.
        assertEquals("", read("/a"));
        assertEquals(StatusCode.OK, write("/a", "v1").getStatusCode());
        assertEquals("v1", read("/a"));

        assertEquals(StatusCode.OK, compareAndWrite("/a", "v1", "v2").getStatusCode());
        assertEquals("v2", read("/a"));
        // The stored value is now v2, so an old value of v1 no longer matches. The call fails with
        // INVALID_ARGUMENT and leaves v2 in place.
        assertEquals(StatusCode.INVALID_ARGUMENT, compareAndWrite("/a", "v1", "v3").getStatusCode());
        assertEquals("v2", read("/a"));
    }

    @Test
    public void listAndRemove() {
        create("/a");
        create("/b");
        write("/b", "x");
        assertEquals(List.of("/a=", "/b=x"), list());

        assertEquals(StatusCode.OK, client.removeInlineFile(
                RemoveInlineFileRequest.newBuilder().setPath("/a").build()).getStatus().getStatusCode());
        // Only /a is gone, and /b keeps its value.
        assertEquals(List.of("/b=x"), list());
    }

    @Test
    public void rejectsRepeatedCreateMissingFilesAndEmptyPaths() {
        create("/a");
        assertEquals(StatusCode.ALREADY_EXIST, create("/a").getStatusCode());

        assertEquals(StatusCode.NOT_EXIST, write("/missing", "v").getStatusCode());
        assertEquals(StatusCode.NOT_EXIST, client.readInlineFile(
                ReadInlineFileRequest.newBuilder().setPath("/missing").build()).getStatus().getStatusCode());
        assertEquals(StatusCode.NOT_EXIST, client.removeInlineFile(
                RemoveInlineFileRequest.newBuilder().setPath("/missing").build()).getStatus().getStatusCode());
        StarStatus status = compareAndWrite("/missing", "v", "w");
        assertEquals(StatusCode.NOT_EXIST, status.getStatusCode());
        // The message text is checked exactly, so changing its wording breaks this test.
        assertEquals("Inline file path: /missing is not found", status.getErrorMsg());

        assertEquals(StatusCode.INVALID_ARGUMENT, write("", "v").getStatusCode());
        // /a exists with an empty value, yet an empty old value is refused outright rather than
        // compared.
        assertEquals(StatusCode.INVALID_ARGUMENT, compareAndWrite("/a", "", "v").getStatusCode());
    }
}
