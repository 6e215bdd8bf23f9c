package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag

/**
 * Structural tags.
 */
object StructureTags {
    val STATIC = Tag("static")
    val FINALLY = Tag("finally")
    val LABEL_HEAD = Tag("label-head")

    /**
     * The operator of an expression, e.g. `op:iadd`.
     */
    fun operator(mnemonic: String) = Tag("op:$mnemonic")
}
