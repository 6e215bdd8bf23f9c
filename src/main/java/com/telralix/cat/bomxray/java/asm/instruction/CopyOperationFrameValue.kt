/*
 * Frame value for an instruction that copies one value, such as a load, a store or a stack
 * duplicate, keeping the copied value.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.VarInsnNode

@Node(labels = ["CopyOperation", "FrameValue"])
class CopyOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    val value: FrameValue
) : OperationFrameValue(instruction, label, type) {
    override val values: List<FrameValue> get() = listOf(value)

    /**
     * Only loads and stores (VarInsnNode) carry a slot, and stack copies get null; the graph
     * builder matches local-variable metadata by this slot.
     */
    override val slot: Int? = (instruction as? VarInsnNode)?.`var`
}
