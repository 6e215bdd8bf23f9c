/*
 * Verification rule requiring each LocationInstruction to reach, through Control edges, exactly
 * one distinct Instruction in the same block as itself. Nodes are skipped when hasTag reports the
 * UNREACHABLE and DEAD_END tags, and each breach is reported as a failure with the node's
 * instruction index.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag
import com.telralix.cat.bomxray.graph.traverseOut

internal object OutgoingControlFlowForLocationInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find(LocationInstruction::class)
            .filterNot { it.hasTag(ControlTags.UNREACHABLE, ControlTags.DEAD_END) }
            .forEach { node ->
                val index = instructionIndex(node)
                // The successors are collected into a set, so several Control edges to one
                // instruction count as a single successor.
                val successorInstructions =
                    graph.traverseOut<Control, Instruction>(node)
                        .toSet()

                // A single successor in the same block passes. No successor, two successors, or
                // one successor in another block all fail.
                val singleIntraBlockSuccessor =
                    successorInstructions.size == 1 && successorInstructions.first().block == node.block

                if (!singleIntraBlockSuccessor) {
                    context.failure("LocationInstruction has no ControlFlow to an Instruction with a match in block: [$index]: $node")
                }
            }
    }
}
