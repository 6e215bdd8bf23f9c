/*
 * Frame value whose slot size comes from its JavaType.
 */
package com.telralix.cat.bomxray.java.asm.instruction

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * Frame value of a [JavaType].
 */
abstract class WrappedFrameValue(val type: JavaType) : FrameValue() {
    /**
     * A J or D descriptor gives 2, and every other descriptor gives 1.
     */
    override fun getSize(): Int = OpcodeHelper.sizeOfType(type)

    /**
     * slot comes from FrameValue; ParameterFrameValue overrides it with its index.
     */
    override fun toString(): String = ToStringBuilder.create(this)
        .add("type", type)
        .add("slot", slot)
        .build()
}
