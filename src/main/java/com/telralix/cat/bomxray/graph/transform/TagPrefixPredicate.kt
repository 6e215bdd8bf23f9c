/*
 * Matches entities whose tags fit a pattern: a pattern ending in ":*" matches tag names by prefix,
 * and any other pattern matches names exactly. Entities that are not Taggable never match.
 */
package com.telralix.cat.bomxray.graph.transform

import com.telralix.cat.bomxray.graph.tag.Taggable
import com.telralix.cat.bomxray.graph.tag.getTags

import java.util.function.Predicate

class TagPrefixPredicate(private val pattern: String): Predicate<Any> {
    companion object {
        fun wouldMatchAll(filter: String): Boolean {
            return filter == "*"
        }
    }

    /**
     * For "lang:*" the prefix becomes "lang:", so "lang:java" matches but "language" does not. A
     * lone "*" lacks the colon, so it falls to exact comparison.
     */
    private val query: (String) -> Boolean = if (pattern.endsWith(":*")) {
        val prefix = pattern.removeSuffix("*");
        { value: String -> value.startsWith(prefix) }
    }
    else {
        { value: String -> value == pattern }
    }

    override fun test(entity: Any): Boolean {
        if (entity is Taggable) {
            return entity.getTags().any { query(it.name) }
        }
        return false
    }
}
