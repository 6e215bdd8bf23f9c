package com.telralix.cat.bomxray.graph.schema

import com.telralix.cat.bomxray.graph.tag.Tag
import com.telralix.cat.bomxray.graph.tag.Taggable

/**
 * Base of the nodes and edges of a graph; holds their tags.
 */
abstract class Entity : Taggable {
    override val tagSet: MutableSet<Tag> = LinkedHashSet()
}
