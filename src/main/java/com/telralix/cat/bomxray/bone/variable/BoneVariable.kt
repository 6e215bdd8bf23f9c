/*
 * Base of named, typed values; BoneTextifier prints any variable by its name alone.
 */
package com.telralix.cat.bomxray.bone.variable

import com.telralix.cat.bomxray.bone.value.BoneValue
import com.telralix.cat.bomxray.java.type.JavaType

abstract class BoneVariable : BoneValue() {
    abstract val type: JavaType
    abstract val name: String
}
