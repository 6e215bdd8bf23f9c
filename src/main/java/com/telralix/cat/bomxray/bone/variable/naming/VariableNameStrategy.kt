/*
 * Supplies variable names: one call covers receiver, parameter and local slots, and another covers
 * temporaries by type and number.
 */
package com.telralix.cat.bomxray.bone.variable.naming

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * Names the variables of a method.
 */
interface VariableNameStrategy {
    fun createLocalName(index: Int, type: Type, kind: BoneSymbol.Kind, unique: Int): String

    fun createTemporaryName(type: Type, unique: Int): String
}
