/*
 * Checks that each LabelInstruction not tagged DEAD_END has at least one outgoing Creates edge,
 * and reports a failure for each label that has none.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.Creates
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

@Suppress("UnstableApiUsage")
internal object AtLeastOneCreatesSuccessorForLabelInstruction : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext,
                        graph: MutableGraph<NodeEntity, EdgeEntity>) {
        for (node in graph.types.find(LabelInstruction::class)) {
            // UNREACHABLE labels are still checked here; only DEAD_END exempts a label.
            if (node.hasTag(ControlTags.DEAD_END)) {
                continue
            }
            
            // Only the edge type is tested, not where the edge points, so one Creates edge to any
            // target is enough.
            val creates = graph.outEdges(node)
                .filterIsInstance<Creates>()
            if (creates.none()) {
                context.failure("No creates successor for LabelInstruction: [${instructionIndex(node)}]: $node")
            }
        }
    }
}
