/*
 * Instruction-graph node for an ASM FrameNode, a stack-map frame entry placed among the
 * instructions.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.FrameNode

@Node(labels = ["FrameInstruction", "Instruction"])
class FrameInstruction(instruction: FrameNode, index: Int, block: BoneLabel) : Instruction(instruction, index, block)
