/*
 * A conditional jump whose only operand is the condition; the target label is not among its
 * values.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue

/**
 * Jumps to [label] when [condition] holds.
 */
class IfStatement(val condition: BoneValue, val label: BoneLabel) : BoneStatement() {
    override val values get() = listOf(condition)
}
