/*
 * Checks that each statement tagged ControlTags.TAIL has at least one outgoing ControlFlowEdge
 * leading to a BoneLabel, reporting a failure through the rule context otherwise. Several such
 * edges are allowed; only their complete absence fails.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.ControlFlowEdge
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

internal object ControlFlowFromTailStatementToBoneLabel : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        graph.types
            .find<BoneStatement>()
            .filter {
                it.hasTag(ControlTags.TAIL)
            }
            .forEach { statement ->
                val edges = graph.outEdges(statement).filterIsInstance<ControlFlowEdge>()
                // Edges to nodes other than labels, such as another statement, are ignored, so a
                // tail that flows only into statements still fails.
                val edgeToLabel = edges.filter {
                    graph.incidentNodes(it).adjacentNode(statement) is BoneLabel
                }
                if (edgeToLabel.count() == 0) {
                    // When this fires edgeToLabel is empty, so the message shows no edges.
                    context.failure("Statement labeled with ${ControlTags.TAIL} has no outgoing Control edge to a BoneLabel: $statement; $edgeToLabel")
                }
            }
    }
}
