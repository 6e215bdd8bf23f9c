/*
 * A generated variable; equal type, number and name make equal variables.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.java.type.JavaType

data class TemporaryVariable(override val type: JavaType, val unique: Int, override val name: String) : BoneVariable()
