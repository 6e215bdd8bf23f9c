/*
 * Frame value node with no operands: it keeps the empty values list of OperationFrameValue and
 * adds only the NewOperation graph label.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType
import org.objectweb.asm.tree.AbstractInsnNode

@Node(labels = ["NewOperation", "FrameValue"])
class NewOperationFrameValue(
    instruction: AbstractInsnNode,
    label: BoneLabel,
    type: JavaType
) : OperationFrameValue(instruction, label, type)
