/*
 * Names an invocation kind; equal by name and printing as the name.
 */
package com.telralix.cat.bomxray.skeleton

data class InvokeKind(val name: String) {
    override fun toString(): String = name
}
