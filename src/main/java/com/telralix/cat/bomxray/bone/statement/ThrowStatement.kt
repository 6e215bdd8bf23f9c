package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.BoneExceptionHandler
import com.telralix.cat.bomxray.bone.value.BoneValue

/**
 * Throws [value]; [handler] is null when the throw leaves the method.
 */
class ThrowStatement(val value: BoneValue, val handler: BoneExceptionHandler?) : BoneStatement() {
    override val values get() = listOf(value)
}
