/*
 * Holds one extent's id, state, begin position, owning stream and its replicas on extent servers,
 * and turns them into ExtentMetadata. A new extent starts ACTIVE at begin position 0, attached to
 * its stream. setReplicas rebuilds the replica set and registers each new replica with its server.
 * detach drops the stream link, after which isDetached reports true.
 */
package com.sydalor.starlog.stream;

import com.google.common.collect.Maps;
import com.sydalor.starlog.extentserver.ExtentServer;
import com.sydalor.starlog.proto.ExtentMetadata;
import com.sydalor.starlog.proto.ExtentState;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Extent {
    private final long id;
    private ExtentState state;
    private Stream stream;
    private long beginPosition;
    /**
     * Keyed by extent server id, so an extent holds at most one replica per server.
     */
    private Map<Long, ExtentReplica> replicas = Maps.newHashMap();

    public Extent(long id, Stream stream) {
        this.id = id;
        this.state = ExtentState.ACTIVE;
        this.stream = stream;
        this.beginPosition = 0;
    }

    public long getId() {
        return id;
    }

    public ExtentState getState() {
        return state;
    }

    public void setState(ExtentState state) {
        this.state = state;
    }

    public boolean isActive() {
        return state == ExtentState.ACTIVE;
    }

    public boolean isSealed() {
        return state == ExtentState.SEALED;
    }

    public long getBeginPosition() {
        return beginPosition;
    }

    public void setBeginPosition(long position) {
        this.beginPosition = position;
    }

    public void setReplicas(List<ExtentServer> extentServers) {
        // The given list replaces the whole set, but nothing here removes earlier replicas from
        // the servers they were given to.
        replicas.clear();
        for (ExtentServer extentServer : extentServers) {
            ExtentReplica extentReplica = new ExtentReplica(this, extentServer);
            // A server listed twice keeps its first replica and is registered once; servers with
            // ids [7, 7] give one entry.
            ExtentReplica preValue = replicas.putIfAbsent(extentServer.getId(), extentReplica);
            if (preValue == null) {
                extentServer.addExtentReplica(extentReplica);
            }
        }
    }

    /**
     * Order follows the HashMap, not the order passed to setReplicas.
     */
    public List<ExtentServer> getReplicaServers() {
        return replicas.values().stream()
                .map(ExtentReplica::getExtentServer)
                .collect(Collectors.toList());
    }

    public Stream getStream() {
        return stream;
    }

    public void detach() {
        stream = null;
    }

    public boolean isDetached() {
        return stream == null;
    }

    public ExtentMetadata toProtobuf() {
        ExtentMetadata.Builder builder = ExtentMetadata.newBuilder();
        builder.setId(id);
        builder.setState(state);
        builder.setBeginPosition(beginPosition);
        for (Map.Entry<Long, ExtentReplica> entry : replicas.entrySet()) {
            ExtentServer extentServer = entry.getValue().getExtentServer();
            // Replicas without a server are left out, so the metadata can list fewer servers than
            // there are replicas.
            if (extentServer != null) {
                builder.addReplicaServers(extentServer.toProtobuf());
            }
        }

        return builder.build();
    }
}
