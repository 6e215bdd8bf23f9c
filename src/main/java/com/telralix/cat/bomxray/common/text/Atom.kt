package com.telralix.cat.bomxray.common.text

/**
 * A string token, interned by [AtomManager].
 */
class Atom(val value: String) {
    override fun equals(other: Any?) = other is Atom && other.value == value

    override fun hashCode() = value.hashCode()

    override fun toString() = value
}
