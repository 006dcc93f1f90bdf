/*
 * Hands out increasing long ids, starting at 1, safely across threads through an atomic counter.
 */
package com.sydalor.starlog.common;

import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator {
    final private AtomicLong currentId = new AtomicLong(0);

    public long getNextId() {
        return currentId.incrementAndGet();
    }
}
