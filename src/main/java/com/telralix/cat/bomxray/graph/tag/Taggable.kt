/*
 * Anything that carries a mutable tag set, which Tags.kt reads and changes.
 */
package com.telralix.cat.bomxray.graph.tag

interface Taggable {
    val tagSet: MutableSet<Tag>
}
