/*
 * Verification rule on the instruction graph, run in two passes. First, each instruction is
 * checked against its block label. Then each label, other than the sentinels and FIRST_LABEL, is
 * checked for the instruction that creates it. Failures are reported per instruction or per label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.label.SpecialLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * Each [LabelInstruction] is the block of its label, each block is a label of the graph, and each label
 * (but the sentinels and the first label) is created by exactly one [LabelInstruction].
 */
internal object LabelBlockSanity : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find<Instruction>().forEach { instruction ->
            val index = instructionIndex(instruction)
            // A label instruction must sit in the block named by its own label, so its block and
            // label must be equal.
            if (instruction is LabelInstruction && instruction.block != instruction.label) {
                context.failure("LabelInstruction not in the block of its label: [$index]: $instruction")
            }
            // Any instruction whose block label is not a node of the graph fails here.
            if (!graph.containsNode(instruction.block)) {
                context.failure("Instruction block is not a BoneLabel of the graph: [$index]: $instruction")
            }
        }
        // Counts incoming Creates edges from LabelInstruction nodes only: zero means no creator,
        // and two or more mean duplicate creators. Sentinels and FIRST_LABEL are exempt.
        graph.types.find<BoneLabel>()
            .filterNot { it is SentinelLabel || it == SpecialLabel.FIRST_LABEL }
            .filter { graph.traverseIn(Creates::class, LabelInstruction::class, it).count() != 1 }
            .forEach { context.failure("BoneLabel not created by exactly one LabelInstruction: $it") }
    }
}
