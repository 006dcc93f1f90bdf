/*
 * Keeps a registry of inline files keyed by path, guarded by one read-write lock so each create,
 * remove, write and compare-and-write is atomic against the others. A path must be created before
 * it can be read or written; a missing path raises NotExistStarException and a duplicate raises
 * AlreadyExistsStarException. Reads and listings take the shared lock and hand back copies, while
 * writes store the caller's array as given.
 */
package com.sydalor.starlog.inlinefile;

import com.google.common.collect.Maps;
import com.sydalor.exception.AlreadyExistsStarException;
import com.sydalor.exception.InvalidArgumentStarException;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.util.LockCloseable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InlineFileMgr {

    private final ReentrantReadWriteLock lock;
    private final Map<String, InlineFile> inlineFiles;

    public InlineFileMgr() {
        this.lock = new ReentrantReadWriteLock();
        // Plain HashMap; every access below goes through the lock.
        this.inlineFiles = Maps.newHashMap();
    }

    public void createInlineFile(String path) {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            // The write lock is held from this check through the insert, so no other creator can
            // get in between and the assert below sees null.
            if (this.inlineFiles.containsKey(path)) {
                throw new AlreadyExistsStarException("Inline file path: {} is already exist", path);
            }
            InlineFile inlineFile = new InlineFile(path);
            InlineFile ret = this.inlineFiles.putIfAbsent(inlineFile.getPath(), inlineFile);
            assert ret == null;
        }
    }

    public void removeInlineFile(String path) {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            // Removing and testing the return value in one step avoids a separate lookup; an
            // unknown path leaves the map unchanged and throws.
            InlineFile ret = this.inlineFiles.remove(path);
            if (ret == null) {
                throw new NotExistStarException("Inline file path: {} is not exist", path);
            }
        }
    }

    public List<com.sydalor.starlog.proto.InlineFile> listInlineFiles() {
        List<com.sydalor.starlog.proto.InlineFile> inlineFiles = new ArrayList<com.sydalor.starlog.proto.InlineFile>();
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            // Each entry is converted while the read lock is held, so the list reflects one
            // consistent moment; its order follows HashMap iteration and is unspecified.
            for (InlineFile inlineFile : this.inlineFiles.values()) {
                inlineFiles.add(inlineFile.toProtobuf());
            }
        }
        return inlineFiles;
    }

    public byte[] readInlineFile(String path) {
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            InlineFile inlineFile = this.inlineFiles.get(path);
            if (inlineFile == null) {
                throw new NotExistStarException("Inline file path: {} is not exist", path);
            }
            // Returns a clone, so a caller changing the result cannot alter the stored value.
            return inlineFile.getValue().clone();
        }
    }

    public void writeInlineFile(String path, byte[] value) {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            InlineFile inlineFile = this.inlineFiles.get(path);
            if (inlineFile == null) {
                throw new NotExistStarException("Inline file path: {} is not exist", path);
            }
            inlineFile.setValue(value);
        }
    }

    public void compareAndWriteInlineFile(String path, byte[] oldValue, byte[] newValue) {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            InlineFile inlineFile = this.inlineFiles.get(path);
            if (inlineFile == null) {
                throw new NotExistStarException("Inline file path: {} is not found", path);
            }
            // Arrays.equals compares contents: a stored {1,2} against a given {1,2} passes,
            // against {1,3} throws, and a mismatch leaves the value untouched.
            if (!Arrays.equals(inlineFile.getValue(), oldValue)) {
                throw new InvalidArgumentStarException("Inline file path: {} value: {}, given old value: {}",
                        path, inlineFile.getValue(), oldValue);
            }
            inlineFile.setValue(newValue);
        }
    }
}
