/*
 * Keeps one stream's metadata: its extents ordered by begin position, the purge and end positions,
 * a metadata version, and the lease whose presence marks the stream open. The open, close, extend,
 * checkin and purge methods each take the write lock, validate the extents, update positions,
 * increment metaVersion and send StreamMgrJournal a StreamOp that carries only the fields that
 * operation changed. Open appends an ACTIVE extent after sealed ones, extend seals it and appends
 * the next, and close seals it and drops the lease. The callback form of close first asks each
 * replica server for the active extent's size and then calls the position-based close.
 */
package com.sydalor.starlog.stream;

import com.sydalor.exception.FailedPreconditionStarException;
import com.sydalor.exception.InternalErrorStarException;
import com.sydalor.exception.InvalidArgumentStarException;
import com.sydalor.exception.StarException;
import com.sydalor.starlog.extentserver.ExtentServer;
import com.sydalor.starlog.journal.StreamMgrJournal;
import com.sydalor.starlog.lease.Lease;
import com.sydalor.starlog.proto.CreateOptions;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.ExtentMetadata;
import com.sydalor.starlog.proto.ExtentState;
import com.sydalor.starlog.proto.StreamMetadata;
import com.sydalor.starlog.proto.StreamOp;
import com.sydalor.starlog.proto.StreamOpType;
import com.sydalor.starlog.util.Config;
import com.sydalor.util.LockCloseable;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Stream {
    private static final Logger LOG = LogManager.getLogger(Stream.class);

    /**
     * Replica count bounds for the stream, initialised from Config defaults and sent out as
     * CreateOptions in metadata snapshots.
     */
    public static class Options {
        public int minNumReplicas = Config.DEFAULT_STREAM_MIN_NUM_REPLICAS;
        public int maxNumReplicas = Config.DEFAULT_STREAM_MAX_NUM_REPLICAS;

        public CreateOptions toProtobuf() {
            CreateOptions.Builder createOptions = CreateOptions.newBuilder();
            createOptions.setMinNumReplicas(minNumReplicas);
            createOptions.setMaxNumReplicas(maxNumReplicas);
            return createOptions.build();
        }
    }

    private final long id;
    private final String path;
    private final DataType type;

    private final Options options;

    private final ReentrantReadWriteLock lock;
    /**
     * Keyed by each extent's begin position, so the last entry is the newest extent, and it is
     * ACTIVE while the stream is open; an extent that received no data shares its key with the
     * next one.
     */
    private final TreeMap<Long, Extent> extents;
    /**
     * Data before this position is discarded; purge only moves it forward and never past
     * endPosition.
     */
    private long purgePosition;
    /**
     * Highest known data position; close, extend and checkin ignore smaller values, so it never
     * moves backward.
     */
    private long endPosition;
    /**
     * Incremented on every metadata change and written into each journaled StreamOp.
     */
    private long metaVersion;

    /**
     * A non-null lease means the stream is open; the atomic reference lets isOpen and isClose read
     * it without taking the lock.
     */
    private final AtomicReference<Lease> lease;

    public Stream(long id, String path, DataType type, Options options) {
        this.lock = new ReentrantReadWriteLock();
        this.extents = new TreeMap<Long, Extent>();
        this.purgePosition = 0;
        this.endPosition = 0;
        this.metaVersion = 0;
        this.lease = new AtomicReference<>(null);
        this.id = id;
        this.path = path;
        this.type = type;
        // A null options argument gives the Config defaults.
        if (options != null) {
            this.options = options;
        } else {
            this.options = new Options();
        }
    }

    public long getId() {
        return this.id;
    }

    public String getPath() {
        return this.path;
    }

    public DataType getType() {
        return this.type;
    }

    public Options getOptions() {
        return options;
    }

    public Lease getLease() {
        return this.lease.get();
    }

    public StreamMetadata toProtobuf() {
        StreamMetadata.Builder streamMetadata = StreamMetadata.newBuilder();
        // The read lock makes the positions, version and extent list one consistent snapshot.
        try (LockCloseable l = new LockCloseable(lock.readLock())) {
            streamMetadata.setId(id);
            streamMetadata.setPath(path);
            streamMetadata.setType(type);
            streamMetadata.setPurgePosition(purgePosition);
            streamMetadata.setEndPosition(endPosition);
            streamMetadata.setMetaVersion(metaVersion);
            for (Extent extent : extents.values()) {
                streamMetadata.addExtents(extent.toProtobuf());
            }
            streamMetadata.setOptions(options.toProtobuf());
            return streamMetadata.build();
        }
    }

    public void open(Extent activeExtent, Lease lease) {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            if (isOpen()) {
                throw new FailedPreconditionStarException("Stream path: {} is already opened", path);
            }
            // Only the last extent can be unsealed, so checking it proves that no extent is still
            // ACTIVE.
            if (!extents.isEmpty() && !extents.lastEntry().getValue().isSealed()) {
                throw new InternalErrorStarException("Last extent is not sealed");
            }
            activeExtent.setState(ExtentState.ACTIVE);
            // The new extent begins exactly where the stream's data currently ends.
            activeExtent.setBeginPosition(endPosition);
            Extent preExtent = extents.put(activeExtent.getBeginPosition(), activeExtent);
            // A previous extent at the same key began at the current end and never held data, so
            // it is removed from its replica servers. Example: extents {0: A sealed} with
            // endPosition 0 means A is empty, and the new extent replaces it at key 0.
            if (preExtent != null) {
                LOG.warn("Stream path: {} find an empty extent id: {}, begin position: {}",
                        path, preExtent.getId(), preExtent.getBeginPosition());
                cleanExtent(preExtent);
            }
            if (extents.lastKey() != activeExtent.getBeginPosition()) {
                throw new InternalErrorStarException("Active extent is not last extent");
            }
            this.lease.set(lease);
            ++metaVersion;

            // The journal entry records only the new active extent, the new version and the lease.
            StreamOp.Builder streamOp = StreamOp.newBuilder();
            streamOp.setOp(StreamOpType.OPEN_STREAM);
            StreamMetadata.Builder stream = StreamMetadata.newBuilder();
            stream.addExtents(activeExtent.toProtobuf());
            stream.setMetaVersion(metaVersion);
            streamOp.setStream(stream.build());
            streamOp.setLease(lease.toProtobuf());
            StreamMgrJournal.logStreamOp(streamOp.build());
        }
    }

    public void close(long activeExtentId, long endPosition) {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            if (isClose()) {
                throw new FailedPreconditionStarException("Stream path: {} is already closed", path);
            }
            if (extents.isEmpty()) {
                throw new InternalErrorStarException("Extents in opened stream is empty");
            }
            // While the stream is open, the last extent must be the ACTIVE one.
            Extent activeExtent = extents.lastEntry().getValue();
            if (!activeExtent.isActive()) {
                throw new InternalErrorStarException("Last extent in opened stream is not active");
            }
            if (activeExtent.getId() != activeExtentId) {
                throw new InvalidArgumentStarException(
                        "Stream path: {} current active extent id: {}, given active extent id: {}",
                        path, activeExtent.getId(), activeExtentId);
            }
            // A smaller end position than the recorded one is logged and ignored, so endPosition
            // stays the same.
            if (endPosition < this.endPosition) {
                LOG.warn("Stream path: {} current end position: {}, given end position: {}",
                        path, this.endPosition, endPosition);
            } else {
                this.endPosition = endPosition;
            }
            // Sealing the extent and clearing the lease together make the stream closed.
            activeExtent.setState(ExtentState.SEALED);
            this.lease.set(null);
            ++metaVersion;

            StreamOp.Builder streamOp = StreamOp.newBuilder();
            streamOp.setOp(StreamOpType.CLOSE_STREAM);
            StreamMetadata.Builder stream = StreamMetadata.newBuilder();
            ExtentMetadata.Builder extent = ExtentMetadata.newBuilder();
            extent.setId(activeExtentId);
            stream.addExtents(extent.build());
            stream.setEndPosition(this.endPosition);
            stream.setMetaVersion(metaVersion);
            streamOp.setStream(stream.build());
            StreamMgrJournal.logStreamOp(streamOp.build());
        }
    }

    /**
     * Closes asynchronously: each replica server inactivates the active extent and reports its
     * size, the last reply decides the end position, the stream is closed through close(id,
     * endPosition), and then every replica is told to seal at that size. The callback gets the
     * error or the final end position.
     */
    public void close(BiConsumer<StarException, Long> callback) {
        try (LockCloseable l = new LockCloseable(lock.readLock())) {
            if (isClose()) {
                throw new FailedPreconditionStarException("Stream path: {} is already closed", path);
            }
            if (extents.isEmpty()) {
                throw new InternalErrorStarException("Extents in opened stream is empty");
            }
            Extent activeExtent = extents.lastEntry().getValue();
            if (!activeExtent.isActive()) {
                throw new InternalErrorStarException("Last extent in opened stream is not active");
            }
            // Shared across reply handlers: counter counts replies, whether or not they succeeded,
            // and minSize keeps the smallest reported size, so the chosen size is one that every
            // successful replica holds.
            AtomicInteger counter = new AtomicInteger(0);
            AtomicLong minSize = new AtomicLong(Long.MAX_VALUE);
            List<ExtentServer> extentServers = activeExtent.getReplicaServers();
            for (ExtentServer extentServer : extentServers) {
                extentServer.inactivateExtent(activeExtent.getId(), type, (e, extentSize) -> {
                    if (e == null) {
                        minSize.updateAndGet(x -> (x < extentSize) ? x : extentSize);
                    } else {
                        LOG.warn("Fail to inactivate extent, error: {}", e.toString());
                    }
                    // Only the handler that sees the last reply goes on to decide the size; the
                    // earlier ones return here.
                    if (counter.incrementAndGet() < extentServers.size()) {
                        return;
                    }
                    long activeExtentSize = minSize.get();
                    // Replies arrive on other threads, so the end position is read under the lock.
                    long endPosition;
                    try (LockCloseable l2 = new LockCloseable(lock.readLock())) {
                        endPosition = this.endPosition;
                    }
                    // Long.MAX_VALUE means no replica reported a size. That is an error if data is
                    // known past the extent's begin position; otherwise the extent is taken to be
                    // empty.
                    if (activeExtentSize == Long.MAX_VALUE) {
                        if (endPosition > activeExtent.getBeginPosition()) {
                            LOG.warn("Fail to decide active extent size, extent id: {}", activeExtent.getId());
                            callback.accept(new InternalErrorStarException("Fail to decide active extent size"), 0L);
                            return;
                        } else {
                            activeExtentSize = 0;
                            LOG.warn("Decided active extent size 0, extent id: {}", activeExtent.getId());
                        }
                    }
                    // Example: begin 100, replicas report 30 and 25, so the size is 25 and the
                    // candidate is 125; if a checkin already recorded 130, the result is 130.
                    long activeExtentEndPosition = Math.max(activeExtentSize + activeExtent.getBeginPosition(), endPosition);
                    try {
                        // This takes the write lock from a reply thread. Its failures go to the
                        // callback, and no seal requests are then sent.
                        close(activeExtent.getId(), activeExtentEndPosition);
                        callback.accept(null, activeExtentEndPosition);
                    } catch (StarException ex) {
                        callback.accept(ex, 0L);
                        return;
                    }
                    // Seal requests go out after the callback has already reported success, and
                    // their failures are only logged.
                    for (ExtentServer es : extentServers) {
                        es.sealExtent(activeExtent.getId(), type, activeExtentSize, (e2) -> {
                            if (e2 != null) {
                                LOG.warn("Fail to seal extent id: {}, error: {}", activeExtent.getId(), e2.toString());
                            }
                        });
                    }
                });
            }
        }
    }

    public boolean isOpen() {
        return lease.get() != null;
    }

    public boolean isClose() {
        return lease.get() == null;
    }

    /**
     * Seals the active extent and appends a new ACTIVE extent from createExtentFunction at the
     * stream's end position, then returns the new extent's metadata.
     */
    public ExtentMetadata extend(long oldActiveExtentId, long endPosition,
                                 Function<Stream, Extent> createExtentFunction) {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            if (isClose()) {
                throw new FailedPreconditionStarException("Stream path: {} is already closed", path);
            }
            if (extents.isEmpty()) {
                throw new InternalErrorStarException("Extents in opened stream is empty");
            }
            Extent oldActiveExtent = extents.lastEntry().getValue();
            if (!oldActiveExtent.isActive()) {
                throw new InternalErrorStarException("Last extent in opened stream is not active");
            }
            // If the given id is the extent just before the active one, the extend has already
            // been done, so the current active extent is returned with no change. This makes
            // repeated extend requests harmless.
            if (oldActiveExtent.getId() != oldActiveExtentId) {
                Map.Entry<Long, Extent> entry = extents.lowerEntry(oldActiveExtent.getBeginPosition());
                if (entry != null && entry.getValue().getId() == oldActiveExtentId) {
                    return oldActiveExtent.toProtobuf();
                }
                throw new InvalidArgumentStarException(
                        "Stream path: {} current active extent id: {}, given active extent id: {}",
                        path, oldActiveExtent.getId(), oldActiveExtentId);
            }

            // The new extent is created before any state changes, so an exception from the factory
            // leaves the stream as it was.
            Extent newActiveExtent = createExtentFunction.apply(oldActiveExtent.getStream());

            if (endPosition < this.endPosition) {
                LOG.warn("Stream path: {} current end position: {}, given end position: {}",
                        path, this.endPosition, endPosition);
            } else {
                this.endPosition = endPosition;
            }
            oldActiveExtent.setState(ExtentState.SEALED);

            newActiveExtent.setState(ExtentState.ACTIVE);
            // Uses the updated endPosition, so a stale smaller argument still places the new
            // extent at the recorded end.
            newActiveExtent.setBeginPosition(this.endPosition);
            Extent preExtent = extents.put(newActiveExtent.getBeginPosition(), newActiveExtent);
            // As in open, an extent already at this key held no data and is removed from its
            // replica servers.
            if (preExtent != null) {
                LOG.warn("Stream path: {} find an empty extent id: {}, begin position: {}",
                        path, preExtent.getId(), preExtent.getBeginPosition());
                cleanExtent(preExtent);
            }
            if (extents.lastKey() != newActiveExtent.getBeginPosition()) {
                throw new InternalErrorStarException("Active extent is not last extent");
            }
            ++metaVersion;

            StreamOp.Builder streamOp = StreamOp.newBuilder();
            streamOp.setOp(StreamOpType.EXTEND_STREAM);
            StreamMetadata.Builder stream = StreamMetadata.newBuilder();
            // The journal entry holds both extents so that the seal and the new active extent are
            // recorded in one entry.
            stream.addExtents(oldActiveExtent.toProtobuf());
            stream.addExtents(newActiveExtent.toProtobuf());
            stream.setEndPosition(this.endPosition);
            stream.setMetaVersion(metaVersion);
            streamOp.setStream(stream.build());
            StreamMgrJournal.logStreamOp(streamOp.build());
            return newActiveExtent.toProtobuf();
        }
    }

    public void checkin(long activeExtentId, long endPosition) {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            if (isClose()) {
                throw new FailedPreconditionStarException("Stream path: {} is already closed", path);
            }
            if (extents.isEmpty()) {
                throw new InternalErrorStarException("Extents is empty");
            }
            Extent activeExtent = extents.lastEntry().getValue();
            if (!activeExtent.isActive()) {
                throw new InternalErrorStarException("Last extent is not active");
            }
            if (activeExtent.getId() != activeExtentId) {
                throw new InvalidArgumentStarException(
                        "Stream: {} current active extent id: {}, given active extent id: {}",
                        path, activeExtent.getId(), activeExtentId);
            }
            // Only a larger end position changes state; an equal or smaller one writes no journal
            // entry and leaves the version unchanged.
            if (endPosition > this.endPosition) {
                this.endPosition = endPosition;
                ++metaVersion;

                StreamOp.Builder streamOp = StreamOp.newBuilder();
                streamOp.setOp(StreamOpType.CHECKIN_STREAM);
                StreamMetadata.Builder stream = StreamMetadata.newBuilder();
                stream.setEndPosition(this.endPosition);
                stream.setMetaVersion(metaVersion);
                streamOp.setStream(stream.build());
                StreamMgrJournal.logStreamOp(streamOp.build());
            }
        }
    }

    /**
     * Discards the extents that lie wholly before position and returns the resulting purge
     * position, which is unchanged if position is not past it.
     */
    public long purge(long position) {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            if (position > this.endPosition) {
                throw new InvalidArgumentStarException(
                        "Stream: {} current end position: {}, given purge position: {}",
                        path, this.endPosition, position);
            }
            if (position <= this.purgePosition) {
                return this.purgePosition;
            }
            if (extents.isEmpty()) {
                throw new InternalErrorStarException("Extents is empty");
            }
            this.purgePosition = position;
            // higherEntry finds the first extent that begins after position. The extent before it
            // contains position and is the first one kept.
            Map.Entry<Long, Extent> endEntry = this.extents.higherEntry(position);
            // With no later extent, the last extent is kept unless it is sealed and the purge
            // reaches endPosition, in which case endEntry stays null and every extent is removed.
            // Example: extents at 0, 100 and 200, end 250, purge 150: higherEntry gives 200,
            // lowerEntry gives 100, so the extent at 0 is removed.
            if (endEntry != null || !extents.lastEntry().getValue().isSealed() || this.purgePosition != this.endPosition) {
                if (endEntry == null) {
                    endEntry = extents.lastEntry();
                } else {
                    endEntry = extents.lowerEntry(endEntry.getKey());
                }
            }
            if (endEntry == null) {
                for (Map.Entry<Long, Extent> entry = extents.pollFirstEntry(); entry != null; entry = extents.pollFirstEntry()) {
                    cleanExtent(entry.getValue());
                }
            } else {
                long firstKeptBeginPosition = endEntry.getKey();
                // Removes extents from the front until the first kept one leads the map.
                while (extents.firstKey() != firstKeptBeginPosition) {
                    Extent extent = extents.pollFirstEntry().getValue();
                    cleanExtent(extent);
                }
            }
            // After purging, the first remaining extent must begin at or before the purge
            // position.
            if (!extents.isEmpty() && extents.firstKey() > this.purgePosition) {
                throw new InternalErrorStarException("The begin position of first extent is greater than purge position");
            }
            ++metaVersion;

            StreamOp.Builder streamOp = StreamOp.newBuilder();
            streamOp.setOp(StreamOpType.PURGE_STREAM);
            StreamMetadata.Builder stream = StreamMetadata.newBuilder();
            stream.setPurgePosition(this.purgePosition);
            stream.setMetaVersion(metaVersion);
            streamOp.setStream(stream.build());
            StreamMgrJournal.logStreamOp(streamOp.build());
            return this.purgePosition;
        }
    }

    /**
     * Removes every extent from its servers, empties the map and moves purgePosition up to
     * endPosition, so the stream keeps no data.
     */
    public void cleanExtents() {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            for (Extent extent : extents.values()) {
                cleanExtent(extent);
            }
            extents.clear();
            this.purgePosition = this.endPosition;
            ++this.metaVersion;
        }
    }

    // Remove extent from extent server
    private void cleanExtent(Extent extent) {
        // The extent is detached before the asynchronous removals start. Each replica reports
        // removal on its own, and failures are only logged.
        extent.detach();
        List<ExtentServer> extentServers = extent.getReplicaServers();
        for (ExtentServer extentServer : extentServers) {
            extentServer.removeExtent(extent.getId(), type, (e) -> {
                if (e == null) {
                    LOG.info("Remove extent id: {} from server id: {} success", extent.getId(), extentServer.getId());
                } else {
                    LOG.warn("Fail to remove extent id: {} from server id: {}, error: {}", extent.getId(), extentServer.getId(), e.toString());
                }
            });
        }
    }
}
