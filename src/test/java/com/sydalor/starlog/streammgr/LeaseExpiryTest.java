/*
 * Runs the manager with a 100 ms heartbeat interval and a 2500 ms lease expiry. It checks that a
 * client that stops renewing loses its lease and has its stream's active extent sealed, while a
 * renewing client keeps both. It also checks that removing a stream before its lease expires does
 * not stop a later lease from expiring. The settings are static, set once before all tests and
 * restored after them.
 */
package com.sydalor.starlog.streammgr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.proto.DataType;
import com.sydalor.starlog.proto.ExtentState;
import com.sydalor.starlog.proto.LeaseMetadata;
import com.sydalor.starlog.proto.ListLeasesRequest;
import com.sydalor.starlog.proto.RemoveStreamRequest;
import com.sydalor.starlog.proto.RenewLeaseRequest;
import com.sydalor.starlog.util.Config;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class LeaseExpiryTest extends ServerTestBase {
    private static int heartbeatInterval;
    private static int expiredDuration;

    @BeforeAll
    public static void shortenLeases() {
        heartbeatInterval = Config.CLIENT_LEASE_HEARTBEAT_INTERVAL_MS;
        expiredDuration = Config.CLIENT_LEASE_EXPIRED_DURATION_MS;
        Config.CLIENT_LEASE_HEARTBEAT_INTERVAL_MS = 100;
        // Long enough that the duration in ns no longer fits in an int.
        Config.CLIENT_LEASE_EXPIRED_DURATION_MS = 2500;
    }

    @AfterAll
    public static void restoreLeases() {
        Config.CLIENT_LEASE_HEARTBEAT_INTERVAL_MS = heartbeatInterval;
        Config.CLIENT_LEASE_EXPIRED_DURATION_MS = expiredDuration;
    }

    @Test
    public void onlyAClientThatStopsRenewingLosesItsLeaseAndStream() throws Exception {
        addExtentServer("localhost:7001");
        addExtentServer("localhost:7002");
        openStream("keeper");
        openStream("leaver");

        // 35 renewals 100 ms apart span about 3.5 s, past the 2500 ms expiry. The leaver's lease
        // has therefore lapsed, while the keeper's, renewed with rising sequence numbers, has not.
        for (long seq = 1; seq <= 35; seq++) {
            assertEquals(StatusCode.OK, client.renewLease(RenewLeaseRequest.newBuilder()
                    .setClientId("keeper").setHeartbeatSeq(seq).build()).getStatus().getStatusCode());
            Thread.sleep(100);
        }

        List<String> clients = client.listLeases(ListLeasesRequest.getDefaultInstance()).getLeasesList().stream()
                .map(LeaseMetadata::getClientId).collect(Collectors.toList());
        assertEquals(List.of("keeper"), clients);
        assertEquals(ExtentState.ACTIVE, lastExtentState("/keeper"));
        // Sealing may lag the expiry, so the state is polled for up to about 5 s.
        waitFor(() -> lastExtentState("/leaver") == ExtentState.SEALED);
    }

    @Test
    public void anOpenStreamRemovedBeforeItsLeaseExpiresStopsNoLaterExpiry() throws Exception {
        addExtentServer("localhost:7001");
        addExtentServer("localhost:7002");
        openStream("removed");
        assertEquals(StatusCode.OK, client.removeStream(RemoveStreamRequest.newBuilder().setPath("/removed")
                .setType(DataType.LOG).build()).getStatus().getStatusCode());
        // Expires at a later check than the removed stream's lease.
        Thread.sleep(500);
        // Opened 500 ms after the removal, this lease expires about 2500 ms later, inside
        // waitFor's roughly 5 s limit.
        openStream("later");

        waitFor(() -> lastExtentState("/later") == ExtentState.SEALED);
    }

    private void openStream(String clientId) {
        assertEquals(StatusCode.OK, open(clientId, "/" + clientId).getStatus().getStatusCode());
    }

    private ExtentState lastExtentState(String path) {
        return query(path).getStreamMetadata().getExtents(0).getState();
    }
}
