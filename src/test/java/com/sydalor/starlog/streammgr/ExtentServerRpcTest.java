package com.sydalor.starlog.streammgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalor.proto.StatusCode;
import com.sydalor.starlog.proto.AddExtentServerRequest;
import com.sydalor.starlog.proto.ExtentServer;
import com.sydalor.starlog.proto.ListExtentServersRequest;
import com.sydalor.starlog.proto.ListExtentServersResponse;
import com.sydalor.starlog.proto.RemoveExtentServerRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Checks the extent server registry through gRPC. Adding gives each address its own positive id,
 * listing returns id and address pairs, and removal by address drops one server. Empty, repeated
 * and unknown addresses are refused with INVALID_ARGUMENT, ALREADY_EXIST and NOT_EXIST.
 */
public class ExtentServerRpcTest extends ServerTestBase {

    @Test
    public void addListRemoveExtentServers() {
        long first = addExtentServer("localhost:7001");
        long second = addExtentServer("localhost:7002");
        assertTrue(first > 0 && second > 0 && first != second);

        ListExtentServersResponse listed = client.listExtentServers(ListExtentServersRequest.getDefaultInstance());
        assertEquals(StatusCode.OK, listed.getStatus().getStatusCode());
        // describe sorts the strings, so this expected order holds only while first's string sorts
        // before second's, as with ids 1 and 2.
        assertEquals(List.of(first + " localhost:7001", second + " localhost:7002"), describe(listed.getServersList()));

        // Servers are removed by address, not by id.
        assertEquals(StatusCode.OK, client.removeExtentServer(
                RemoveExtentServerRequest.newBuilder().setAddress("localhost:7001").build()).getStatus().getStatusCode());
        listed = client.listExtentServers(ListExtentServersRequest.getDefaultInstance());
        assertEquals(List.of(second + " localhost:7002"), describe(listed.getServersList()));
    }

    @Test
    public void rejectsEmptyRepeatedAndUnknownAddresses() {
        assertEquals(StatusCode.INVALID_ARGUMENT, client.addExtentServer(
                AddExtentServerRequest.newBuilder().build()).getStatus().getStatusCode());
        addExtentServer("localhost:7001");
        assertEquals(StatusCode.ALREADY_EXIST, client.addExtentServer(
                AddExtentServerRequest.newBuilder().setAddress("localhost:7001").build()).getStatus().getStatusCode());
        assertEquals(StatusCode.NOT_EXIST, client.removeExtentServer(
                RemoveExtentServerRequest.newBuilder().setAddress("localhost:7009").build()).getStatus().getStatusCode());
        // Only the first add counted: the refused add and the refused remove left one server
        // registered.
        assertEquals(1, client.listExtentServers(ListExtentServersRequest.getDefaultInstance()).getServersCount());
    }

    private static List<String> describe(List<ExtentServer> servers) {
        // Each server becomes "id address" and the list is sorted, so the server's listing order
        // does not matter.
        return servers.stream().map(s -> s.getId() + " " + s.getAddress()).sorted().collect(Collectors.toList());
    }
}
