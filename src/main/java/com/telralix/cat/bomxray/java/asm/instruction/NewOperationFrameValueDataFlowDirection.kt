/*
 * Verification rule requiring every NewOperationFrameValue in the instruction graph to act as a
 * data source. Apart from Merged edges, the node must have no incoming edge, and it must feed at
 * least one node through a Data edge. Each breach is reported to the RuleContext as a failure
 * naming the instruction and slot, and checking then goes on with the next node.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.bone.graph.Merged
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

internal object NewOperationFrameValueDataFlowDirection : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find(NewOperationFrameValue::class)
            .forEach { node ->
                graph.predecessors(node)
                    .filterNot {
                        // Merged edges are exempt, so a predecessor linked only by a merge does
                        // not count against the node.
                        graph.edgeConnectingOrNull(it, node) is Merged
                    }
                    .apply {
                        if (any()) {
                            context.failure("NewOperationFrameValue should not have a predecessor [${node.instruction}]: slot ${node.slot}")
                        }
                    }
                graph.traverseOut<Data>(node)
                    .apply {
                        if (none()) {
                            context.failure("NewOperationFrameValue should have a successor via DATA edge [${node.instruction}]: slot ${node.slot}")
                        }
                    }
            }
    }
}
