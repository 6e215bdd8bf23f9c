package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.graph.schema.NodeEntity
import org.objectweb.asm.tree.AbstractInsnNode
import org.objectweb.asm.tree.IincInsnNode
import org.objectweb.asm.tree.VarInsnNode

/**
 * Graph node of an ASM instruction at [index] of the method, in [block].
 */
@Node(labels = ["Instruction"])
open class Instruction(val instruction: AbstractInsnNode, val index: Int, val block: BoneLabel) : NodeEntity() {
    val opcode: Int get() = instruction.opcode

    /**
     * Local-variable slot of a load, store or IINC.
     */
    val slot: Int? = (instruction as? VarInsnNode)?.`var` ?: (instruction as? IincInsnNode)?.`var`

    override fun toString(): String = ToStringBuilder.create(this)
        .add("index", index)
        .add("opcode", OpcodeHelper.nameOf(opcode))
        .add("block", block)
        .build()
}
