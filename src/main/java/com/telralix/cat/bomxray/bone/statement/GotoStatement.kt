/*
 * An unconditional jump to label, with no value operands.
 */
package com.telralix.cat.bomxray.bone.statement

import com.telralix.cat.bomxray.bone.label.BoneLabel
import com.telralix.cat.bomxray.bone.value.BoneValue

class GotoStatement(val label: BoneLabel) : BoneStatement() {
    override val values get() = emptyList<BoneValue>()
}
