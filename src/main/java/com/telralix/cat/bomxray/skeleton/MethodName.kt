/*
 * Holds a method name; toString prints the bare name string.
 */
package com.telralix.cat.bomxray.skeleton

data class MethodName(val name: String) {
    override fun toString(): String = name
}
