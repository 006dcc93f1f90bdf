/*
 * Acts as the stream manager's single entry point, passing calls on to the extent server, log
 * stream, lease and inline file managers it builds itself. One IdGenerator is shared by the extent
 * server manager, the log stream manager and the extents created here, so all of their ids come
 * from one source. Stream calls other than DataType.LOG are refused before any manager is touched.
 * A client first opens a stream, which gives it an active extent and registers it on the client's
 * lease. Close, extend and lease renewal then find the stream through that lease by id.
 * forceCloseStream reports its outcome asynchronously through a callback instead of throwing.
 */
package com.sydalor.starlog.streammgr;

import com.sydalor.exception.AlreadyExistsStarException;
import com.sydalor.exception.FailedPreconditionStarException;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.exception.NotImplementedStarException;
import com.sydalor.exception.StarException;
import com.sydalor.starlog.common.IdGenerator;
import com.sydalor.starlog.extentserver.ExtentServer;
import com.sydalor.starlog.extentserver.ExtentServerMgr;
import com.sydalor.starlog.inlinefile.InlineFileMgr;
import com.sydalor.starlog.lease.Lease;
import com.sydalor.starlog.lease.LeaseMgr;
import com.sydalor.starlog.proto.CheckinStreamRequest;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.ExtentMetadata;
import com.sydalor.starlog.proto.InlineFile;
import com.sydalor.starlog.stream.Extent;
import com.sydalor.starlog.stream.LogStreamMgr;
import com.sydalor.starlog.stream.Stream;
import com.sydalor.starlog.stream.StreamLeaseExpiredListener;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamMgr {
    private static final Logger LOG = LogManager.getLogger(StreamMgr.class);
    /**
     * Shared with both sub-managers in the constructor and read directly when openStream and
     * extendStream create extents.
     */
    private final IdGenerator idGenerator;
    private final ExtentServerMgr extentServerMgr;
    private final LogStreamMgr logStreamMgr;
    private final LeaseMgr leaseMgr;
    private final InlineFileMgr inlineFileMgr;

    public StreamMgr() {
        this.idGenerator = new IdGenerator();
        this.extentServerMgr = new ExtentServerMgr(idGenerator);
        this.logStreamMgr = new LogStreamMgr(idGenerator);
        // Each StreamMgr builds its own LeaseMgr, wired to a new StreamLeaseExpiredListener.
        this.leaseMgr = new LeaseMgr(new StreamLeaseExpiredListener());
        this.inlineFileMgr = new InlineFileMgr();
    }

    // add an extentserver.
    public long addExtentServer(String address) throws AlreadyExistsStarException {
        return extentServerMgr.addExtentServer(address);
    }

    // remove an extentserver.
    public void removeExtentServer(String address) throws NotExistStarException {
        extentServerMgr.removeExtentServer(address);
    }

    // list extentservers.
    public List<ExtentServer> listExtentServers() {
        return extentServerMgr.listExtentServers();
    }

    public void createStream(String path, DataType type, Stream.Options options) throws AlreadyExistsStarException {
        // only log stream is supported
        if (type != DataType.LOG) {
            throw new NotImplementedStarException("not implemented");
        }

        logStreamMgr.createLogStream(path, options);
    }

    public void removeStream(String path, DataType type) throws NotExistStarException {
        // only log stream is supported
        if (type != DataType.LOG) {
            throw new NotImplementedStarException("not implemented");
        }

        // removeLogStream hands back the removed stream, and only then are its extents cleaned.
        Stream logStream = logStreamMgr.removeLogStream(path);
        logStream.cleanExtents();
    }

    public Stream getStream(String path, DataType type) throws NotExistStarException {
        // only log stream is supported
        if (type != DataType.LOG) {
            throw new NotImplementedStarException("not implemented");
        }

        // Passing false with null options only looks the stream up, so a missing path is not
        // created here.
        return logStreamMgr.getLogStream(path, false, null);
    }

    public List<Stream> listStreams(DataType type) {
        // only log stream is supported
        if (type != DataType.LOG) {
            throw new NotImplementedStarException("not implemented");
        }

        return logStreamMgr.listLogStreams();
    }

    public Stream openStream(
            String clientId, String path, DataType type, boolean createIfNotExist, Stream.Options createOptions) {
        // only log stream is supported
        if (type != DataType.LOG) {
            throw new NotImplementedStarException("not implemented");
        }

        // With createIfNotExist set, the stream may be created here using createOptions; otherwise
        // createOptions plays no part.
        Stream stream = logStreamMgr.getLogStream(path, createIfNotExist, createOptions);
        // A stream can be open only once at a time, so a second open of the same path fails,
        // whichever client asks.
        if (stream.isOpen()) {
            throw new FailedPreconditionStarException("Stream path: {} is already opened", path);
        }

        // Replica count is bounded by the stream's own min and max options, and null means no
        // extent server is excluded, unlike in extendStream.
        List<ExtentServer> extentServers = extentServerMgr.pickExtentServers(
                stream.getOptions().minNumReplicas, stream.getOptions().maxNumReplicas, null);
        Extent extent = new Extent(idGenerator.getNextId(), stream);
        extent.setReplicas(extentServers);
        // Passes true here, whereas close, extend and renew pass false for the same lease lookup.
        Lease lease = leaseMgr.getLease(clientId, true);
        // The stream is opened with its first extent before it is added to the lease, so any later
        // lookup by id through the lease finds a stream that is already open.
        stream.open(extent, lease);
        lease.addStream(stream);
        return stream;
    }

    /**
     * The stream is found through the client's lease, so a client can close only a stream it has
     * opened. The client supplies the active extent id and its end position.
     */
    public void closeStream(String clientId, long streamId, long activeExtentId, long activeExtentEndPosition) {
        Lease lease = leaseMgr.getLease(clientId, false);
        Stream stream = lease.getStream(streamId);
        stream.close(activeExtentId, activeExtentEndPosition);
        lease.removeStream(streamId);
    }

    /**
     * Every failure, including a non-LOG type or a failed lookup, goes to the callback instead of
     * being thrown. The method then returns without closing anything.
     */
    public void forceCloseStream(String path, DataType type, Consumer<StarException> callback) {
        // only log stream is supported
        if (type != DataType.LOG) {
            callback.accept(new NotImplementedStarException("not implemented"));
            return;
        }

        Stream stream = null;
        try {
            stream = logStreamMgr.getLogStream(path, false, null);
        } catch (StarException e) {
            callback.accept(e);
            return;
        }

        // A stream with no lease is taken as already closed.
        final Lease lease = stream.getLease();
        if (lease == null) {
            callback.accept(new FailedPreconditionStarException("Stream path: {} is already closed", path));
            return;
        }

        // Id, path and lease are captured as finals so the close callback, which may run later,
        // can use them.
        final long streamId = stream.getId();
        final String streamPath = stream.getPath();
        // The callback receives either an error or the end position. Only on success is the stream
        // removed from the lease, and the caller's callback then gets null. On failure the stream
        // stays on the lease and the error is forwarded.
        stream.close((e, endPosition) -> {
            if (e == null) {
                lease.removeStream(streamId);
                LOG.info("Force close stream success, stream id: {}, path: {}, end position: {}",
                        streamId, streamPath, endPosition);
            } else {
                LOG.warn("Fail to force close stream, stream id: {}, path: {}", streamId, streamPath);
            }

            callback.accept(e);
        });
    }

    public ExtentMetadata extendStream(String clientId, long streamId, long activeExtentId,
                                       long activeExtentEndPosition, Set<Long> excludedExtentServers) {
        Lease lease = leaseMgr.getLease(clientId, false);
        Stream stream = lease.getStream(streamId);
        // Extending a closed stream is refused before any replicas are picked.
        if (stream.isClose()) {
            throw new FailedPreconditionStarException("Stream id: {} is already closed", streamId);
        }

        // Replica picking is deferred into a function so that stream.extend decides whether and
        // when a new extent is made. Each call draws a fresh id and skips the servers the client
        // listed in excludedExtentServers.
        Function<Stream, Extent> createExtentFunction = (s) -> {
            List<ExtentServer> extentServers = extentServerMgr.pickExtentServers(
                    s.getOptions().minNumReplicas, s.getOptions().maxNumReplicas, excludedExtentServers);
            Extent newActiveExtent = new Extent(idGenerator.getNextId(), s);
            newActiveExtent.setReplicas(extentServers);

            return newActiveExtent;
        };

        return stream.extend(activeExtentId, activeExtentEndPosition, createExtentFunction);
    }

    public void checkinStream(long streamId, DataType type, long activeExtentId,
                              long activeExtentEndPosition) {
        // only log stream is supported
        if (type != DataType.LOG) {
            throw new NotImplementedStarException("not implemented");
        }

        // The stream is found by id directly, not through a lease as renewLease does, so no client
        // identity is checked.
        Stream stream = logStreamMgr.getLogStream(streamId);
        stream.checkin(activeExtentId, activeExtentEndPosition);
    }

    public long purgeStream(String path, DataType type, long position) {
        // only log stream is supported
        if (type != DataType.LOG) {
            throw new NotImplementedStarException("not implemented");
        }

        Stream stream = logStreamMgr.getLogStream(path, false, null);
        // Returns whatever stream.purge yields for the given position.
        return stream.purge(position);
    }

    // Renew lease for a client.
    public void renewLease(String clientId, long heartbeatSeq, List<CheckinStreamRequest> checkins) {
        // The lease is renewed with the heartbeat sequence before any checkin is applied.
        Lease lease = leaseMgr.getLease(clientId, false);
        lease.renew(heartbeatSeq);
        // A null checkins list is allowed and means nothing to check in. Each listed stream id
        // must be on this client's lease.
        if (checkins != null) {
            for (CheckinStreamRequest checkin : checkins) {
                Stream stream = lease.getStream(checkin.getStreamId());
                stream.checkin(checkin.getActiveExtentId(), checkin.getActiveExtentEndPosition());
            }
        }
    }

    // list leases.
    public List<Lease> listLeases() {
        return leaseMgr.listLeases();
    }

    public void createInlineFile(String path) {
        inlineFileMgr.createInlineFile(path);
    }

    public void removeInlineFile(String path) {
        inlineFileMgr.removeInlineFile(path);
    }

    public List<InlineFile> listInlineFiles() {
        return inlineFileMgr.listInlineFiles();
    }

    /**
     * Package-private, unlike the other inline file methods, which are public.
     */
    byte[] readInlineFile(String path) {
        return inlineFileMgr.readInlineFile(path);
    }

    public void writeInlineFile(String path, byte[] value) {
        inlineFileMgr.writeInlineFile(path, value);
    }

    /**
     * Both the expected old value and the new value are passed to the inline file manager, which
     * performs the compare.
     */
    public void compareAndWriteInlineFile(String path, byte[] oldValue, byte[] newValue) {
        inlineFileMgr.compareAndWriteInlineFile(path, oldValue, newValue);
    }
}
