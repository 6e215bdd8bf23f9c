/*
 * Field model whose toString prints owner.name:descriptor, so declaringClass, name and descriptor
 * must be set first.
 */
package com.telralix.cat.bomxray.skeleton

abstract class SkeletonField : SkeletonBase() {
    lateinit var declaringClass: SkeletonClass

    lateinit var name: FieldName

    lateinit var descriptor: FieldDescriptor

    override fun toString(): String = "${declaringClass.name}.$name:$descriptor"
}
