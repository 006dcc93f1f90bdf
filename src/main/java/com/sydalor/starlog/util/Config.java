/*
 * Static defaults for the stream manager: RPC port 6080, two to three replicas per stream, and
 * client lease heartbeats every 10 s with a 30 s expiry.
 */
package com.sydalor.starlog.util;

import com.sydalor.util.ConfigBase;

public class Config extends ConfigBase {
    @ConfField
    public static int STREAMMGR_RPC_PORT = 6080;
    @ConfField
    public static int DEFAULT_STREAM_MIN_NUM_REPLICAS = 2;
    @ConfField
    public static int DEFAULT_STREAM_MAX_NUM_REPLICAS = 3;
    @ConfField
    public static int STREAM_MAX_NUM_REPLICAS_UPPPER_BOUND = 3;
    @ConfField
    public static int CLIENT_LEASE_HEARTBEAT_INTERVAL_MS = 10000;
    @ConfField
    public static int CLIENT_LEASE_EXPIRED_DURATION_MS = 30000;
    
    public static int STREAMMGR_HEARTBEAT_INTERVAL_MS = 5000;
    public static int STREAMMGR_HEARTBEAT_MAX_RETRY_TIMES = 3;
}
