/*
 * Registers extent servers by address, giving each a fresh id from the supplied IdGenerator, and
 * picks servers for replica placement in round-robin fashion. A single read-write lock guards both
 * the server map and the last-picked id. Picking takes the write lock because it updates that id.
 * Each pick resumes just after the previously last-picked server in the map's iteration order and
 * wraps around to the start.
 */
package com.sydalor.starlog.extentserver;

import com.google.common.collect.Maps;
import com.sydalor.exception.AlreadyExistsStarException;
import com.sydalor.exception.NotExistStarException;
import com.sydalor.exception.ResourceExhaustedStarException;
import com.sydalor.starlog.common.IdGenerator;
import com.sydalor.util.LockCloseable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ExtentServerMgr {
    private final IdGenerator idGenerator;
    final private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Keyed by server id; addExtentServer keeps addresses unique by scanning every entry.
     */
    private final Map<Long, ExtentServer> extentServers = Maps.newHashMap();
    /**
     * Starts at 0, which no id from IdGenerator matches, so the first pick begins at the map's
     * first entry.
     */
    private long lastPickedExtentServerId = 0L;


    public ExtentServerMgr(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    public long addExtentServer(String address) throws AlreadyExistsStarException {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            // Throwing inside the lambda leaves forEach, and try-with-resources still releases the
            // write lock; an id is drawn only once the address is known to be new.
            extentServers.forEach((k, v) -> {
                if (v.getAddress().equals(address)) {
                    throw new AlreadyExistsStarException("Extent server {} already exist", address);
                }
            });
            ExtentServer server = new ExtentServer(idGenerator.getNextId(), address);
            extentServers.put(server.getId(), server);
            return server.getId();
        }
    }

    public void removeExtentServer(String address) throws NotExistStarException {
        // Removes only the map entry; the server's cached stub stays in
        // ExtentServerServiceStubCache. If this was the last-picked server, the next pick starts
        // from the map's beginning.
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            final Iterator<Map.Entry<Long, ExtentServer>> it = extentServers.entrySet().iterator();
            while (it.hasNext()) {
                ExtentServer server = it.next().getValue();
                if (server.getAddress().equals(address)) {
                    it.remove();
                    return;
                }
            }
            throw new NotExistStarException("Extent server {} does not exist", address);
        }
    }

    public List<ExtentServer> listExtentServers() {
        try (LockCloseable l = new LockCloseable(lock.readLock())) {
            // Returns a snapshot list, so later adds and removes do not change it, though the
            // ExtentServer objects themselves are shared.
            return new ArrayList<>(extentServers.values());
        }
    }

    /**
     * pick extent servers from extent servers as candidates for placing extent replicas
     *
     * @param minNumReplicas means minimal number of replicas,
     *                       if extent server number < minNumReplicas, throw ResourceExhaustedStarException
     * @param maxNumReplicas means maximum number of replicas that would be picked
     * @param excludedExtentServers extent servers that would be excluded from picking
     * */
    public List<ExtentServer> pickExtentServers(int minNumReplicas, int maxNumReplicas, Set<Long> excludedExtentServers)
            throws ResourceExhaustedStarException {
        try (LockCloseable l = new LockCloseable(lock.writeLock())) {
            // A first check against the total count, before exclusions are applied.
            if (extentServers.size() < minNumReplicas) {
                throw new ResourceExhaustedStarException("Current extent server size: {}, given min replica size: {}",
                        extentServers.size(), minNumReplicas);
            }
            List<ExtentServer> pickedExtentServers = new ArrayList<>();
            // it sits just past the last-picked entry, so currentEntry is the server after it;
            // currentEntry is null when that server was last in order or no longer exists.
            Iterator<Map.Entry<Long, ExtentServer>> it = getIteratorById(lastPickedExtentServerId);
            Map.Entry<Long, ExtentServer> currentEntry = null;
            if (it != null && it.hasNext()) {
                currentEntry = it.next();
            }
            // At most size steps, so each server is visited once at most. Example: order 1,2,3,4,
            // last picked 2, max 2, excluded {3}: 3 is skipped, 4 is picked, the loop wraps and 1
            // is picked, giving [4,1] and last picked 1.
            for (int i = 0; i < extentServers.size() && pickedExtentServers.size() < maxNumReplicas; i++) {
                if (currentEntry == null) {
                    // Wraps to the start; the map is non-empty inside the loop, so next() always
                    // has an entry.
                    it = extentServers.entrySet().iterator();
                    currentEntry = it.next();
                }
                // A null exclusion set means no server is excluded.
                if (excludedExtentServers == null || !excludedExtentServers.contains(currentEntry.getKey())) {
                    pickedExtentServers.add(currentEntry.getValue());
                }

                if (it.hasNext()) {
                    currentEntry = it.next();
                } else {
                    currentEntry = null;
                }
            }
            // Exclusions can leave fewer than minNumReplicas picked; then the method throws before
            // lastPickedExtentServerId is updated.
            if (pickedExtentServers.size() < minNumReplicas) {
                throw new ResourceExhaustedStarException(
                        "Current available extent server size: {}, given min replica size: {}",
                        extentServers.size(), minNumReplicas);
            }
            // The list can be empty only when minNumReplicas is 0 or less; in that case the
            // previous last-picked id is kept.
            if (!pickedExtentServers.isEmpty()) {
                // remember the last picked extent server for next picking
                lastPickedExtentServerId = pickedExtentServers.get(pickedExtentServers.size() - 1).getId();
            }
            return pickedExtentServers;
        }
    }

    /**
     * Scans linearly and returns the iterator positioned just past the matching entry, or null if
     * no server has that id. The returned iterator stays valid only while the map is unchanged,
     * which the caller's write lock ensures.
     */
    private Iterator<Map.Entry<Long, ExtentServer>> getIteratorById(long id) {
        Iterator<Map.Entry<Long, ExtentServer>> iterator = extentServers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ExtentServer> entry = iterator.next();
            // The Long key is unboxed here, so the ids are compared by value.
            if (entry.getKey() == id) {
                return iterator;
            }
        }
        return null;
    }
}
