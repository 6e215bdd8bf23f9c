/*
 * Instruction node for a throwing instruction, adding only its own graph label; the exit check
 * counts it like a return.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = ["ThrowInstruction", "Instruction"])
class ThrowInstruction(
    instruction: AbstractInsnNode,
    index: Int,
    block: BoneLabel
) : Instruction(instruction, index, block)
