/*
 * Serves the stream manager's gRPC calls. Each handler checks the request's required fields, hands
 * the work to a single StreamMgr, and turns the result into a protobuf reply. Every handler
 * follows the same shape: a status starts at the StatusFactory default, and a failed field check
 * or a caught StarException replaces it. The finally block then puts that status on the one reply,
 * sends it and completes the call. The calls cover extent server registration, the stream
 * lifecycle (create, open, extend, check in, close, force close, purge, remove), client leases and
 * small inline files; forceCloseStream alone answers from a callback when it succeeds.
 */
package com.sydalor.starlog.streammgr;

import com.google.protobuf.ByteString;
import com.sydalor.exception.StarException;
import com.sydalor.proto.StarStatus;
import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.extentserver.ExtentServer;
import com.sydalor.starlog.lease.Lease;
import com.sydalor.starlog.proto.AddExtentServerRequest;
import com.sydalor.starlog.proto.AddExtentServerResponse;
import com.sydalor.starlog.proto.CheckinStreamRequest;
import com.sydalor.starlog.proto.CheckinStreamResponse;
import com.sydalor.starlog.proto.CloseStreamRequest;
import com.sydalor.starlog.proto.CloseStreamResponse;
import com.sydalor.starlog.proto.CompareAndWriteInlineFileRequest;
import com.sydalor.starlog.proto.CompareAndWriteInlineFileResponse;
import com.sydalor.starlog.proto.CreateInlineFileRequest;
import com.sydalor.starlog.proto.CreateInlineFileResponse;
import com.sydalor.starlog.proto.CreateOptions;
import com.sydalor.starlog.proto.CreateStreamRequest;
import com.sydalor.starlog.proto.CreateStreamResponse;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.ExtendStreamRequest;
import com.sydalor.starlog.proto.ExtendStreamResponse;
import com.sydalor.starlog.proto.ExtentMetadata;
import com.sydalor.starlog.proto.ExtentServerReportRequest;
import com.sydalor.starlog.proto.ExtentServerReportResponse;
import com.sydalor.starlog.proto.ForceCloseStreamRequest;
import com.sydalor.starlog.proto.ForceCloseStreamResponse;
import com.sydalor.starlog.proto.InlineFile;
import com.sydalor.starlog.proto.ListExtentServersRequest;
import com.sydalor.starlog.proto.ListExtentServersResponse;
import com.sydalor.starlog.proto.ListInlineFilesRequest;
import com.sydalor.starlog.proto.ListInlineFilesResponse;
import com.sydalor.starlog.proto.ListLeasesRequest;
import com.sydalor.starlog.proto.ListLeasesResponse;
import com.sydalor.starlog.proto.ListStreamsRequest;
import com.sydalor.starlog.proto.ListStreamsResponse;
import com.sydalor.starlog.proto.OpenStreamRequest;
import com.sydalor.starlog.proto.OpenStreamResponse;
import com.sydalor.starlog.proto.PurgeStreamRequest;
import com.sydalor.starlog.proto.PurgeStreamResponse;
import com.sydalor.starlog.proto.QueryStreamMetaRequest;
import com.sydalor.starlog.proto.QueryStreamMetaResponse;
import com.sydalor.starlog.proto.ReadInlineFileRequest;
import com.sydalor.starlog.proto.ReadInlineFileResponse;
import com.sydalor.starlog.proto.RemoveExtentServerRequest;
import com.sydalor.starlog.proto.RemoveExtentServerResponse;
import com.sydalor.starlog.proto.RemoveInlineFileRequest;
import com.sydalor.starlog.proto.RemoveInlineFileResponse;
import com.sydalor.starlog.proto.RemoveStreamRequest;
import com.sydalor.starlog.proto.RemoveStreamResponse;
import com.sydalor.starlog.proto.RenewLeaseRequest;
import com.sydalor.starlog.proto.RenewLeaseResponse;
import com.sydalor.starlog.proto.StreamMgrServiceGrpc;
import com.sydalor.starlog.proto.WriteInlineFileRequest;
import com.sydalor.starlog.proto.WriteInlineFileResponse;
import com.sydalor.starlog.stream.Stream;
import com.sydalor.starlog.util.Config;
import com.sydalor.util.StatusFactory;

import io.grpc.stub.StreamObserver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends the generated gRPC base, so each overridden method handles one unary call. Unset proto3
 * fields read as an empty string or zero, which is why the checks below treat those values as
 * missing.
 */
public class StreamMgrService extends StreamMgrServiceGrpc.StreamMgrServiceImplBase {
    private static final Logger LOG = LogManager.getLogger(StreamMgrService.class);

    /**
     * Every handler reads and changes state only through this StreamMgr; the service keeps no
     * other fields between calls.
     */
    private final StreamMgr streamMgr;

    /**
     * Creates the StreamMgr here rather than taking one in, so every call on this instance goes to
     * that one manager.
     */
    public StreamMgrService() {
        streamMgr = new StreamMgr();
    }

    /**
     * Registers an extent server by address and replies with the id StreamMgr assigns; an empty
     * address is rejected before StreamMgr is touched.
     */
    @Override
    public void addExtentServer(AddExtentServerRequest request, StreamObserver<AddExtentServerResponse> responseObserver) {
        // Starts as the default status and stays so on success; only a failed check or a caught
        // StarException replaces it before the finally block sends it.
        StarStatus status = StatusFactory.getStatus();
        AddExtentServerResponse.Builder response = AddExtentServerResponse.newBuilder();
        try {
            // Checks run before StreamMgr is called, so a rejected request reaches no StreamMgr
            // method.
            if (request.getAddress().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing address");
                LOG.warn("Fail to add extent server, request missing address, request: {}", request.toString());
                // Returning inside try still runs the finally block, so the INVALID_ARGUMENT
                // status is sent as the reply and the call is completed.
                return;
            }
            long serverId = this.streamMgr.addExtentServer(request.getAddress());
            // The id is set only on success; on failure the reply carries the error status with
            // the id left at its proto default of zero.
            response.setServerId(serverId);
            LOG.info("Add extent server success. id: {}, address: {}", serverId, request.getAddress());
        } catch (StarException exception) {
            // A StarException from StreamMgr becomes the reply status instead of failing the RPC,
            // so callers read StreamMgr's errors from the status field rather than from a gRPC
            // error.
            status = exception.toStatus();
        } finally {
            // Sending here covers every exit from the try block, so one reply goes out per call
            // whether it succeeded, failed a check or caught a StarException.
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Unregisters the extent server at the given address; like addExtentServer it needs a
     * non-empty address, and it replies with only a status.
     */
    @Override
    public void removeExtentServer(RemoveExtentServerRequest request, StreamObserver<RemoveExtentServerResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        RemoveExtentServerResponse.Builder response = RemoveExtentServerResponse.newBuilder();
        try {
            if (request.getAddress().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing address");
                LOG.warn("Fail to remove extent server, request missing address, request: {}", request.toString());
                return;
            }
            // Removal is keyed by address, not by the id that addExtentServer returned.
            this.streamMgr.removeExtentServer(request.getAddress());
            LOG.info("Remove extent server success. address: {}", request.getAddress());

        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Lists every extent server StreamMgr returns, converting each to protobuf; no request field
     * is checked, and an empty list gives an OK reply with no servers.
     */
    @Override
    public void listExtentServers(ListExtentServersRequest request, StreamObserver<ListExtentServersResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        ListExtentServersResponse.Builder response = ListExtentServersResponse.newBuilder();
        try {
            List<ExtentServer> servers = this.streamMgr.listExtentServers();
            for (ExtentServer server : servers) {
                response.addServers(server.toProtobuf());
            }
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Creates a stream at a path for one data type, optionally with replica bounds; path and type
     * are both required.
     */
    @Override
    public void createStream(CreateStreamRequest request, StreamObserver<CreateStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        CreateStreamResponse.Builder response = CreateStreamResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to create stream, request missing path, request: {}", request.toString());
                return;
            }
            // INVALID_DATA_TYPE is treated as a missing type and refused here, so StreamMgr only
            // ever gets a concrete data type.
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing type");
                LOG.warn("Fail to create stream, request missing type, request: {}", request.toString());
                return;
            }
            // Null options leave the replica settings to StreamMgr; options are built only when
            // the request carries a CreateOptions message.
            Stream.Options options = null;
            if (request.hasOptions()) {
                options = new Stream.Options();
                CreateOptions createOptions = request.getOptions();
                // Zero in either bound means not given, so the Stream.Options default stays; any
                // nonzero value overrides it, even a negative one.
                if (createOptions.getMinNumReplicas() != 0) {
                    options.minNumReplicas = createOptions.getMinNumReplicas();
                }
                if (createOptions.getMaxNumReplicas() != 0) {
                    options.maxNumReplicas = createOptions.getMaxNumReplicas();
                }
                // Checks the merged bounds: min must be positive and no larger than max, and max
                // must not exceed Config.STREAM_MAX_NUM_REPLICAS_UPPPER_BOUND. For example, min 3
                // with max 2 fails because 3 > 2, and min -1 is copied in because it is nonzero,
                // then fails the positive test.
                if (options.minNumReplicas > options.maxNumReplicas || options.minNumReplicas <= 0 || options.maxNumReplicas > Config.STREAM_MAX_NUM_REPLICAS_UPPPER_BOUND) {
                    status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "Invalid min_num_replicas and max num replicas in create options");
                    LOG.warn("Fail to create stream, invalid min num replicas and max num replicas in create options, request: {}", request.toString());
                    return;
                }
            }
            // Options is null here when the request had no CreateOptions.
            this.streamMgr.createStream(request.getPath(), request.getType(), options);
            LOG.info("Create stream success, stream path: {}, stream type: {}", request.getPath(), request.getType().toString());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Removes the stream at a path for a data type; both are required, and no replica options
     * apply.
     */
    @Override
    public void removeStream(RemoveStreamRequest request, StreamObserver<RemoveStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        RemoveStreamResponse.Builder response = RemoveStreamResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to remove stream, request missing path, request: {}", request.toString());
                return;
            }
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing type");
                LOG.warn("Fail to create stream, request missing type, request: {}", request.toString());
                return;
            }
            this.streamMgr.removeStream(request.getPath(), request.getType());
            LOG.info("Remove stream success, stream path: {}, stream type: {}", request.getPath(), request.getType().toString());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Lists the streams of one data type only; there is no path filter, and the type must not be
     * INVALID_DATA_TYPE.
     */
    @Override
    public void listStreams(ListStreamsRequest request, StreamObserver<ListStreamsResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        ListStreamsResponse.Builder response = ListStreamsResponse.newBuilder();
        try {
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing type");
                LOG.warn("Fail to list streams, request missing type, request: {}", request.toString());
                return;
            }
            List<Stream> streams = this.streamMgr.listStreams(request.getType());
            for (Stream stream : streams) {
                // Each Stream is turned into its protobuf metadata, in the order StreamMgr returns
                // them.
                response.addStreamMetadata(stream.toProtobuf());
            }
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Opens a stream for a client and replies with the stream's metadata; the createIfNotExist
     * flag and any options are passed to StreamMgr. Client id, path and type are all required.
     */
    @Override
    public void openStream(OpenStreamRequest request, StreamObserver<OpenStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        OpenStreamResponse.Builder response = OpenStreamResponse.newBuilder();
        try {
            // Checks run in order and stop at the first failure, so a request missing both client
            // id and path reports only the missing client id.
            if (request.getClientId().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing client id");
                LOG.warn("Fail to open stream, request missing client id, request: {}", request.toString());
                return;
            }
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to open stream, request missing path, request: {}", request.toString());
                return;
            }
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing type");
                LOG.warn("Fail to open stream, request missing type, request: {}", request.toString());
                return;
            }
            // Same parsing and bounds check as in createStream, and it runs even when
            // createIfNotExist is false.
            Stream.Options options = null;
            if (request.hasCreateOptions()) {
                options = new Stream.Options();
                CreateOptions createOptions = request.getCreateOptions();
                if (createOptions.getMinNumReplicas() != 0) {
                    options.minNumReplicas = createOptions.getMinNumReplicas();
                }
                if (createOptions.getMaxNumReplicas() != 0) {
                    options.maxNumReplicas = createOptions.getMaxNumReplicas();
                }
                if (options.minNumReplicas > options.maxNumReplicas || options.minNumReplicas <= 0 || options.maxNumReplicas > Config.STREAM_MAX_NUM_REPLICAS_UPPPER_BOUND) {
                    status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "Invalid min_num_replicas and max num replicas in create options");
                    LOG.warn("Fail to open stream, invalid min num replicas and max num replicas in create options, request: {}", request.toString());
                    return;
                }
            }
            // closeStream and extendStream later identify a stream by a numeric stream id plus the
            // client id, unlike the path and type used here.
            Stream stream = this.streamMgr.openStream(request.getClientId(), request.getPath(), request.getType(), request.getCreateIfNotExist(), options);
            response.setStreamMetadata(stream.toProtobuf());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Closes a stream a client holds, reporting its active extent and where that extent ends.
     * Client id, stream id, active extent id and end position are all required, and zero counts as
     * missing for each numeric field.
     */
    @Override
    public void closeStream(CloseStreamRequest request, StreamObserver<CloseStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        CloseStreamResponse.Builder response = CloseStreamResponse.newBuilder();
        try {
            if (request.getClientId().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing client id");
                LOG.warn("Fail to close stream, request missing client id, request: {}", request.toString());
                return;
            }
            // A stream id of 0 is treated as unset, so no stream with id 0 can be closed through
            // this call.
            if (request.getStreamId() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing stream id");
                LOG.warn("Fail to close stream, request missing stream id, request: {}", request.toString());
                return;
            }
            if (request.getActiveExtentId() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing active extent id");
                LOG.warn("Fail to close stream, request missing active extent id, request: {}", request.toString());
                return;
            }
            // An end position of 0 counts as missing, so a request whose active extent ends at
            // position 0 is rejected here before StreamMgr sees it.
            if (request.getActiveExtentEndPosition() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing active extent end position");
                LOG.warn("Fail to close stream, request missing active extent end position, request: {}", request.toString());
                return;
            }
            this.streamMgr.closeStream(request.getClientId(), request.getStreamId(), request.getActiveExtentId(), request.getActiveExtentEndPosition());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Closes a stream by path and type without a client id. StreamMgr reports the outcome through
     * a callback, and the callback sends the reply on the same observer.
     */
    @Override
    public void forceCloseStream(ForceCloseStreamRequest request, StreamObserver<ForceCloseStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        ForceCloseStreamResponse.Builder response = ForceCloseStreamResponse.newBuilder();
        try {
            // Force close identifies the stream by path and type, not by the stream id that
            // closeStream uses.
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to force close stream, request missing path, request: {}", request.toString());
                return;
            }
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing type");
                LOG.warn("Fail to force close stream, request missing type, request: {}", request.toString());
                return;
            }
            // The callback builds and sends a fresh reply: OK when it gets null, otherwise the
            // status of the StarException it is given. The outer status stays at the default on
            // this path, so the finally block returns without sending a second reply.
            this.streamMgr.forceCloseStream(request.getPath(), request.getType(), starException -> {
                StarStatus st = StatusFactory.getStatus();
                ForceCloseStreamResponse.Builder res = ForceCloseStreamResponse.newBuilder();
                if (starException != null) {
                    LOG.warn("Fail to force close stream, error: {}", starException.toString());
                    st = starException.toStatus();
                }
                res.setStatus(st);
                responseObserver.onNext(res.build());
                responseObserver.onCompleted();
            });
        } catch (StarException exception) {
            // A StarException thrown by the call itself, rather than passed to the callback, lands
            // here, and the finally block then sends the error reply.
            status = exception.toStatus();
        } finally {
            // on success the callback above sends the response
            if (status.getStatusCode() == StatusCode.OK) {
                return;
            }
            // Reached only after a failed field check or a caught StarException, the cases in
            // which the callback has not been given the observer to answer on.
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Passes the client's current active extent and its end position to StreamMgr, and replies
     * with the ExtentMetadata that StreamMgr returns as the new active extent. It requires the
     * same four fields as closeStream.
     */
    @Override
    public void extendStream(ExtendStreamRequest request, StreamObserver<ExtendStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        ExtendStreamResponse.Builder response = ExtendStreamResponse.newBuilder();
        try {
            if (request.getClientId().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing client id");
                LOG.warn("Fail to extend stream, request missing client id, request: {}", request.toString());
                return;
            }
            // Stream id, active extent id and end position are each refused at 0, matching
            // closeStream's checks one for one.
            if (request.getStreamId() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing stream id");
                LOG.warn("Fail to extend stream, request missing stream id, request: {}", request.toString());
                return;
            }
            if (request.getActiveExtentId() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing active extent id");
                LOG.warn("Fail to extend stream, request missing active extent id, request: {}", request.toString());
                return;
            }
            if (request.getActiveExtentEndPosition() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing active extent end position");
                LOG.warn("Fail to extend stream, request missing active extent end position, request: {}", request.toString());
                return;
            }
            // Null means no servers are excluded. Duplicates in the request collapse in the set,
            // so ids [5, 5, 7] become {5, 7}.
            Set<Long> excludedExtentServers = null;
            List<Long> excludedExtentServersList = request.getExcludedExtentServersList();
            // An empty list is passed on as null rather than as an empty set.
            if (excludedExtentServersList != null && !excludedExtentServersList.isEmpty()) {
                excludedExtentServers = new HashSet<>(excludedExtentServersList);
            }
            ExtentMetadata newActiveExtent = this.streamMgr.extendStream(request.getClientId(), request.getStreamId(), request.getActiveExtentId(), request.getActiveExtentEndPosition(), excludedExtentServers);
            response.setNewActiveExtent(newActiveExtent);
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Reports a stream's active extent id and end position, keyed by stream id and data type
     * rather than a client id; all four fields are required.
     */
    @Override
    public void checkinStream(CheckinStreamRequest request, StreamObserver<CheckinStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        CheckinStreamResponse.Builder response = CheckinStreamResponse.newBuilder();
        try {
            if (request.getStreamId() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing stream id");
                LOG.warn("Fail to checkin stream, request missing stream id, request: {}", request.toString());
                return;
            }
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing client id");
                LOG.warn("Fail to checkin stream, request missing client id, request: {}", request.toString());
                return;
            }
            if (request.getActiveExtentId() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing active extent id");
                LOG.warn("Fail to checkin stream, request missing active extent id, request: {}", request.toString());
                return;
            }
            if (request.getActiveExtentEndPosition() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing active extent end position");
                LOG.warn("Fail to checkin stream, request missing active extent end position, request: {}", request.toString());
                return;
            }
            // Replies with only a status; nothing StreamMgr computes comes back to the caller.
            this.streamMgr.checkinStream(request.getStreamId(), request.getType(), request.getActiveExtentId(), request.getActiveExtentEndPosition());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Purges a stream up to a requested position. The reply carries the position that StreamMgr
     * returns, not the one taken from the request.
     */
    @Override
    public void purgeStream(PurgeStreamRequest request, StreamObserver<PurgeStreamResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        PurgeStreamResponse.Builder response = PurgeStreamResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to purge stream, request missing path, request: {}", request.toString());
                return;
            }
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing type");
                LOG.warn("Fail to purge stream, request missing type, request: {}", request.toString());
                return;
            }
            // Position 0 counts as missing, so a purge request with position 0 is refused here.
            if (request.getPosition() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing position");
                LOG.warn("Fail to purge stream, request missing position, request: {}", request.toString());
                return;
            }
            long purgePosition = this.streamMgr.purgeStream(request.getPath(), request.getType(), request.getPosition());
            // Set only on success; when StreamMgr throws, the reply's position stays at its proto
            // default of zero.
            response.setPosition(purgePosition);
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Looks up one stream by path and type and replies with its metadata; unlike openStream it
     * takes no client id or create options.
     */
    @Override
    public void queryStreamMeta(QueryStreamMetaRequest request, StreamObserver<QueryStreamMetaResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        QueryStreamMetaResponse.Builder response = QueryStreamMetaResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to query stream meta, request missing path, request: {}", request.toString());
                return;
            }
            if (request.getType() == DataType.INVALID_DATA_TYPE) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing type");
                LOG.warn("Fail to query stream meta, request missing type, request: {}", request.toString());
                return;
            }
            Stream stream = this.streamMgr.getStream(request.getPath(), request.getType());
            // If getStream throws StarException, no metadata is set and only the error status goes
            // back.
            response.setStreamMetadata(stream.toProtobuf());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Renews a client's lease using a heartbeat sequence number and the check-ins carried with it.
     * Client id and a nonzero sequence are required.
     */
    @Override
    public void renewLease(RenewLeaseRequest request, StreamObserver<RenewLeaseResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        RenewLeaseResponse.Builder response = RenewLeaseResponse.newBuilder();
        try {
            if (request.getClientId().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing client id");
                LOG.warn("Fail to renew lease, request missing client id, request: {}", request.toString());
                return;
            }
            // Only 0 is refused, so any other value passes this check, including a negative one.
            if (request.getHeartbeatSeq() == 0L) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing heartbeat seq");
                LOG.warn("Fail to renew lease, request missing heartbeat seq, request: {}", request.toString());
                return;
            }
            // These entries do not go through the field checks in checkinStream; they reach
            // StreamMgr as received, and the list may be empty.
            List<CheckinStreamRequest> checkins = request.getCheckinsList();
            this.streamMgr.renewLease(request.getClientId(), request.getHeartbeatSeq(), checkins);
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Lists every lease StreamMgr returns, converted to protobuf; no request field is read.
     */
    @Override
    public void listLeases(ListLeasesRequest request, StreamObserver<ListLeasesResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        ListLeasesResponse.Builder response = ListLeasesResponse.newBuilder();
        try {
            List<Lease> leases = this.streamMgr.listLeases();
            for (Lease lease : leases) {
                response.addLeases(lease.toProtobuf());
            }
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Not handled in this class: the call goes to the generated base method.
     */
    @Override
    public void extentServerReport(ExtentServerReportRequest request, StreamObserver<ExtentServerReportResponse> response) {
        super.extentServerReport(request, response);
    }

    /**
     * Creates an inline file at a path; the request sends no initial value, and the path must be
     * non-empty.
     */
    @Override
    public void createInlineFile(CreateInlineFileRequest request, StreamObserver<CreateInlineFileResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        CreateInlineFileResponse.Builder response = CreateInlineFileResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to create inline file, request missing path, request: {}", request.toString());
                return;
            }
            this.streamMgr.createInlineFile(request.getPath());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Removes the inline file at a path; only the path is checked.
     */
    @Override
    public void removeInlineFile(RemoveInlineFileRequest request, StreamObserver<RemoveInlineFileResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        RemoveInlineFileResponse.Builder response = RemoveInlineFileResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to remove inline file, request missing path, request: {}", request.toString());
                return;
            }
            this.streamMgr.removeInlineFile(request.getPath());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Returns every inline file StreamMgr lists. These are already protobuf InlineFile messages,
     * so they are added without the toProtobuf step used for servers, streams and leases.
     */
    @Override
    public void listInlineFiles(ListInlineFilesRequest request, StreamObserver<ListInlineFilesResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        ListInlineFilesResponse.Builder response = ListInlineFilesResponse.newBuilder();
        try {
            List<InlineFile> inlineFiles = this.streamMgr.listInlineFiles();
            for (InlineFile inlineFile : inlineFiles) {
                response.addInlineFiles(inlineFile);
            }
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Hands the path, the expected old value and the new value to StreamMgr's compare-and-write;
     * the path and both values must be non-empty.
     */
    @Override
    public void compareAndWriteInlineFile(CompareAndWriteInlineFileRequest request, StreamObserver<CompareAndWriteInlineFileResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        CompareAndWriteInlineFileResponse.Builder response = CompareAndWriteInlineFileResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to compare and write inline file, request missing path, request: {}", request.toString());
                return;
            }
            // Unlike writeInlineFile, both values must be non-empty here, so this call can neither
            // expect an empty current value nor write an empty one.
            if (request.getOldValue().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing old value");
                LOG.warn("Fail to compare and write inline file, request missing old value, request: {}", request.toString());
                return;
            }
            if (request.getNewValue().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing new value");
                LOG.warn("Fail to compare and write inline file, request missing new value, request: {}", request.toString());
                return;
            }
            // toByteArray copies each ByteString into a new array before StreamMgr gets it.
            this.streamMgr.compareAndWriteInlineFile(request.getPath(), request.getOldValue().toByteArray(), request.getNewValue().toByteArray());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Returns the inline file's bytes at a path; only the path is checked.
     */
    @Override
    public void readInlineFile(ReadInlineFileRequest request, StreamObserver<ReadInlineFileResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        ReadInlineFileResponse.Builder response = ReadInlineFileResponse.newBuilder();
        try {
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to remove inline file, request missing path, request: {}", request.toString());
                return;
            }
            byte[] value = this.streamMgr.readInlineFile(request.getPath());
            // copyFrom copies the array, so the reply holds its own bytes, separate from the array
            // StreamMgr returned.
            response.setValue(ByteString.copyFrom(value));
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

    /**
     * Overwrites the inline file's value with no compare step; unlike compareAndWriteInlineFile,
     * only the path is required.
     */
    @Override
    public void writeInlineFile(WriteInlineFileRequest request, StreamObserver<WriteInlineFileResponse> responseObserver) {
        StarStatus status = StatusFactory.getStatus();
        WriteInlineFileResponse.Builder response = WriteInlineFileResponse.newBuilder();
        try {
            // Any value is written as given, an empty one too.
            if (request.getPath().isEmpty()) {
                status = StatusFactory.getStatus(StatusCode.INVALID_ARGUMENT, "missing path");
                LOG.warn("Fail to write inline file, request missing path, request: {}", request.toString());
                return;
            }
            // An unset value field reads as an empty ByteString and becomes a zero-length array
            // here.
            this.streamMgr.writeInlineFile(request.getPath(), request.getValue().toByteArray());
        } catch (StarException exception) {
            status = exception.toStatus();
        } finally {
            response.setStatus(status);
            responseObserver.onNext(response.build());
            responseObserver.onCompleted();
        }
    }

}
