package com.telralix.cat.bomxray.bone.graph

import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.getTags

/**
 * Data-flow tags; every name starts with `df:`. A def-use web is the qualifier of [DEFINES]/[USES].
 */
object DataTags {
    val PREFIX = Tag("df:")
    val DEFINES = Tag("df:defines")
    val USES = Tag("df:uses")
    val MERGE = Tag("df:merge")

    fun defines(web: Int) = Tag(DEFINES.name, web.toString())

    fun uses(web: Int) = Tag(USES.name, web.toString())

    /**
     * The def-use web of a tagged definition or use, if any.
     */
    fun webOf(entity: Taggable): Int? = entity.getTags()
        .firstOrNull { (it.name == DEFINES.name || it.name == USES.name) && it.qualifier != null }
        ?.qualifier?.toInt()
}
