/*
 * Method model with an owner, name, descriptor, throws list and lazy body. The signature property
 * builds a fresh MethodSignature from these on each access.
 */
package com.telralix.cat.bomxray.skeleton

import java.util.function.Supplier

abstract class SkeletonMethod : SkeletonBase() {
    lateinit var declaringClass: SkeletonClass

    lateinit var name: MethodName

    lateinit var descriptor: MethodDescriptor

    var exceptions: List<ClassName>? = null

    /**
     * Lazily builds the body; null for phantoms and methods without code.
     */
    var body: Supplier<MethodBody>? = null

    /**
     * Qualifiers are copied into the result but ignored by its equals, so the signatures of two
     * methods with the same owner, name and descriptor compare equal.
     */
    val signature: MethodSignature
        get() = MethodSignature(declaringClass.name, name, descriptor, qualifiers)

    override fun toString(): String = "${declaringClass.name}.$name$descriptor"
}
