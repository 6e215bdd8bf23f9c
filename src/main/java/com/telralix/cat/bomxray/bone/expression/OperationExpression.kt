package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * An operation by JVM [opcode] (arithmetic, comparison, conversion, type test, allocation, array access or jump
 * condition) of [type]; [operand] is the type tested by INSTANCEOF. Opcode [CAUGHT] is the exception caught at a handler.
 */
class OperationExpression(
    val opcode: Int,
    val type: JavaType,
    override val values: List<BoneValue>,
    val operand: JavaType? = null
) : BoneExpression() {
    companion object {
        const val CAUGHT = -1
    }
}
