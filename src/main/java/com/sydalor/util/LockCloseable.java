package com.sydalor.util;

import java.util.concurrent.locks.Lock;

/**
 * Takes the lock when built and releases it on close, for use in try-with-resources.
 */
public class LockCloseable implements AutoCloseable {
    private final Lock lock;

    public LockCloseable(Lock lock) {
        this.lock = lock;
        this.lock.lock();
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
