/*
 * Runs the stream manager as a gRPC server hosting a StreamMgrService. main loads the config file,
 * sets every existing logger to INFO, starts listening on the configured port and blocks until the
 * server terminates. The server field is assigned only by start, so start must run before
 * shutdown.
 */
package com.sydalor.starlog.streammgr;

import com.sydalor.starlog.util.Config;

import io.grpc.Server;
import io.grpc.ServerBuilder;

import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class StreamMgrServer {
    private static final Logger LOG = LogManager.getLogger(StreamMgrServer.class);

    private StreamMgrService service;
    private Server server;

    public StreamMgrServer() {
        this.service = new StreamMgrService();
    }

    public void start(final int port) throws IOException {
        LOG.info("Starting streammgr on port " + port + " ...");
        // Building and starting the server can throw IOException, for example when the port cannot
        // be bound.
        this.server = ServerBuilder.forPort(port).addService(service).build().start();
    }

    public void shutdown() {
        LOG.info("Shutting down streammgr ...");
        // Expects start to have run, since server is null before that.
        this.server.shutdown();
    }

    public void blockUntilShutdown() throws InterruptedException {
        // Returns at once if start was never called.
        if (server != null) {
            server.awaitTermination();
        }
    }

    private static void initLog() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        for (org.apache.logging.log4j.core.Logger logger : context.getLoggers()) {
            logger.setLevel(Level.INFO);
        }
        context.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        // The path is relative to the working directory. Config init runs before the port is read
        // on the start line.
        String confFile = "./starmgr.conf";
        new Config().init(confFile);
        initLog();

        final StreamMgrServer server = new StreamMgrServer();
        server.start(Config.STREAMMGR_RPC_PORT);
        server.blockUntilShutdown();
    }
}
