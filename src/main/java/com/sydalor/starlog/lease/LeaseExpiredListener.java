/*
 * Callback for leases dropped by expiry while still holding streams.
 */
package com.sydalor.starlog.lease;

public interface LeaseExpiredListener {
    void onLeaseExpired(Lease lease);
}
