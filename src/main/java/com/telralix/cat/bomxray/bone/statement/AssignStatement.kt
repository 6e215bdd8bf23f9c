package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

/**
 * `variable = value`; the variable is a local, a temporary or a field.
 */
class AssignStatement(val variable: BoneValue, val value: BoneValue) : BoneStatement() {
    override val values get() = listOf(variable, value)
}
