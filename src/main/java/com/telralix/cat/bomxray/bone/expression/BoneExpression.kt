package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue

/**
 * An expression over variables and constants. Expressions compare by identity and carry an operator tag.
 */
abstract class BoneExpression : BoneValue() {
    abstract val values: List<BoneValue>
}
