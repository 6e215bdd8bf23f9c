/*
 * Checks that every Instruction node not tagged DEAD_END or UNREACHABLE has at least one
 * control-flow successor that is another Instruction or the exit sentinel label. It reports one
 * failure through the rule context for each instruction that has none.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.traverseOut
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

@Suppress("UnstableApiUsage")
internal object AtLeastOneControlFlowSuccessorPerInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext,
                        graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.nodes()) {
            if (node !is Instruction) {
                continue
            }

            if (node.hasTag(ControlTags.DEAD_END) || node.hasTag(ControlTags.UNREACHABLE)) {
                continue
            }

            // A ControlFlowEdge to any other kind of node does not count. An instruction whose
            // only edge goes to the exit sentinel still passes.
            val hasSuccessor = graph.traverseOut(ControlFlowEdge::class, node)
                .filter { it is Instruction || it == SentinelLabel.EXIT_LABEL }
                .any()

            if (hasSuccessor) {
                continue
            }

            context.failure("No ControlFlowEdge successor for Instruction: [${instructionIndex(node)}]: $node")
        }
    }
}
