/*
 * Checks that the instruction directly after each LabelInstruction not tagged DEAD_END belongs to
 * that label's block. A failure is reported when a non-label successor's block differs from the
 * label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object BlockSanityOfSuccessorsForLabelInstruction : InstructionGraphVerificationRule() {
    @Suppress("UnstableApiUsage")
    override fun verify(context: RuleContext,
                        graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (instruction in graph.types.find(LabelInstruction::class)) {
            if (instruction.hasTag(ControlTags.DEAD_END)) {
                continue
            }
            
            val index = instructionIndex(instruction)

            // Only the first Instruction reached over a Control edge is checked. If there is none,
            // the label is skipped with no failure.
            val successor = graph
                .traverseOut(Control::class, Instruction::class, instruction)
                .firstOrNull() ?: continue
            
            // a following non-label instruction must belong to the block of this label
            if (successor !is LabelInstruction && instruction.label != successor.block) {
                context.failure("Found an Instruction successor with a mismatch between block and containing " +
                    "label for LabelInstruction: [$index]: $instruction")
            }
        }
    }
}
