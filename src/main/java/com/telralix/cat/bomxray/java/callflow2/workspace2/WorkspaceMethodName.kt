/*
 * Wraps one atom as a method name that prints as its value.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.text.Atom

data class WorkspaceMethodName(val atom: Atom) {
    override fun toString(): String = atom.value
}
