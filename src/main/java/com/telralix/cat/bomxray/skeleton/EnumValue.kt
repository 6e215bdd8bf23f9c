/*
 * An enum constant referenced by its enum class and constant name.
 */
package com.telralix.cat.bomxray.skeleton

data class EnumValue(val type: ClassName, val name: String)
