/*
 * Frame value node for a return instruction, keeping both the returned value and the expected one.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = ["ReturnOperation", "FrameValue"])
class ReturnOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    val value: FrameValue,
    val expected: FrameValue
) : OperationFrameValue(instruction, label, type) {
    /**
     * Only value counts as an operand; expected is kept but left out of values.
     */
    override val values: List<FrameValue> get() = listOf(value)
}
