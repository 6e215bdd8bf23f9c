package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * Method parameter (or `this`) in local-variable slot [index].
 */
@Node(labels = ["ParameterFrameValue", "FrameValue"])
class ParameterFrameValue(val index: Int, type: JavaType) : WrappedFrameValue(type) {
    override val slot: Int get() = index
}
