/*
 * Checks that the control flow of a method graph forms one connected piece. It extracts a subgraph
 * of instruction nodes that are neither unreachable nor dead ends, plus the entry and exit
 * sentinel labels, joined by ControlFlowEdge and Creates edges. It then asks a
 * ConnectivityInspector whether that subgraph is connected.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.ConnectivityInspector
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.extract
import com.telralix.cat.bomxray.graph.hasCycle
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object ControlFlowGraphIsConnected: InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        val excludedNodes = labelsAndInstructionsToExclude(graph)

        // The subtraction binds last, so excluded nodes are removed even when they are the
        // sentinel labels added just before it.
        val controlFlowGraph = graph.extract(
            (graph.types.find<Instruction>()
                .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
                + SentinelLabel.ENTRY_LABEL + SentinelLabel.EXIT_LABEL
                    - excludedNodes.toSet()
                    ),
            graph.types.find<ControlFlowEdge>() + graph.types.find<Creates>(),
        )

        // Connectivity is only checked when the control flow graph has no cycle
        if(!controlFlowGraph.hasCycle()) {
            ConnectivityInspector(controlFlowGraph).run {
                // One failure is reported for the whole graph, without naming the nodes that are
                // disconnected.
                if(!connected) {
                    context.failure("Control flow graph is not connected")
                }
            }
        }
    }
}
