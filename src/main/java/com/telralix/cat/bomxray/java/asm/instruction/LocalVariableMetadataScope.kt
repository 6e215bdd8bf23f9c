/*
 * Verification rule run over every LocalVariableMetadata node. The start and end labels of its
 * scope must both be in the graph, with start not after end. Every CopyOperationFrameValue joined
 * to it by an incoming Meta edge that is a load must sit in a block inside that scope.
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
import org.objectweb.asm.Opcodes.ALOAD
import org.objectweb.asm.Opcodes.ILOAD

/**
 * The scope of each [LocalVariableMetadata] spans graph labels, and each load linked to it lies in that scope.
 */
internal object LocalVariableMetadataScope : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find<LocalVariableMetadata>().forEach { metadata ->
            val (start, end) = metadata.scope
            // Equal start and end pass this check, but they leave an empty range, so any load
            // linked to such metadata then fails below.
            if (!graph.containsNode(start) || !graph.containsNode(end) || start.index > end.index) {
                context.failure("LocalVariableMetadata with an invalid scope: $metadata")
            }
            // ILOAD..ALOAD spans ILOAD, LLOAD, FLOAD, DLOAD and ALOAD. The range excludes end, so
            // a scope with indices 2 and 5 accepts loads in blocks 2, 3 and 4 only.
            graph.traverseIn(Meta::class, CopyOperationFrameValue::class, metadata)
                .filter { it.instruction.opcode in ILOAD..ALOAD && it.label.index !in start.index until end.index }
                .forEach { context.failure("Load out of the scope of its LocalVariableMetadata: $it -> $metadata") }
        }
    }
}
