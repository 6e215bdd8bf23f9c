/*
 * Stores value into arrayref at index; the operands are listed in that order.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

class ArrayStoreStatement(val arrayref: BoneValue, val index: BoneValue, val value: BoneValue) : BoneStatement() {
    override val values get() = listOf(arrayref, index, value)
}
