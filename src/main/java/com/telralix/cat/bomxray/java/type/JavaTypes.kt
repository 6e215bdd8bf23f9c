/*
 * Holds the Object, Cloneable and Serializable types; each instance is new, but they are equal by
 * descriptor.
 */
package com.telralix.cat.bomxray.java.type

/**
 * Shared Java types.
 */
class JavaTypes {
    val objectType = JavaClassType("java/lang/Object")

    val cloneableType = JavaClassType("java/lang/Cloneable")

    val serializableType = JavaClassType("java/io/Serializable")
}
