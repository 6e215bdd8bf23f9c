/*
 * Graph node for an ASM jump instruction. It records the BoneLabel it jumps to, alongside the
 * block that holds it.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.JumpInsnNode

/**
 * Both labels are exported, so the node matches queries for jumps and for instructions.
 */
@Node(labels = ["JumpInstruction", "Instruction"])
class JumpInstruction(
    instruction: JumpInsnNode,
    index: Int,
    block: BoneLabel,
    val target: BoneLabel
) : Instruction(instruction, index, block)
