package com.telralix.cat.bomxray.java.callflow2

import com.google.common.graph.EndpointPair
import com.telralix.cat.bomxray.graph.Graph
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature

/**
 * A call-flow graph: one node per reached method (unresolved targets are leaves), one edge per caller to callee.
 */
class Callflow2(
    val graph: Graph<WorkspaceMethodSignature, EndpointPair<WorkspaceMethodSignature>>,
    val entryPoints: Set<WorkspaceMethodSignature>,
) {
    val methods: Sequence<WorkspaceMethodSignature>
        get() = graph.nodes()
}
