package com.telralix.cat.bomxray.java.type

import com.telralix.cat.bomxray.skeleton.type.Type

/**
 * A Java type, equal by its JVM descriptor.
 */
abstract class JavaType(val descriptor: String) : Type {
    /**
     * The name as Java source writes it, e.g. `java.lang.String[]` or `int`.
     */
    val name: String get() = org.objectweb.asm.Type.getType(descriptor).className

    override fun equals(other: Any?): Boolean = other is JavaType && descriptor == other.descriptor

    override fun hashCode(): Int = descriptor.hashCode()

    override fun toString(): String = descriptor
}

val Type.java: JavaType
    get() = this as JavaType
