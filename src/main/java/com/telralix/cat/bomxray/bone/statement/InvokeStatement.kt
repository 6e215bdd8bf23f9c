/*
 * A call made only for its effect; its single operand is the whole invoke expression, not the
 * separate arguments.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.expression.StandardInvokeExpression
import com.telralix.cat.bomxray.bone.value.BoneValue

class InvokeStatement(val expression: StandardInvokeExpression) : BoneStatement() {
    override val values get() = listOf<BoneValue>(expression)
}
