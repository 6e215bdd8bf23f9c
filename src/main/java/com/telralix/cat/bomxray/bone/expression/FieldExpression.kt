package com.telralix.cat.bomxray.bone.expression

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.skeleton.FieldSignature

/**
 * A field of [objectref], or a static field when [objectref] is null.
 */
class FieldExpression(val field: FieldSignature, val objectref: BoneValue?) : BoneExpression() {
    override val values get() = listOfNotNull(objectref)
}
