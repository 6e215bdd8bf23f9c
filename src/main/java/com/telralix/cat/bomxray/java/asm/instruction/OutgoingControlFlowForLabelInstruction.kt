/*
 * Verification rule requiring every LabelInstruction not tagged DEAD_END to have an outgoing
 * ControlFlowEdge that leads to an Instruction or to a SentinelLabel. When neither exists, a
 * failure is reported with the node's instruction index and the node itself.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

internal object OutgoingControlFlowForLabelInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find(LabelInstruction::class)
            .filterNot { it.hasTag(ControlTags.DEAD_END) }
            .forEach { node ->
                val index = instructionIndex(node)
                // The two kinds of target are checked separately, and either one alone is enough
                // to pass. For example, a label whose only successor is a SentinelLabel passes.
                val sentinel =
                    graph.traverseOut<ControlFlowEdge, SentinelLabel>(node).any()
                val instruction =
                    graph.traverseOut<ControlFlowEdge, Instruction>(node).any()

                if (!sentinel && !instruction) {
                    context.failure("No ControlFlowEdge successor to an Instruction or SentinelExit for LabelInstruction: [$index]: $node")
                }
            }
    }
}
