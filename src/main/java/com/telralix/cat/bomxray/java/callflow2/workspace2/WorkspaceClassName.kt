package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.text.Atom

/**
 * A class name as tokens of its internal name (or of its descriptor, for an array type).
 */
data class WorkspaceClassName(val atoms: List<Atom>) {
    /**
     * The package in slash form, e.g. `com/acme`; `null` in the default package.
     */
    val namespace: String?
        get() = if (atoms.size > 1) atoms.dropLast(1).joinToString("/") else null

    override fun toString(): String =
        if (atoms.firstOrNull()?.value == "[") JavaTypeNameTokenizer.render(atoms) else atoms.joinToString("/")
}

val String.className: WorkspaceClassName
    get() = WorkspaceClassName(JavaTypeNameTokenizer.tokenizeClassInternalName(this).map(::Atom))
