/*
 * A return; a void return has no value and no operands.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

class ReturnStatement(val value: BoneValue?) : BoneStatement() {
    override val values get() = listOfNotNull(value)
}
