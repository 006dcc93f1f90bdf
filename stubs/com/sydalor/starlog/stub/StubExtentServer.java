/*
 * STAND-IN for the extent server, a separate program that is not in this repo. It serves only the
 * three ExtentServerService calls that the stream manager makes, and keeps each extent as a file
 * named by its extent id in a data folder: what a client appends to an extent lands in that file.
 */
package com.sydalor.starlog.stub;

import com.sydalor.proto.StarStatus;
import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.proto.ExtentInfo;
import com.sydalor.starlog.proto.ExtentServerServiceGrpc;
import com.sydalor.starlog.proto.InactivateExtentRequest;
import com.sydalor.starlog.proto.InactivateExtentResponse;
import com.sydalor.starlog.proto.RemoveExtentRequest;
import com.sydalor.starlog.proto.RemoveExtentResponse;
import com.sydalor.starlog.proto.SealExtentRequest;
import com.sydalor.starlog.proto.SealExtentResponse;
import com.sydalor.util.StatusFactory;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Usage: StubExtentServer PORT DATA_FOLDER
 */
public class StubExtentServer extends ExtentServerServiceGrpc.ExtentServerServiceImplBase {
    /**
     * Answers remove, inactivate and seal calls over gRPC against one file per extent id under the
     * data folder: remove deletes the file, inactivate reports its current length as the appended
     * size, and seal truncates it to the sealed size, replying INVALID_ARGUMENT instead when the
     * file is shorter than that size.
     */
    private static final Logger LOG = LogManager.getLogger(StubExtentServer.class);

    private final Path dataDir;

    public StubExtentServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    private File extentFile(ExtentInfo extentInfo) {
        return dataDir.resolve(Long.toString(extentInfo.getId())).toFile();
    }

    @Override
    public void removeExtent(RemoveExtentRequest request, StreamObserver<RemoveExtentResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        try {
            Files.deleteIfExists(extentFile(request.getExtentInfo()).toPath());
        } catch (IOException e) {
            status = StatusFactory.getStatus(StatusCode.INTERNAL_ERROR, e.toString());
        }
        LOG.info("Remove extent {}: {}", request.getExtentInfo().getId(), status.getStatusCode());
        responseObserver.onNext(RemoveExtentResponse.newBuilder().setStatus(status).build());
        responseObserver.onCompleted();
    }

    @Override
    public void inactivateExtent(InactivateExtentRequest request, StreamObserver<InactivateExtentResponse> responseObserver) {
        // A missing file is an extent nothing was appended to, so its size is 0.
        long appendedSize = extentFile(request.getExtentInfo()).length();
        LOG.info("Inactivate extent {}: appended size {}", request.getExtentInfo().getId(), appendedSize);
        responseObserver.onNext(InactivateExtentResponse.newBuilder()
                .setStatus(StatusFactory.getStatus()).setAppendedSize(appendedSize).build());
        responseObserver.onCompleted();
    }

    @Override
    public void sealExtent(SealExtentRequest request, StreamObserver<SealExtentResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        try (RandomAccessFile file = new RandomAccessFile(extentFile(request.getExtentInfo()), "rw")) {
            if (file.length() < request.getSealedSize()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "extent " + request.getExtentInfo().getId()
                        + " holds " + file.length() + " bytes, less than sealed size " + request.getSealedSize());
            } else {
                file.setLength(request.getSealedSize());
            }
        } catch (IOException e) {
            status = StatusFactory.getStatus(StatusCode.INTERNAL_ERROR, e.toString());
        }
        LOG.info("Seal extent {} at {}: {}", request.getExtentInfo().getId(), request.getSealedSize(), status.getStatusCode());
        responseObserver.onNext(SealExtentResponse.newBuilder().setStatus(status).build());
        responseObserver.onCompleted();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = Integer.parseInt(args[0]);
        Path dataDir = Paths.get(args[1]);
        Files.createDirectories(dataDir);
        Configurator.setRootLevel(Level.INFO);
        Server server = ServerBuilder.forPort(port).addService(new StubExtentServer(dataDir)).build().start();
        LOG.info("Stand-in extent server on port {}, data folder {}", port, dataDir.toAbsolutePath());
        server.awaitTermination();
    }
}
