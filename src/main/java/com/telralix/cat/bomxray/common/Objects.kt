package com.telralix.cat.bomxray.common

/**
 * Yields e.g. ArrayList@1b6d3586; identity hashes may repeat across objects.
 */
object Objects {
    /**
     * A short identity string of [value] that does not call its `toString()`.
     */
    fun identityOf(value: Any?): String =
        if (value == null) "null" else "${value.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(value))}"
}
