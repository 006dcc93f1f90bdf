/*
 * Runs the stream manager against two local gRPC extent servers, each keeping its extents as files
 * named by extent id in its own temporary directory. Each test opens a stream whose first extent
 * has both servers as replicas, then writes files of chosen sizes into each directory. It checks
 * that force-closing the stream seals the extent at the smallest replica length and truncates both
 * files to it, and that removing the stream deletes the files.
 */
package com.sydalor.starlog.streammgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.ExtentMetadata;
import com.sydalor.starlog.proto.ExtentState;
import com.sydalor.starlog.proto.ForceCloseStreamRequest;
import com.sydalor.starlog.proto.RemoveStreamRequest;
import com.sydalor.starlog.proto.StreamMetadata;
import com.sydalor.starlog.stub.StubExtentServer;

import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stream manager beside two stand-in extent servers, each keeping its extents as files.
 */
public class ExtentServerCallsTest extends ServerTestBase {
    @TempDir
    Path tempDir;
    private final List<Server> extentServers = new ArrayList<>();
    private final List<Path> dataDirs = new ArrayList<>();

    @BeforeEach
    public void startExtentServers() throws IOException {
        // Each server gets a fresh port and directory and is registered with the manager, so these
        // two are the only extent servers an opened stream can use.
        for (int i = 0; i < 2; i++) {
            int port = freePort();
            Path dataDir = Files.createDirectory(tempDir.resolve("es" + i));
            extentServers.add(ServerBuilder.forPort(port).addService(new StubExtentServer(dataDir)).build().start());
            dataDirs.add(dataDir);
            addExtentServer("localhost:" + port);
        }
    }

    @AfterEach
    public void stopExtentServers() {
        // shutdownNow stops the servers without waiting. JUnit removes the temporary directory
        // afterward.
        extentServers.forEach(Server::shutdownNow);
    }

    private long openStreamWithData(int firstSize, int secondSize) throws IOException {
        StreamMetadata meta = open("c1", "/s").getStreamMetadata();
        ExtentMetadata extent = meta.getExtents(0);
        assertEquals(2, extent.getReplicaServersCount());
        // Server 0's file gets firstSize bytes and server 1's gets secondSize, so the two replicas
        // can hold extents of different lengths.
        Files.write(dataDirs.get(0).resolve(Long.toString(extent.getId())), new byte[firstSize]);
        Files.write(dataDirs.get(1).resolve(Long.toString(extent.getId())), new byte[secondSize]);
        return extent.getId();
    }

    @Test
    public void forceCloseSealsAtTheSmallestReplicaSize() throws Exception {
        long extentId = openStreamWithData(40, 35);

        assertEquals(StatusCode.OK, client.forceCloseStream(ForceCloseStreamRequest.newBuilder()
                .setPath("/s").setType(DataType.LOG).build()).getStatus().getStatusCode());

        StreamMetadata meta = query("/s").getStreamMetadata();
        // With replica lengths 40 and 35, the stream ends at 35, the shorter one.
        assertEquals(35, meta.getEndPosition());
        assertEquals(ExtentState.SEALED, meta.getExtents(0).getState());
        for (Path dataDir : dataDirs) {
            Path file = dataDir.resolve(Long.toString(extentId));
            // The truncation may reach the extent servers after the RPC returns, so each file's
            // length is polled rather than checked once.
            waitFor(() -> file.toFile().length() == 35);
        }
    }

    @Test
    public void removeStreamDeletesTheExtentFiles() throws Exception {
        long extentId = openStreamWithData(10, 10);

        assertEquals(StatusCode.OK, client.removeStream(RemoveStreamRequest.newBuilder()
                .setPath("/s").setType(DataType.LOG).build()).getStatus().getStatusCode());

        for (Path dataDir : dataDirs) {
            // Deletion is likewise polled on both servers rather than checked right after the RPC.
            waitFor(() -> !Files.exists(dataDir.resolve(Long.toString(extentId))));
        }
    }
}
