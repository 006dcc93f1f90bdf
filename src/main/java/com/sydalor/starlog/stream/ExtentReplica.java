/*
 * Pairs one extent with one extent server; Extent.setReplicas creates these and hands each to its
 * server, and Extent reads the server back.
 */
package com.sydalor.starlog.stream;

import com.sydalor.starlog.extentserver.ExtentServer;

public class ExtentReplica {
    private Extent extent;
    private ExtentServer extentServer;

    public ExtentReplica(Extent extent, ExtentServer extentServer) {
        this.extent = extent;
        this.extentServer = extentServer;
    }

    public Extent getExtent() {
        return extent;
    }

    public ExtentServer getExtentServer() {
        return extentServer;
    }
}
