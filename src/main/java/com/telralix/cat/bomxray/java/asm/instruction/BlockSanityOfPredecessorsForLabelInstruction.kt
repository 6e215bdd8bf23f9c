/*
 * Checks that each LabelInstruction not tagged UNREACHABLE is entered from outside its own block.
 * A label passes if it has a control-flow edge from the entry sentinel, has no Instruction
 * predecessors over Control edges, or has at least one such predecessor whose block differs from
 * the label's own label. Otherwise a failure is reported.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseIn
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object BlockSanityOfPredecessorsForLabelInstruction : InstructionGraphVerificationRule() {
    @Suppress("UnstableApiUsage")
    override fun verify(context: RuleContext,
                        graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (instruction in graph.types.find(LabelInstruction::class)) {
            if (instruction.hasTag(ControlTags.UNREACHABLE)) {
                continue
            }

            val index = instructionIndex(instruction)

            val hasSentinelEntryPredecessor = graph
                .traverseIn(ControlFlowEdge::class, SentinelLabel.ENTRY_LABEL::class, instruction)
                .any()

            val instructionPredecessors = graph
                .traverseIn(Control::class, Instruction::class, instruction)
                .toSet()

            // Example: a label L whose only predecessor is an instruction with block L, such as a
            // jump back from inside L, fails. Adding one predecessor from block M makes it pass.
            val hasPredecessorsFromOtherBlock = instructionPredecessors.isEmpty()
                || instructionPredecessors.any { instruction.label != it.block }

            if (hasSentinelEntryPredecessor || hasPredecessorsFromOtherBlock) {
                continue
            }

            context.failure("All Instruction predecessors are in the same block as the label (at least one " +
                "should be in a different block) for LabelInstruction: [$index]: $instruction")
        }
    }
}
