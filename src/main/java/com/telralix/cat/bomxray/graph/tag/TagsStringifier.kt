package com.telralix.cat.bomxray.graph.tag

import com.telralix.cat.bomxray.graph.schema.PropertyStringifier

class TagsStringifier : PropertyStringifier {
    /**
     * Converts the list of [Tag] instances into an array of string values in the format:
     * "["tag1","tag2","tag3"]"
     */
    fun stringify(value: Collection<Tag>): String? {
        // An empty collection gives null, not "[]"; tags a and b give ["a","b"].
        return if (value.isNotEmpty()) value.joinToString(",", "[", "]") { "\"${it.value}\"" } else null
    }

    /** @inheritdoc */
    override fun stringify(value: Any): String? {
        return stringify(value as Collection<Tag>)
    }
}
