/*
 * Verification rule on the bone graph that checks every edge touching a LocalVariableMetadata
 * node. Each such edge must be a Meta edge whose other end is a LocalVariable. Every edge that
 * breaks this is reported as its own failure in the rule context.
 */
package com.telralix.cat.bomxray.java.asm.bone

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.bone.variable.LocalVariable
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity

/**
 * Local-variable metadata is reached only by Meta edges from local variables.
 */
internal object LocalVariableMetadataConnectedOnlyToLocalVariable : BoneGraphVerificationRule() {
    override fun verify(
        context: RuleContext,
        graph: MutableGraph<NodeEntity, EdgeEntity>
    ) {
        // Incident edges are taken in both directions, so edges into and out of the metadata are
        // checked alike; adjacentNode gives the end that is not the metadata itself.
        graph.types
            .find<LocalVariableMetadata>()
            .forEach { metadata ->
                graph.incidentEdges(metadata)
                    .filter { it !is Meta || graph.incidentNodes(it).adjacentNode(metadata) !is LocalVariable }
                    .forEach { context.failure("Metadata $metadata connected by $it to ${graph.incidentNodes(it).adjacentNode(metadata)}") }
            }
    }
}
