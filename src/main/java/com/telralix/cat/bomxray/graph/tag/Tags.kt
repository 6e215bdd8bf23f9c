package com.telralix.cat.bomxray.graph.tag

fun Taggable.getTags(): Set<Tag> = tagSet

/**
 * True if any of [tags] is present; an unqualified tag also matches the qualified tags of its name.
 */
fun Taggable.hasTag(vararg tags: Tag): Boolean =
    tags.any { tag -> tagSet.any { matches(tag, it) } }

fun Taggable.tag(vararg tags: Tag) {
    tagSet.addAll(tags)
}

/**
 * Removes [tags]; an unqualified tag also removes the qualified tags of its name.
 */
fun Taggable.untag(vararg tags: Tag) {
    tagSet.removeIf { present -> tags.any { matches(it, present) } }
}

private fun matches(query: Tag, present: Tag) =
    query == present || (query.qualifier == null && query.name == present.name)
