/*
 * Checks how the extent server manager picks replicas. Picks follow a rotation over the registered
 * servers in id order, and excluded ids are skipped. A pick that cannot reach the minimum throws
 * and leaves the rotation where it was.
 */
package com.sydalor.starlog.extentserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydalor.exception.ResourceExhaustedStarException;
import com.sydalor.starlog.common.IdGenerator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class ExtentServerMgrTest {

    private static List<Long> ids(List<ExtentServer> servers) {
        return servers.stream().map(ExtentServer::getId).collect(Collectors.toList());
    }

    @Test
    public void picksRoundRobinSkippingExcludedServers() {
        ExtentServerMgr mgr = new ExtentServerMgr(new IdGenerator());
        mgr.addExtentServer("a:1");
        mgr.addExtentServer("b:1");
        mgr.addExtentServer("c:1");

        // With servers 1, 2 and 3, the first pick takes 1 and 2, and the next continues at 3 and
        // wraps to 1. Excluding 2 leaves only 3 and 1 even when three are allowed, and excluding 1
        // then gives 2.
        assertEquals(List.of(1L, 2L), ids(mgr.pickExtentServers(1, 2, null)));
        assertEquals(List.of(3L, 1L), ids(mgr.pickExtentServers(1, 2, null)));
        assertEquals(List.of(3L, 1L), ids(mgr.pickExtentServers(1, 3, Set.of(2L))));
        assertEquals(List.of(2L), ids(mgr.pickExtentServers(1, 1, Set.of(1L))));
    }

    @Test
    public void tooFewServersLeavesTheRotationAsItWas() {
        ExtentServerMgr mgr = new ExtentServerMgr(new IdGenerator());
        mgr.addExtentServer("a:1");
        mgr.addExtentServer("b:1");

        assertThrows(ResourceExhaustedStarException.class, () -> mgr.pickExtentServers(3, 3, null));
        assertThrows(ResourceExhaustedStarException.class, () -> mgr.pickExtentServers(2, 2, Set.of(1L)));
        // Both failed picks left the rotation at its start, so server 1 comes first.
        assertEquals(List.of(1L), ids(mgr.pickExtentServers(1, 1, null)));
    }
}
