/*
 * Drives the stream lifecycle through gRPC against a running manager with three registered extent
 * servers. It covers creating with replica options, opening with a client lease, checking in and
 * closing the active extent, extending to a new extent, purging by position, removing, and
 * renewing a lease that carries check-ins. Private helpers build each request and mostly return
 * just the status code, and the tests trace end positions and extent lists through
 * queryStreamMeta.
 */
package com.sydalor.starlog.streammgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.proto.CheckinStreamRequest;
import com.sydalor.starlog.proto.CloseStreamRequest;
import com.sydalor.starlog.proto.CreateOptions;
import com.sydalor.starlog.proto.CreateStreamRequest;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.ExtendStreamRequest;
import com.sydalor.starlog.proto.ExtendStreamResponse;
import com.sydalor.starlog.proto.ExtentMetadata;
import com.sydalor.starlog.proto.ExtentState;
import com.sydalor.starlog.proto.LeaseMetadata;
import com.sydalor.starlog.proto.ListLeasesRequest;
import com.sydalor.starlog.proto.ListStreamsRequest;
import com.sydalor.starlog.proto.OpenStreamRequest;
import com.sydalor.starlog.proto.OpenStreamResponse;
import com.sydalor.starlog.proto.PurgeStreamRequest;
import com.sydalor.starlog.proto.PurgeStreamResponse;
import com.sydalor.starlog.proto.RemoveStreamRequest;
import com.sydalor.starlog.proto.RenewLeaseRequest;
import com.sydalor.starlog.proto.StreamMetadata;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The stream and lease calls through a running server. The extent servers are only registered:
 * the calls these make to them need no answer.
 */
public class StreamRpcTest extends ServerTestBase {

    @BeforeEach
    public void addExtentServers() {
        // Ports 7001 to 7003 give three extent servers. Opened streams take all three as replicas
        // by default, and extending needs another server left to pick after an exclusion.
        for (int port = 7001; port <= 7003; port++) {
            addExtentServer("localhost:" + port);
        }
    }

    private StatusCode create(String path, int minReplicas, int maxReplicas) {
        return client.createStream(CreateStreamRequest.newBuilder().setPath(path).setType(DataType.LOG)
                .setOptions(CreateOptions.newBuilder().setMinNumReplicas(minReplicas).setMaxNumReplicas(maxReplicas))
                .build()).getStatus().getStatusCode();
    }

    /**
     * Reports the active extent's end position without closing it.
     */
    private StatusCode checkin(long streamId, long extentId, long endPosition) {
        return client.checkinStream(CheckinStreamRequest.newBuilder().setStreamId(streamId).setType(DataType.LOG)
                .setActiveExtentId(extentId).setActiveExtentEndPosition(endPosition).build()).getStatus().getStatusCode();
    }

    private StatusCode close(long streamId, long extentId, long endPosition) {
        return client.closeStream(CloseStreamRequest.newBuilder().setClientId("c1").setStreamId(streamId)
                .setActiveExtentId(extentId).setActiveExtentEndPosition(endPosition).build()).getStatus().getStatusCode();
    }

    /**
     * Sends the old active extent and its end. Excluded server ids are kept out of the new
     * extent's replicas.
     */
    private ExtendStreamResponse extend(long streamId, long extentId, long endPosition, List<Long> excluded) {
        return client.extendStream(ExtendStreamRequest.newBuilder().setClientId("c1").setStreamId(streamId)
                .setActiveExtentId(extentId).setActiveExtentEndPosition(endPosition)
                .addAllExcludedExtentServers(excluded).build());
    }

    private PurgeStreamResponse purge(String path, long position) {
        return client.purgeStream(PurgeStreamRequest.newBuilder().setPath(path).setType(DataType.LOG)
                .setPosition(position).build());
    }

    private static List<Long> extentIds(StreamMetadata meta) {
        return meta.getExtentsList().stream().map(ExtentMetadata::getId).collect(Collectors.toList());
    }

    @Test
    public void createListAndQueryStreams() {
        assertEquals(StatusCode.OK, create("/s1", 1, 2));
        // A request without options is accepted too.
        assertEquals(StatusCode.OK, client.createStream(CreateStreamRequest.newBuilder().setPath("/s2")
                .setType(DataType.LOG).build()).getStatus().getStatusCode());

        List<String> paths = client.listStreams(ListStreamsRequest.newBuilder().setType(DataType.LOG).build())
                .getStreamMetadataList().stream().map(StreamMetadata::getPath).sorted().collect(Collectors.toList());
        assertEquals(List.of("/s1", "/s2"), paths);

        StreamMetadata meta = query("/s1").getStreamMetadata();
        assertEquals(1, meta.getOptions().getMinNumReplicas());
        assertEquals(2, meta.getOptions().getMaxNumReplicas());
        // Creating makes no extent; one appears when the stream is opened.
        assertEquals(0, meta.getExtentsCount());
        assertEquals(StatusCode.NOT_EXIST, query("/none").getStatus().getStatusCode());
    }

    @Test
    public void createChecksOptionsAndPaths() {
        // With three servers registered, a maximum of 4 is refused, as are a minimum above the
        // maximum and a negative minimum. A minimum and maximum of 3 and 3 is accepted.
        assertEquals(StatusCode.INVALID_ARGUMENT, create("/s", 1, 4));
        assertEquals(StatusCode.INVALID_ARGUMENT, create("/s", 3, 2));
        assertEquals(StatusCode.INVALID_ARGUMENT, create("/s", -1, 2));
        assertEquals(StatusCode.OK, create("/s", 3, 3));
        // The path is taken, so a second create fails with ALREADY_EXIST.
        assertEquals(StatusCode.ALREADY_EXIST, create("/s", 3, 3));
    }

    @Test
    public void openCreatesTheStreamWithAnActiveExtentAndALease() {
        OpenStreamResponse opened = open("c1", "/o");
        assertEquals(StatusCode.OK, opened.getStatus().getStatusCode());
        StreamMetadata meta = opened.getStreamMetadata();
        // Opening with createIfNotExist makes the stream and its first extent, which is active and
        // replicated on all three servers.
        assertEquals(ExtentState.ACTIVE, meta.getExtents(0).getState());
        assertEquals(3, meta.getExtents(0).getReplicaServersCount());

        LeaseMetadata lease = client.listLeases(ListLeasesRequest.getDefaultInstance()).getLeases(0);
        assertEquals("c1", lease.getClientId());
        // The opening client's lease now lists this stream.
        assertEquals(List.of(meta.getId()), lease.getStreamsList());

        // The stream is held by c1's lease, so another client's open is refused.
        assertEquals(StatusCode.FAILED_PRECONDITION, open("c2", "/o").getStatus().getStatusCode());
        // Without createIfNotExist, a missing path is not created.
        assertEquals(StatusCode.NOT_EXIST, client.openStream(OpenStreamRequest.newBuilder().setClientId("c1")
                .setPath("/none").setType(DataType.LOG).build()).getStatus().getStatusCode());
    }

    @Test
    public void checkinAndCloseMoveTheEndPositionOfTheActiveExtentOnly() {
        StreamMetadata meta = open("c1", "/c").getStreamMetadata();
        long extentId = meta.getExtents(0).getId();

        assertEquals(StatusCode.OK, checkin(meta.getId(), extentId, 50));
        // A check-in below the current end is accepted but does not move it back: after 50 then
        // 30, the end stays 50.
        assertEquals(StatusCode.OK, checkin(meta.getId(), extentId, 30));
        assertEquals(50, query("/c").getStreamMetadata().getEndPosition());
        // Only the active extent's id is accepted, and an unknown id is refused for check-in and
        // close alike.
        assertEquals(StatusCode.INVALID_ARGUMENT, checkin(meta.getId(), extentId + 100, 60));
        assertEquals(StatusCode.INVALID_ARGUMENT, close(meta.getId(), extentId + 100, 60));

        // Closing at 60 moves the end to 60, seals the extent and takes the stream off c1's lease.
        // After that, check-ins fail their precondition.
        assertEquals(StatusCode.OK, close(meta.getId(), extentId, 60));
        meta = query("/c").getStreamMetadata();
        assertEquals(60, meta.getEndPosition());
        assertEquals(ExtentState.SEALED, meta.getExtents(0).getState());
        assertEquals(0, client.listLeases(ListLeasesRequest.getDefaultInstance()).getLeases(0).getStreamsCount());
        assertEquals(StatusCode.FAILED_PRECONDITION, checkin(meta.getId(), extentId, 70));
    }

    @Test
    public void extendSealsTheActiveExtentAndARetryGetsTheSameNewOne() {
        // Each extent has one replica, so the exclusion below decides which server the new extent
        // uses.
        assertEquals(StatusCode.OK, create("/e", 1, 1));
        StreamMetadata meta = open("c1", "/e").getStreamMetadata();
        ExtentMetadata first = meta.getExtents(0);
        long firstServer = first.getReplicaServers(0).getId();

        // Extending at 10 seals the first extent and starts a new one at position 10 on a server
        // other than the excluded one.
        ExtentMetadata second = extend(meta.getId(), first.getId(), 10, List.of(firstServer)).getNewActiveExtent();
        assertNotEquals(first.getId(), second.getId());
        assertNotEquals(firstServer, second.getReplicaServers(0).getId());
        assertEquals(10, second.getBeginPosition());
        assertEquals(ExtentState.ACTIVE, second.getState());

        ExtendStreamResponse retried = extend(meta.getId(), first.getId(), 10, List.of(firstServer));
        // The same request again returns the same new extent instead of adding a third, so a
        // retried extend adds nothing.
        assertEquals(second.getId(), retried.getNewActiveExtent().getId());
        meta = query("/e").getStreamMetadata();
        assertEquals(List.of(first.getId(), second.getId()), extentIds(meta));
        assertEquals(ExtentState.SEALED, meta.getExtents(0).getState());

        // An extent id that is not the active one is refused.
        assertEquals(StatusCode.INVALID_ARGUMENT, extend(meta.getId(), second.getId() + 100, 20, List.of())
                .getStatus().getStatusCode());
    }

    @Test
    public void purgeDropsOnlyTheExtentsWhollyBeforeThePosition() {
        StreamMetadata meta = open("c1", "/p").getStreamMetadata();
        long e1 = meta.getExtents(0).getId();
        // Extents now cover 0 to 100, 100 to 200, and 200 onward, and the check-in below puts the
        // end at 250.
        long e2 = extend(meta.getId(), e1, 100, List.of()).getNewActiveExtent().getId();
        long e3 = extend(meta.getId(), e2, 200, List.of()).getNewActiveExtent().getId();
        assertEquals(StatusCode.OK, checkin(meta.getId(), e3, 250));

        // Position 300 lies past the end of 250 and is refused.
        assertEquals(StatusCode.INVALID_ARGUMENT, purge("/p", 300).getStatus().getStatusCode());
        // At 150, only e1, which ends at 100, lies wholly before the position; e2 spans 150 and
        // stays. The reply gives the purge position.
        assertEquals(150, purge("/p", 150).getPosition());
        assertEquals(List.of(e2, e3), extentIds(query("/p").getStreamMetadata()));
        // A lower position does not move the purge position back, so 150 is returned.
        assertEquals(150, purge("/p", 100).getPosition());

        assertEquals(StatusCode.OK, close(meta.getId(), e3, 250));
        // After closing at 250, purging at 250 drops every extent, leaving an empty list and a
        // purge position of 250.
        assertEquals(250, purge("/p", 250).getPosition());
        meta = query("/p").getStreamMetadata();
        assertEquals(List.of(), extentIds(meta));
        assertEquals(250, meta.getPurgePosition());
    }

    @Test
    public void removeStream() {
        assertEquals(StatusCode.OK, open("c1", "/r").getStatus().getStatusCode());
        RemoveStreamRequest remove = RemoveStreamRequest.newBuilder().setPath("/r").setType(DataType.LOG).build();
        assertEquals(StatusCode.OK, client.removeStream(remove).getStatus().getStatusCode());
        // After removal the path is unknown, and removing it again fails with NOT_EXIST.
        assertEquals(StatusCode.NOT_EXIST, query("/r").getStatus().getStatusCode());
        assertEquals(StatusCode.NOT_EXIST, client.removeStream(remove).getStatus().getStatusCode());
    }

    @Test
    public void renewLeaseAppliesCheckins() {
        StreamMetadata meta = open("c1", "/l").getStreamMetadata();
        // The check-in rides inside the renewal rather than in its own call.
        CheckinStreamRequest checkin = CheckinStreamRequest.newBuilder().setStreamId(meta.getId())
                .setActiveExtentId(meta.getExtents(0).getId()).setActiveExtentEndPosition(40).build();

        assertEquals(StatusCode.OK, client.renewLease(RenewLeaseRequest.newBuilder().setClientId("c1")
                .setHeartbeatSeq(7).addCheckins(checkin).build()).getStatus().getStatusCode());
        assertEquals(40, query("/l").getStreamMetadata().getEndPosition());
        LeaseMetadata lease = client.listLeases(ListLeasesRequest.getDefaultInstance()).getLeases(0);
        // The renewal applied the check-in, recorded sequence 7 and kept the stream on the lease.
        assertEquals(7, lease.getLastHeartbeatSeq());
        assertEquals(List.of(meta.getId()), lease.getStreamsList());

        // A client that holds no lease cannot renew one.
        assertEquals(StatusCode.NOT_EXIST, client.renewLease(RenewLeaseRequest.newBuilder().setClientId("c9")
                .setHeartbeatSeq(1).build()).getStatus().getStatusCode());
    }
}
