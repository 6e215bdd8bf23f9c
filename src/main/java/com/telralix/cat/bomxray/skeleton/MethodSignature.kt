package com.telralix.cat.bomxray.skeleton

import com.telralix.cat.bomxray.skeleton.graph.SkeletonNode

/**
 * A method reference; equal by owner, name and descriptor, so a call site equals the declaration.
 */
class MethodSignature(
    val owner: ClassName,
    val name: MethodName,
    val descriptor: MethodDescriptor,
    val qualifiers: Qualifiers = Qualifiers.EMPTY
) : SkeletonNode() {
    override fun equals(other: Any?): Boolean = other is MethodSignature &&
        owner == other.owner && name == other.name && descriptor == other.descriptor

    override fun hashCode(): Int = (owner.hashCode() * 31 + name.hashCode()) * 31 + descriptor.hashCode()

    override fun toString(): String = "$owner.$name$descriptor"
}
