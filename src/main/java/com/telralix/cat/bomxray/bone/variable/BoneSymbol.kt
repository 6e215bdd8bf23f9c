/*
 * A named method variable (receiver, parameter or local) together with its type.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.java.type.JavaType

data class BoneSymbol(val kind: Kind, val name: String, val type: JavaType) {
    enum class Kind { THIS, PARAM, LOCAL }
}
