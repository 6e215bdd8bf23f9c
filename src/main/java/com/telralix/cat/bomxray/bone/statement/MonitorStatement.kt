/*
 * Enters or exits the monitor of objectref, which is its only operand.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.value.BoneValue

class MonitorStatement(val kind: Kind, val objectref: BoneValue) : BoneStatement() {
    enum class Kind { ENTER, EXIT }

    override val values get() = listOf(objectref)
}
