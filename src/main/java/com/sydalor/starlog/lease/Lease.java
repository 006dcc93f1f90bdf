/*
 * Tracks one client's liveness and the streams it holds. Heartbeats advance a sequence number and
 * a monotonic timestamp, which isExpired compares against the configured lease duration. One
 * read-write lock guards all mutable state, so toProtobuf captures sequence, timestamp and stream
 * ids together.
 */
package com.sydalor.starlog.lease;

import com.google.common.collect.Maps;
import com.sydalor.exception.AlreadyExistsStarException;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.starlog.proto.LeaseMetadata;
import com.sydalor.starlog.stream.Stream;
import com.sydalor.starlog.util.Config;
import com.sydalor.util.LockCloseable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Lease {

    private final String clientId;
    private final ReentrantReadWriteLock lock;

    private long lastHeartbeatNs;
    private long lastHeartbeatSeq;
    private final Map<Long, Stream> streams;

    public Lease(String clientId) {
        this.clientId = clientId;
        this.lock = new ReentrantReadWriteLock();

        // Starts the expiry clock at construction, so a lease that never receives a heartbeat
        // still expires after the configured duration.
        this.lastHeartbeatNs = System.nanoTime();
        // Sequence 0 means no heartbeat yet; since renew needs a strictly greater value, the first
        // accepted heartbeat must carry at least 1.
        this.lastHeartbeatSeq = 0;
        this.streams = Maps.newHashMap();
    }

    public String getClientId() {
        return this.clientId;
    }

    public void addStream(Stream stream) throws AlreadyExistsStarException {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            // putIfAbsent both checks and inserts, leaving the existing stream in place when the
            // id is taken.
            if (this.streams.putIfAbsent(stream.getId(), stream) != null) {
                throw new AlreadyExistsStarException("Stream id {} is already exist", stream.getId());
            }
        }
    }

    public void removeStream(long streamId) throws NotExistStarException {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            if (this.streams.remove(streamId) == null) {
                throw new NotExistStarException("Stream id {} is not exist", streamId);
            }
        }
    }

    public Stream getStream(long streamId) throws NotExistStarException {
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            final Stream stream = this.streams.get(streamId);
            if (stream == null) {
                throw new NotExistStarException("Stream id {} is not exist", streamId);
            }
            return stream;
        }
    }

    public List<Stream> listStreams() {
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            // Returns a snapshot copy so callers can iterate without holding the lock.
            return new ArrayList<>(this.streams.values());
        }
    }

    public boolean isEmpty() {
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            return this.streams.isEmpty();
        }
    }

    public void renew(long heartbeatSeq) {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            // Stale or repeated heartbeats are ignored: with last seq 5, seq 5 or 3 changes
            // nothing, while seq 6 records 6 and resets the clock.
            if (heartbeatSeq <= this.lastHeartbeatSeq) {
                return;
            }
            this.lastHeartbeatSeq = heartbeatSeq;
            this.lastHeartbeatNs = System.nanoTime();
        }
    }

    public boolean isExpired() {
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            // Converts the millisecond duration to nanoseconds to match nanoTime; for example 3000
            // ms becomes 3,000,000,000 ns past the last heartbeat.
            return System.nanoTime() > this.lastHeartbeatNs + Config.CLIENT_LEASE_EXPIRED_DURATION_MS * 1000000L;
        }
    }

    public LeaseMetadata toProtobuf() {
        final LeaseMetadata.Builder builder = LeaseMetadata.newBuilder();
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            builder.setClientId(this.clientId);
            builder.setLastHeartbeatSeq(this.lastHeartbeatSeq);
            // This is a nanoTime reading, meaningful only for comparison within the same JVM, not
            // a wall-clock time.
            builder.setLastHeartbeatTp(this.lastHeartbeatNs);
            for (Stream stream : this.streams.values()) {
                builder.addStreams(stream.getId());
            }
        }
        return builder.build();
    }
}
