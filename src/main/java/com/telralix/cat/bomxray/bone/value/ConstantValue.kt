/*
 * A literal and its Java type; value is nullable, and equality compares both fields.
 */
package com.telralix.cat.bomxray.bone.value

import com.telralix.cat.bomxray.java.type.JavaType

data class ConstantValue(val value: Any?, val type: JavaType) : BoneValue()
