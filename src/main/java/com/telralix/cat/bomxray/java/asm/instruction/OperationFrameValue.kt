/*
 * Base for frame values produced by an instruction. It keeps the ASM instruction and its block
 * label, and lets subclasses expose their operands through values.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.asm.BasicDiagnosticHelper
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

/**
 * Value produced by [instruction] in block [label] from the operand [values].
 */
abstract class OperationFrameValue(
    val instruction: AbstractInsnNode,
    val label: BoneLabel,
    type: JavaType
) : WrappedFrameValue(type) {
    /**
     * Empty unless a subclass overrides it; ReturnOperationFrameValue returns its one returned
     * value.
     */
    open val values: List<FrameValue> get() = emptyList()

    /**
     * Replaces the string of WrappedFrameValue, showing instruction, label and type instead of
     * slot.
     */
    override fun toString(): String = ToStringBuilder.create(this)
        .add("instruction", BasicDiagnosticHelper.describe(instruction))
        .add("label", label)
        .add("type", type)
        .build()
}
