/*
 * Holds a method's owner type, name, parameter types and return type, and builds its JVM-style
 * descriptor from them.
 */
package com.telralix.cat.bomxray.bone

import com.telralix.cat.bomxray.graph.schema.NodeEntity
import com.telralix.cat.bomxray.java.type.JavaType

/**
 * The method of a bones or instructions graph.
 */
class BoneMethod(
    val declaringClass: JavaType,
    val name: String,
    val parameters: List<JavaType>,
    val returns: JavaType
) : NodeEntity() {
    /**
     * Concatenates the parameter descriptors in order inside parentheses, then appends the return
     * descriptor; it is recomputed on every read.
     */
    val descriptor: String
        get() = parameters.joinToString("", "(", ")") { it.descriptor } + returns.descriptor
}
