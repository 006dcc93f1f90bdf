/*
 * Owns the client leases keyed by client id and a single background thread that periodically
 * sweeps them. The sweep removes each expired lease from the map and, if it still holds streams,
 * reports it to the listener supplied at construction. Callers obtain or create leases through
 * getLease; the map is guarded by a read-write lock while each Lease guards its own state.
 */
package com.sydalor.starlog.lease;

import com.google.common.collect.Maps;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.starlog.util.Config;
import com.sydalor.util.LockCloseable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LeaseMgr {

    private final LeaseExpiredListener leaseExpiredListener;
    private final ScheduledThreadPoolExecutor timer;
    private final ReentrantReadWriteLock lock;
    private final Map<String, Lease> leases;

    public LeaseMgr(LeaseExpiredListener leaseExpiredListener) {
        this.leaseExpiredListener = leaseExpiredListener;
        this.timer = new ScheduledThreadPoolExecutor(1);
        this.lock = new ReentrantReadWriteLock();
        this.leases = Maps.newHashMap();
        // The first sweep runs one heartbeat interval after construction and then repeats at that
        // interval for the life of the executor.
        this.timer.scheduleAtFixedRate(() -> {
            checkExpiredLeases();
        }, Config.CLIENT_LEASE_HEARTBEAT_INTERVAL_MS, Config.CLIENT_LEASE_HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public Lease getLease(String clientId, boolean createIfNotExist) throws NotExistStarException {
        // Fast path under the shared lock; creation happens after it is released.
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            final Lease lease = this.leases.get(clientId);
            if (lease != null) {
                return lease;
            }
        }
        if (createIfNotExist) {
            final Lease lease = new Lease(clientId);
            try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
                // Two callers may both build a Lease here; putIfAbsent keeps whichever got in
                // first, both receive that one, and the other is discarded.
                final Lease preLease = this.leases.putIfAbsent(lease.getClientId(), lease);
                return preLease != null ? preLease : lease;
            }
        }
        throw new NotExistStarException("Client id: {} is not found", clientId);
    }

    public void removeLease(String clientId) throws NotExistStarException {
        try (LockCloseable l = new LockCloseable(this.lock.writeLock())) {
            final Lease lease = this.leases.remove(clientId);
            if (lease == null) {
                throw new NotExistStarException("Client id: {} is not found", clientId);
            }
        }
    }

    public List<Lease> listLeases() {
        try (LockCloseable l = new LockCloseable(this.lock.readLock())) {
            return new ArrayList<>(this.leases.values());
        }
    }

    private void checkExpiredLeases() {
        // Works on a snapshot, so leases can be added or removed by other threads while the sweep
        // runs.
        final List<Lease> leases = listLeases();
        for (Lease lease : leases) {
            if (lease.isExpired()) {
                // Removed before notifying, so a later getLease for this client creates a fresh
                // lease. A lease that is already gone was removed by another caller, and is skipped.
                try {
                    removeLease(lease.getClientId());
                } catch (NotExistStarException e) {
                    continue;
                }

                // An expired lease without streams is dropped silently.
                if (!lease.isEmpty()) {
                    this.leaseExpiredListener.onLeaseExpired(lease);
                }
            }
        }
    }
}
