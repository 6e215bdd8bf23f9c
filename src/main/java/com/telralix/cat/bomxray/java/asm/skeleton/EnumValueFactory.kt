/*
 * Contract building an EnumValue from a type descriptor and a value string.
 */
package com.telralix.cat.bomxray.java.asm.skeleton

import com.telralix.cat.bomxray.skeleton.EnumValue

interface EnumValueFactory {
    fun create(descriptor: String, value: String): EnumValue
}
