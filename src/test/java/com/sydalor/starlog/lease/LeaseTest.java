/*
 * Checks, with a 300 ms expiry, that a lease is extended only by a heartbeat sequence higher than
 * the last one seen.
 */
package com.sydalor.starlog.lease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalor.starlog.util.Config;

import org.junit.jupiter.api.Test;

public class LeaseTest {

    @Test
    public void onlyAHigherHeartbeatSeqExtendsTheLease() throws Exception {
        int expiredDuration = Config.CLIENT_LEASE_EXPIRED_DURATION_MS;
        Config.CLIENT_LEASE_EXPIRED_DURATION_MS = 300;
        try {
            Lease lease = new Lease("c1");
            // Seq 2 at 0 ms starts the window. At 200 ms, repeating 2 and sending 1 add nothing,
            // so at 350 ms the lease, last extended at 0 ms, is past 300 ms.
            lease.renew(2);
            Thread.sleep(200);
            lease.renew(2);
            lease.renew(1);
            assertFalse(lease.isExpired());
            Thread.sleep(150);
            assertTrue(lease.isExpired());
            assertEquals(2, lease.toProtobuf().getLastHeartbeatSeq());

            lease.renew(3);
            assertFalse(lease.isExpired());
        } finally {
            // The duration is a shared static, so it is restored for the other tests.
            Config.CLIENT_LEASE_EXPIRED_DURATION_MS = expiredDuration;
        }
    }
}
