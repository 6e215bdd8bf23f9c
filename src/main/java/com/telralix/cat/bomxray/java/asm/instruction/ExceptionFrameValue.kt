package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.graph.schema.Node
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * Exception caught by the handler at label [handler].
 */
@Node(labels = ["ExceptionFrameValue", "FrameValue"])
class ExceptionFrameValue(val handler: BoneLabel, type: JavaType) : WrappedFrameValue(type)
