/*
 * Gives each test a freshly started stream manager on a free port and a blocking gRPC client over
 * plaintext, then shuts both down after the test. Subclasses use its helpers to open streams with
 * create-if-missing, query stream metadata, register extent servers by address and poll for
 * asynchronous effects.
 */
package com.sydalor.starlog.streammgr;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalor.starlog.common.ExtentServerServiceStubCache;
import com.sydalor.starlog.proto.AddExtentServerRequest;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.OpenStreamRequest;
import com.sydalor.starlog.proto.OpenStreamResponse;
import com.sydalor.starlog.proto.QueryStreamMetaRequest;
import com.sydalor.starlog.proto.QueryStreamMetaResponse;
import com.sydalor.starlog.proto.StreamMgrServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts a StreamMgrServer on a free local port for each test and gives a real gRPC client to it.
 */
public abstract class ServerTestBase {
    protected StreamMgrServer server;
    protected ManagedChannel channel;
    protected StreamMgrServiceGrpc.StreamMgrServiceBlockingStub client;

    @BeforeEach
    public void startServer() throws IOException {
        // The stub cache is keyed by extent server id, and every server here starts its ids at 1.
        ExtentServerServiceStubCache.getInstance().clear();
        int port = freePort();
        server = new StreamMgrServer();
        server.start(port);
        channel = ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build();
        client = StreamMgrServiceGrpc.newBlockingStub(channel);
    }

    @AfterEach
    public void stopServer() {
        channel.shutdownNow();
        server.shutdown();
    }

    protected static int freePort() throws IOException {
        // Binding to port 0 lets the system choose an unused port. The socket is closed so the
        // server can bind that port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with 50 ms pauses, about 5 s in all, and stops early once the
        // condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // The condition is checked once more after the loop, so one that never held fails the
        // test.
        assertTrue(condition.getAsBoolean());
    }

    protected OpenStreamResponse open(String clientId, String path) {
        // Every stream here is a LOG stream, and a missing path is created.
        return client.openStream(OpenStreamRequest.newBuilder().setClientId(clientId).setPath(path)
                .setType(DataType.LOG).setCreateIfNotExist(true).build());
    }

    protected QueryStreamMetaResponse query(String path) {
        return client.queryStreamMeta(QueryStreamMetaRequest.newBuilder().setPath(path).setType(DataType.LOG).build());
    }

    protected long addExtentServer(String address) {
        // Returns only the assigned id. A refused add yields the response's default, which
        // protobuf gives as 0.
        return client.addExtentServer(AddExtentServerRequest.newBuilder().setAddress(address).build()).getServerId();
    }
}
