/*
 * Frame value recorded for an instruction that takes two operands, keeping both operands as nodes
 * of the graph.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = ["BinaryOperation", "FrameValue"])
class BinaryOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    val value1: FrameValue,
    val value2: FrameValue
) : OperationFrameValue(instruction, label, type) {
    /**
     * Operands are listed as value1 then value2; the graph builder adds one Data edge per distinct
     * operand, so an operand used twice gets one edge.
     */
    override val values: List<FrameValue> get() = listOf(value1, value2)
}
