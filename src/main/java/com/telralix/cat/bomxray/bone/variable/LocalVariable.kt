package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.java.type.JavaType

/**
 * A parameter or local variable in JVM slot [index].
 */
data class LocalVariable(
    val symbol: BoneSymbol,
    override val type: JavaType,
    override val name: String,
    val index: Int
) : BoneVariable()
