package com.telralix.cat.bomxray.graph.tag

/**
 * A tag on a graph entity; a qualified tag shares the [name] of its unqualified form.
 */
class Tag(val name: String, val qualifier: String? = null) {
    val value: String = if (qualifier == null) name else "$name:$qualifier"

    override fun equals(other: Any?) = other is Tag && other.value == value

    override fun hashCode() = value.hashCode()

    override fun toString() = value
}
