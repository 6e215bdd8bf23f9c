package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import org.objectweb.asm.tree.analysis.Value

/**
 * ASM frame value that is also a node of the instruction graph.
 */
abstract class FrameValue : NodeEntity(), Value {
    open val slot: Int? get() = null

    override fun getSize(): Int = 1
}
