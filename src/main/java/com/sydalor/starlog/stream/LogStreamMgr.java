/*
 * Registry of log streams, indexed both by path and by id under one read-write lock.
 * createLogStream and removeLogStream take the write lock, write a StreamOp to StreamMgrJournal,
 * then update both maps. The path form of getLogStream can create on a miss: it looks up under the
 * read lock, then inserts under the write lock. Lookups and listing take only the read lock.
 */
package com.sydalor.starlog.stream;

import com.google.common.collect.Maps;
import com.sydalor.exception.AlreadyExistsStarException;
import com.sydalor.exception.InternalErrorStarException;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.starlog.common.IdGenerator;
import com.sydalor.starlog.journal.StreamMgrJournal;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.StreamMetadata;
import com.sydalor.starlog.proto.StreamOp;
import com.sydalor.starlog.proto.StreamOpType;
import com.sydalor.util.LockCloseable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LogStreamMgr {
    private final IdGenerator idGenerator;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Both maps hold the same streams; every change updates both under the write lock so they stay
     * in step.
     */
    private final Map<String, Stream> pathToLogStreams = Maps.newHashMap();
    private final Map<Long, Stream> idToLogStreams = Maps.newHashMap();

    public LogStreamMgr(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    public void createLogStream(String path, Stream.Options options) throws AlreadyExistsStarException {
        try (LockCloseable ignore = new LockCloseable(lock.writeLock())) {
            if (pathToLogStreams.containsKey(path)) {
                throw new AlreadyExistsStarException("Stream path: {} is already exist", path);
            }

            // The id is drawn only after the duplicate check, so a rejected path uses up no id.
            Stream logStream = new Stream(idGenerator.getNextId(), path, DataType.LOG, options);
            StreamOp.Builder streamOp = StreamOp.newBuilder();
            streamOp.setOp(StreamOpType.CREATE_STREAM);
            streamOp.setStream(logStream.toProtobuf());
            // If journaling throws, the stream is never put in the maps.
            StreamMgrJournal.logStreamOp(streamOp.build());

            idToLogStreams.put(logStream.getId(), logStream);
            pathToLogStreams.put(logStream.getPath(), logStream);
        }
    }

    public Stream removeLogStream(String path) throws NotExistStarException {
        try (LockCloseable ignore = new LockCloseable(lock.writeLock())) {
            Stream logStream = pathToLogStreams.get(path);
            if (logStream == null) {
                throw new NotExistStarException("Stream path: {} is not found", path);
            }

            StreamOp.Builder streamOp = StreamOp.newBuilder();
            streamOp.setOp(StreamOpType.REMOVE_STREAM);
            StreamMetadata.Builder stream = StreamMetadata.newBuilder();
            stream.setId(logStream.getId());
            streamOp.setStream(stream.build());
            // As in createLogStream, the maps change only after the journal is written.
            StreamMgrJournal.logStreamOp(streamOp.build());

            // Removing from both maps keeps the path and id indexes in step.
            pathToLogStreams.remove(path);
            idToLogStreams.remove(logStream.getId());
            return logStream;
        }
    }

    public Stream getLogStream(String path, boolean createIfNotExist, Stream.Options createOptions)
            throws NotExistStarException {
        Stream logStream;
        try (LockCloseable ignore = new LockCloseable(lock.readLock())) {
            logStream = pathToLogStreams.get(path);
            if (logStream != null) {
                return logStream;
            }
        }

        // The read lock is already released here, so another thread may register the same path
        // before the write lock below is taken.
        if (!createIfNotExist) {
            throw new NotExistStarException("Stream path: {} is not found", path);
        }

        // Built outside the lock, so an id is drawn even when another thread wins the race and
        // this stream is dropped.
        logStream = new Stream(idGenerator.getNextId(), path, DataType.LOG, createOptions);
        try (LockCloseable ignore = new LockCloseable(lock.writeLock())) {
            // putIfAbsent returns the stream already stored, so two callers racing on one path
            // both get the same Stream.
            Stream preLogStream = pathToLogStreams.putIfAbsent(logStream.getPath(), logStream);
            if (preLogStream != null) {
                return preLogStream;
            }

            // A fresh id should never already be in the id map; a hit means the two maps no longer
            // match.
            preLogStream = idToLogStreams.putIfAbsent(logStream.getId(), logStream);
            if (preLogStream != null) {
                throw new InternalErrorStarException(
                        "Stream {} is in id map but not in path map", logStream.getId());
            }

            StreamOp.Builder streamOp = StreamOp.newBuilder();
            streamOp.setOp(StreamOpType.CREATE_STREAM);
            streamOp.setStream(logStream.toProtobuf());
            // On this path both maps already hold the stream when the journal entry is written.
            StreamMgrJournal.logStreamOp(streamOp.build());

            return logStream;
        }
    }

    public Stream getLogStream(long streamId) throws NotExistStarException {
        try (LockCloseable ignore = new LockCloseable(lock.readLock())) {
            Stream logStream = idToLogStreams.get(streamId);
            if (logStream == null) {
                throw new NotExistStarException("Stream id: {} is not found", streamId);
            }
            return logStream;
        }
    }

    public List<Stream> listLogStreams() {
        try (LockCloseable ignore = new LockCloseable(lock.readLock())) {
            // A copy, so callers can iterate after the read lock is released; order follows the
            // HashMap.
            return new ArrayList<>(idToLogStreams.values());
        }
    }
}
