/*
 * Wraps a set of qualifier strings and answers membership queries against it. Companion constants
 * give the empty set and a set holding only "static".
 */
package com.telralix.cat.bomxray.skeleton

/**
 * An immutable set of lowercase qualifiers, e.g. `public`, `static`.
 */
data class Qualifiers(private val values: Set<String>) {
    companion object {
        val EMPTY = Qualifiers(emptySet())

        val STATIC = Qualifiers(setOf("static"))
    }

    fun hasAny(vararg qualifiers: String): Boolean = qualifiers.any { it in values }

    fun hasAll(vararg qualifiers: String): Boolean = qualifiers.all { it in values }

    /**
     * Lookups are case-sensitive, so "Static" never matches. With no arguments, hasAny is false
     * while hasAll and missingAll are both true.
     */
    fun missingAll(vararg qualifiers: String): Boolean = qualifiers.none { it in values }

    override fun toString(): String = values.joinToString(" ")
}
