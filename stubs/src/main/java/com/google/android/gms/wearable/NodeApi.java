// Stand-in for Play services Wearable's NodeApi (not served without AndroidX): this device is the
// local node (id made once); no watch is paired here, so no node is connected.
package com.google.android.gms.wearable;

import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NodeApi {
    /**
     * The id is random on each process start, whereas the library's local node keeps the same id
     * across launches.
     */
    static final Node LOCAL = new Node(UUID.randomUUID().toString().substring(0, 8), Build.MODEL);

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(new GetLocalNodeResult(Wearable.status(client), LOCAL));
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return PendingResults.immediatePendingResult(new GetConnectedNodesResult(Wearable.status(client), new ArrayList<Node>()));
    }

    public static class GetLocalNodeResult implements Result {
        private final Status status;
        private final Node node;

        GetLocalNodeResult(Status status, Node node) {
            this.status = status;
            this.node = node;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Node getNode() {
            return node;
        }
    }

    public static class GetConnectedNodesResult implements Result {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }
}
