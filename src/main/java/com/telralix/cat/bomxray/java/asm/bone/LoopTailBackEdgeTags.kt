/*
 * Verification rule on the bone graph's loop tags, run in two passes. First, each ControlFlowEdge
 * tagged BACK_EDGE must run from a node tagged LOOP_TAIL to a node tagged LOOP_HEAD. Then each
 * BoneStatement tagged LOOP_HEAD must have at least one incoming edge tagged BACK_EDGE. Each
 * violation is reported as a separate failure.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

/**
 * Back edges go from a loop tail to a loop head, and every loop head has a back edge.
 */
internal object LoopTailBackEdgeTags : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        graph.types
            .find<ControlFlowEdge>()
            .filter { it.hasTag(ControlTags.BACK_EDGE) }
            .forEach {
                val ends = graph.incidentNodes(it)
                // Either wrong end fails the edge, so a back edge from a tail to an untagged node
                // fails just as one from an untagged node to a head does.
                if (!ends.source().hasTag(ControlTags.LOOP_TAIL) || !ends.target().hasTag(ControlTags.LOOP_HEAD)) {
                    context.failure("Back edge not from ${ControlTags.LOOP_TAIL} to ${ControlTags.LOOP_HEAD}: $ends")
                }
            }
        // Incoming edges of any kind are searched for the tag here, and only BoneStatement nodes
        // are checked in this pass.
        graph.types
            .find<BoneStatement>()
            .filter { head -> head.hasTag(ControlTags.LOOP_HEAD) && graph.inEdges(head).none { it.hasTag(ControlTags.BACK_EDGE) } }
            .forEach { context.failure("${ControlTags.LOOP_HEAD} without incoming ${ControlTags.BACK_EDGE}: $it") }
    }
}
