/*
 * Verification rule that checks, for each LocalVariableMetadata node, the FrameValues joined to it
 * by incoming Meta edges. Every such value must report a slot equal to the metadata's index, and
 * each mismatch is reported on its own.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.LocalVariableMetadata
import com.telralix.cat.bomxray.bone.graph.Meta
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseIn

/**
 * Each [Meta] edge joins a [FrameValue] to the [LocalVariableMetadata] of its slot.
 */
internal object MetadataEdgeSlot : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        // A FrameValue with no Meta edge is never examined. A value in slot 3 joined to metadata
        // of index 2 fails.
        graph.types.find<LocalVariableMetadata>().forEach { metadata ->
            graph.traverseIn(Meta::class, FrameValue::class, metadata)
                .filter { it.slot != metadata.index }
                .forEach { context.failure("Meta edge between mismatched slots: $it (slot ${it.slot}) -> $metadata") }
        }
    }
}
