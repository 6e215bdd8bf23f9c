package com.telralix.cat.bomxray.skeleton

/**
 * The name of a class, e.g. `java/lang/String`.
 */
class ClassName(val internalName: String) {
    /**
     * The dotted binary name, e.g. `java.lang.String`.
     */
    val name: String = internalName.replace('/', '.')

    /**
     * The dotted package, or null for the default package.
     */
    val namespace: String? = name.substringBeforeLast('.', "").ifEmpty { null }

    override fun equals(other: Any?): Boolean = other is ClassName && internalName == other.internalName

    override fun hashCode(): Int = internalName.hashCode()

    override fun toString(): String = name
}
