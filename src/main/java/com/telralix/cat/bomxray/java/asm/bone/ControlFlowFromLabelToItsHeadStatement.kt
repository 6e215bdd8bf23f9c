/*
 * Checks that each statement tagged ControlTags.HEAD has StructureTags.LABEL_HEAD on every
 * incoming Control edge that comes from a label. Only edges whose other endpoint is a BoneLabel
 * but not a SentinelLabel are examined, so a HEAD statement with no such edge passes, and each
 * untagged edge yields its own failure.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.graph.Control
import com.telralix.cat.bomxray.bone.graph.ControlTags
import com.telralix.cat.bomxray.bone.graph.StructureTags
import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.label.SentinelLabel
import com.telralix.cat.bomxray.bone.statement.BoneStatement
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.tag.hasTag

private object ControlFlowFromLabelToItsHeadStatement : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        graph.types
            .find<BoneStatement>()
            .filter {
                it.hasTag(ControlTags.HEAD)
            }
            .forEach { statement ->
                val edges = graph.inEdges(statement).filterIsInstance<Control>()
                edges
                    .filter {
                        // adjacentNode gives the endpoint opposite the statement, which for an
                        // incoming edge is its source.
                        val label = graph.incidentNodes(it).adjacentNode(statement)
                        label is BoneLabel && label !is SentinelLabel
                    }
                    .forEach {
                        // Failures go to the context instead of being thrown, so one pass collects
                        // every offending edge of every statement.
                        if (!it.hasTag(StructureTags.LABEL_HEAD)) {
                            context.failure("Statement labeled with ${ControlTags.HEAD} has no incoming Control edge labeled ${StructureTags.LABEL_HEAD} from label ${graph.incidentNodes(it).source()}: $statement")
                        }
                    }
            }
    }
}
