/*
 * A frame value node for an instruction that combines a list of input frame values. It is stored
 * in the graph under the NaryOperation and FrameValue labels, and it adds a mutable values list to
 * what OperationFrameValue already holds.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.Objects
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = ["NaryOperation", "FrameValue"])
class NaryOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType,
    override var values: List<FrameValue>
) : OperationFrameValue(instruction, label, type) {

    override fun toString(): String = ToStringBuilder.create(this)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("label", label)
        .add("type", type)
        .add("values", values.joinToString { Objects.identityOf(it) })
        .build()

    companion object {
        const val LABEL = "NaryOperation"
    }
}
