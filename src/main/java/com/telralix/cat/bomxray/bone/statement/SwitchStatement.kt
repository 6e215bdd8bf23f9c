/*
 * A multiway jump on index, its only operand; case keys map to labels, and defaultLabel is used
 * otherwise.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue

class SwitchStatement(val labels: Map<Int, BoneLabel>, val defaultLabel: BoneLabel, val index: BoneValue) : BoneStatement() {
    override val values get() = listOf(index)
}
