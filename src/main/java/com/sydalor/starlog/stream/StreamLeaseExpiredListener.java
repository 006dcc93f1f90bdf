/*
 * Reacts to a client's lease expiring by starting the asynchronous close of every stream listed by
 * that lease. Results are reported by logging only, and no stream's failure stops the others.
 */
package com.sydalor.starlog.stream;

import com.sydalor.exception.StarException;
import com.sydalor.starlog.lease.Lease;
import com.sydalor.starlog.lease.LeaseExpiredListener;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StreamLeaseExpiredListener implements LeaseExpiredListener {
    private static final Logger LOG = LogManager.getLogger(StreamLeaseExpiredListener.class);

    @Override
    public void onLeaseExpired(Lease expiredLease) {
        LOG.warn("Lease client id: {} expired, closing streams ...", expiredLease.getClientId());
        List<Stream> streams = expiredLease.listStreams();
        for (Stream stream : streams) {
            // A stream that cannot be closed, such as one removed while open, is only logged, so
            // the lease's other streams and later expiry checks still run.
            try {
                // The callback may run later on another thread once the replicas reply; it logs
                // either the final end position or the close error.
                stream.close((e, endPosition) -> {
                    if (e == null) {
                        LOG.info("Closed stream: {}, end position: {}", stream.getPath(), endPosition);
                    } else {
                        LOG.warn("Fail to close stream: {}, error: {}", stream.getPath(), e.toString());
                    }
                });
            } catch (StarException e) {
                LOG.warn("Fail to close stream: {}, error: {}", stream.getPath(), e.toString());
            }
        }
    }
}
