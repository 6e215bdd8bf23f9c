/*
 * Wraps a field name and prints as the name itself.
 */
package com.telralix.cat.bomxray.skeleton

data class FieldName(val name: String) {
    override fun toString(): String = name
}
