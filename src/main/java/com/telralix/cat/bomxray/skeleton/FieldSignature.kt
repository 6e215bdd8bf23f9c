/*
 * Prints as `owner.name:descriptor`; the qualifiers are carried but ignored by equals and
 * hashCode, so two references that differ only in STATIC are one key.
 */
package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

/**
 * A field reference; equal by owner, name and descriptor.
 */
class FieldSignature(
    val owner: ClassName,
    val name: FieldName,
    val descriptor: FieldDescriptor,
    val qualifiers: Qualifiers
) : SkeletonNode() {
    override fun equals(other: Any?): Boolean = other is FieldSignature &&
        owner == other.owner && name == other.name && descriptor == other.descriptor

    override fun hashCode(): Int = (owner.hashCode() * 31 + name.hashCode()) * 31 + descriptor.hashCode()

    override fun toString(): String = "$owner.$name:$descriptor"
}
