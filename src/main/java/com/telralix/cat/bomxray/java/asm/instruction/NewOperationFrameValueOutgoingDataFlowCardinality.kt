/*
 * Verification rule over every NewOperationFrameValue. Each must have exactly one outgoing Data
 * edge to an Instruction, and that Instruction must wrap the very ASM node the value was built
 * from.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.graph.Data
import com.telralix.cat.bomxray.common.rule.RuleContext
import com.telralix.cat.bomxray.graph.MutableGraph
import com.telralix.cat.bomxray.graph.index.types
import com.telralix.cat.bomxray.graph.schema.EdgeEntity
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.graph.traverseOut

/**
 * Each [NewOperationFrameValue] flows (Data) to exactly one [Instruction]: the one that produced it.
 */
internal object NewOperationFrameValueOutgoingDataFlowCardinality : InstructionGraphVerificationRule() {
    override fun verify(context: RuleContext, graph: MutableGraph<NodeEntity, EdgeEntity>) {
        graph.types.find<NewOperationFrameValue>().forEach { value ->
            val instructions = graph.traverseOut(Data::class, Instruction::class, value).toList()
            // Zero or several targets fail; single() runs only after the size is known to be 1,
            // because || short-circuits. !== compares identity, so a different node with equal
            // content also fails.
            if (instructions.size != 1 || instructions.single().instruction !== value.instruction) {
                context.failure("NewOperationFrameValue should flow to exactly its own Instruction [${value.instruction}]: $instructions")
            }
        }
    }
}
