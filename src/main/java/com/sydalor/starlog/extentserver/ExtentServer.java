/*
 * Represents one extent server, known by id and address, with an online or offline state and a map
 * of the extent replicas it holds, keyed by extent id. The replica map is guarded by a read-write
 * lock, while the state sits in an atomic reference and needs no lock. The remove, inactivate and
 * seal methods each build a request with the extent id and type, fetch this server's shared stub
 * from ExtentServerServiceStubCache and start an asynchronous call. They return at once, and the
 * result reaches the caller later through a callback from onNext or onError: null when the reply
 * status is OK, otherwise an InternalErrorStarException.
 */
package com.sydalor.starlog.extentserver;

import com.google.common.collect.Maps;
import com.sydalor.exception.AlreadyExistsStarException;
import com.sydalor.exception.InternalErrorStarException;
import com.sydalor.exception.InvalidArgumentStarException;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.exception.StarException;
import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.common.ExtentServerServiceStubCache;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.ExtentInfo;
import com.sydalor.starlog.proto.ExtentServerServiceGrpc;
import com.sydalor.starlog.proto.InactivateExtentRequest;
import com.sydalor.starlog.proto.InactivateExtentResponse;
import com.sydalor.starlog.proto.RemoveExtentRequest;
import com.sydalor.starlog.proto.RemoveExtentResponse;
import com.sydalor.starlog.proto.SealExtentRequest;
import com.sydalor.starlog.proto.SealExtentResponse;
import com.sydalor.starlog.stream.Extent;
import com.sydalor.starlog.stream.ExtentReplica;
import com.sydalor.util.LockCloseable;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtentServer {
    public enum State {
        OFFLINE,
        ONLINE
    }

    private static final Logger LOG = LogManager.getLogger(ExtentServer.class);

    private final long id;
    private final String address;
    /**
     * New servers start ONLINE; the atomic reference lets getState and setState run without taking
     * the lock.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.ONLINE);
    /**
     * Guards only extentReplicas; id and address are final and state is atomic.
     */
    final private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Keyed by extent id, so this server holds at most one replica of any extent.
     */
    private final Map<Long, ExtentReplica> extentReplicas = Maps.newHashMap();

    public ExtentServer(long id, String address) {
        this.id = id;
        this.address = address;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public State getState() {
        return state.get();
    }

    public void setState(State state) {
        // getAndSet swaps and returns the old value in one atomic step, so concurrent callers each
        // see a distinct previous state; a change is logged only when the constants differ, e.g.
        // ONLINE to OFFLINE logs but OFFLINE to OFFLINE stays silent.
        State oldState = this.state.getAndSet(state);
        if (oldState.compareTo(state) != 0) {
            LOG.info("The state of extent server {} {} has changed from {} to {}",
                    id, address, oldState.name(), state.name());
        }
    }

    /**
     * Carries only id and address; the state and the replica map are not included.
     */
    public com.sydalor.starlog.proto.ExtentServer toProtobuf() {
        com.sydalor.starlog.proto.ExtentServer.Builder builder = com.sydalor.starlog.proto.ExtentServer.newBuilder();
        builder.setId(id);
        builder.setAddress(address);
        return builder.build();
    }

    public void addExtentReplica(ExtentReplica extentReplica)
            throws InvalidArgumentStarException, AlreadyExistsStarException {
        Extent extent = extentReplica.getExtent();
        // Checked before locking so a replica without an extent fails without touching the map.
        if (extent == null) {
            throw new InvalidArgumentStarException("Extent replica has no associated extent");
        }

        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            // putIfAbsent keeps the first replica registered for an extent id; a second add for
            // the same extent throws and leaves the original in place.
            if (extentReplicas.putIfAbsent(extent.getId(), extentReplica) != null) {
                throw new AlreadyExistsStarException("Extent replica {} is already exist", extent.getId());
            }
        }
    }

    public void removeExtentReplica(long extentId) throws NotExistStarException {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            // Removing the same extent id twice fails on the second call.
            if (extentReplicas.remove(extentId) == null) {
                throw new NotExistStarException("Extent replica {} is not exist", extentId);
            }
        }
    }

    /**
     * If getStub throws, the exception reaches the caller directly and the callback is never
     * invoked.
     */
    public void removeExtent(long extentId, DataType extentType, Consumer<StarException> callback) {
        ExtentInfo.Builder extentInfo = ExtentInfo.newBuilder();
        extentInfo.setId(extentId);
        extentInfo.setType(extentType);

        RemoveExtentRequest.Builder request = RemoveExtentRequest.newBuilder();
        request.setExtentInfo(extentInfo);

        ExtentServerServiceGrpc.ExtentServerServiceStub stub =
                ExtentServerServiceStubCache.getInstance().getStub(id, address);
        stub.removeExtent(request.build(), new StreamObserver<RemoveExtentResponse>() {
            @Override
            public void onNext(RemoveExtentResponse response) {
                // Stays null for an OK status, so the callback receives null on success.
                InternalErrorStarException e = null;
                if (response.getStatus().getStatusCode() != StatusCode.OK) {
                    e = new InternalErrorStarException("Remove extent from {} {} returns error: {}",
                            id, address, response.getStatus().toString());

                    LOG.warn("Remove extent from {} {} returns error: {}",  id, address,
                            response.getStatus().toString());
                }
                callback.accept(e);
            }

            @Override
            public void onError(Throwable t) {
                // Transport failures, such as an unreachable server, arrive here rather than in
                // onNext and are wrapped with the throwable's text.
                callback.accept(new InternalErrorStarException(
                            "Remove extent from {} {} rpc call error: {}", id, address, t.toString()));
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * The callback's second argument is the appended size reported by the server.
     */
    public void inactivateExtent(long extentId, DataType extentType, BiConsumer<StarException, Long> callback) {
        ExtentInfo.Builder extentInfo = ExtentInfo.newBuilder();
        extentInfo.setId(extentId);
        extentInfo.setType(extentType);

        InactivateExtentRequest.Builder request = InactivateExtentRequest.newBuilder();
        request.setExtentInfo(extentInfo);

        ExtentServerServiceGrpc.ExtentServerServiceStub stub =
                ExtentServerServiceStubCache.getInstance().getStub(id, address);
        stub.inactivateExtent(request.build(), new StreamObserver<InactivateExtentResponse>() {
            @Override
            public void onNext(InactivateExtentResponse response) {
                InternalErrorStarException e = null;
                if (response.getStatus().getStatusCode() != StatusCode.OK) {
                    e = new InternalErrorStarException("Inactivate extent from {} {} returns error: {}",
                            id, address, response.getStatus().toString());

                    LOG.warn("Inactivate extent from {} {} returns error: {}",
                            id, address, response.getStatus().toString());
                }
                // The appended size is passed as the response holds it, even when the status is
                // not OK.
                callback.accept(e, response.getAppendedSize());
            }

            @Override
            public void onError(Throwable t) {
                // On an RPC failure the size is 0, so callers have to check the exception before
                // trusting the size.
                callback.accept(new InternalErrorStarException(
                        "Inactivate extent from {} {} rpc call error: {}", id, address, t.toString()), 0L);
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * sealedExtentSize is sent to the server as the size at which the extent is sealed.
     */
    public void sealExtent(long extentId, DataType extentType, long sealedExtentSize, Consumer<StarException> callback) {
        ExtentInfo.Builder extentInfo = ExtentInfo.newBuilder();
        extentInfo.setId(extentId);
        extentInfo.setType(extentType);

        SealExtentRequest.Builder request = SealExtentRequest.newBuilder();
        request.setExtentInfo(extentInfo);
        request.setSealedSize(sealedExtentSize);

        ExtentServerServiceGrpc.ExtentServerServiceStub stub =
                ExtentServerServiceStubCache.getInstance().getStub(id, address);
        stub.sealExtent(request.build(), new StreamObserver<SealExtentResponse>() {
            @Override
            public void onNext(SealExtentResponse response) {
                InternalErrorStarException e = null;
                if (response.getStatus().getStatusCode() != StatusCode.OK) {
                    e = new InternalErrorStarException("Seal extent from {} {} returns error: {}",
                            id, address, response.getStatus().toString());

                    LOG.warn("Seal extent from {} {} returns error: {}",  id, address,
                            response.getStatus().toString());
                }
                // Invoked on both success and error status; only a null argument means the seal
                // succeeded.
                callback.accept(e);
            }

            @Override
            public void onError(Throwable t) {
                // Covers failures where no response arrived, as opposed to a response with a
                // non-OK status.
                callback.accept(new InternalErrorStarException(
                        "Seal extent from {} {} rpc call error: {}", id, address, t.toString()));
            }

            @Override
            public void onCompleted() {

            }
        });
    }
}
