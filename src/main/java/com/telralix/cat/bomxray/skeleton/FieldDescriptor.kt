/*
 * Wraps a field's type and prints as that type.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.type.Type

data class FieldDescriptor(val type: Type) {
    override fun toString(): String = type.toString()
}
