/*
 * Builds names from the kind and the unique number only, ignoring index and type. A local at slot
 * 3 with unique 7 becomes local7, and temporary 2 becomes temp2. The receiver is always this, and
 * instances are created only through Builder.
 */
package com.telralix.cat.bomxray.bone.variable.naming

import com.telralix.cat.bomxray.bone.variable.BoneSymbol
import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * Names variables `this`, `param<n>`, `local<n>` and `temp<n>`.
 */
class SimpleVariableNameStrategy private constructor() : VariableNameStrategy {
    override fun createLocalName(index: Int, type: Type, kind: BoneSymbol.Kind, unique: Int): String =
        when (kind) {
            BoneSymbol.Kind.THIS -> "this"
            BoneSymbol.Kind.PARAM -> "param$unique"
            BoneSymbol.Kind.LOCAL -> "local$unique"
        }

    override fun createTemporaryName(type: Type, unique: Int): String = "temp$unique"

    class Builder {
        fun build() = SimpleVariableNameStrategy()
    }
}
