/*
 * Instruction node wrapping an ASM LineNumberNode, carrying its source position as a BoneLocation
 * beside the index and block every Instruction holds.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.statement.BoneLocation
import com.telralix.cat.bomxray.graph.schema.Node
import org.objectweb.asm.tree.LineNumberNode

@Node(labels = ["LocationInstruction", "Instruction"])
class LocationInstruction(
    instruction: LineNumberNode,
    index: Int,
    block: BoneLabel,
    val location: BoneLocation
) : Instruction(instruction, index, block)
