package com.sydalor.starlog.common;

import com.google.common.collect.Maps;
import com.sydalor.exception.InternalErrorStarException;
import com.sydalor.starlog.proto.ExtentServerServiceGrpc;
import com.sydalor.util.LockCloseable;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.Context;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.MethodDescriptor;

import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Process-wide cache of one gRPC stub per extent server id, guarded by a read-write lock.
 */
public class ExtentServerServiceStubCache {
    final private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<Long, ExtentServerServiceGrpc.ExtentServerServiceStub> stubs = Maps.newHashMap();
    private final static ExtentServerServiceStubCache INSTANCE = new ExtentServerServiceStubCache();

    public static ExtentServerServiceStubCache getInstance() {
        return INSTANCE;
    }

    /**
     * The cache is keyed by server id only, so once a stub exists for an id, a different address
     * passed later is not used.
     */
    public ExtentServerServiceGrpc.ExtentServerServiceStub getStub(long serverId, String serverAddress) {
        try (LockCloseable l = new LockCloseable(lock.readLock())) {
            ExtentServerServiceGrpc.ExtentServerServiceStub stub = stubs.get(serverId);
            if (stub != null) {
                return stub;
            }
        }

        // The stub is built outside any lock so channel setup does not block readers. Two racing
        // callers may both build one here.
        final ExtentServerServiceGrpc.ExtentServerServiceStub stub = createStub(serverAddress);
        if (stub == null) {
            throw new InternalErrorStarException("Cannot create rpc stub from {}", serverAddress);
        }

        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            // If another thread stored a stub first, that stub wins and is returned, so every
            // caller shares one stub per server id. The losing stub's channel is shut down.
            final ExtentServerServiceGrpc.ExtentServerServiceStub ret = stubs.putIfAbsent(serverId, stub);
            if (ret != null) {
                ((ManagedChannel) stub.getChannel()).shutdown();
                return ret;
            }
            return stub;
        }
    }

    /**
     * Shuts down the cached channels and empties the map. Later getStub calls build new stubs.
     */
    public void clear() {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            for (ExtentServerServiceGrpc.ExtentServerServiceStub stub : stubs.values()) {
                ((ManagedChannel) stub.getChannel()).shutdown();
            }
            stubs.clear();
        }
    }

    private ExtentServerServiceGrpc.ExtentServerServiceStub createStub(String address) {
        // The calls are made from RPC handlers and outlive them. Made under the root context, they
        // are not cancelled with the handler's context when it replies.
        ManagedChannel channel = ManagedChannelBuilder.forTarget(address).usePlaintext().intercept(new ClientInterceptor() {
            @Override
            public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
                    MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
                Context previous = Context.ROOT.attach();
                try {
                    return next.newCall(method, callOptions);
                } finally {
                    Context.ROOT.detach(previous);
                }
            }
        }).build();
        return ExtentServerServiceGrpc.newStub(channel);
    }

}
