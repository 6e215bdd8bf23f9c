package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * The method's return value; its type is void for void methods.
 */
@Node(labels = ["ReturnTypeFrameValue", "FrameValue"])
class ReturnTypeFrameValue(type: JavaType) : WrappedFrameValue(type)
