package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.common.text.Atom

/**
 * A method descriptor as tokens; all parameters flattened into one list.
 */
data class WorkspaceMethodDescriptor(val parameters: List<Atom>, val returns: List<Atom>) {
    override fun toString(): String =
        "(${JavaTypeNameTokenizer.render(parameters)})${JavaTypeNameTokenizer.render(returns)}"
}
