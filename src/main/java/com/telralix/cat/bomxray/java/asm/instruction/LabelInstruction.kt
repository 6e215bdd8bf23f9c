/*
 * Instruction node wrapping an ASM LabelNode, carrying an extra BoneLabel besides the index and
 * block every Instruction holds.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.LabelNode

@Node(labels = ["LabelInstruction", "Instruction"])
class LabelInstruction(
    instruction: LabelNode,
    index: Int,
    block: BoneLabel,
    val label: BoneLabel
) : Instruction(instruction, index, block)
