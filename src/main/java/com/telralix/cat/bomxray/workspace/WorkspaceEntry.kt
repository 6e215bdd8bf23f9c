/*
 * Pairs a class with the container it came from and holds what is resolved for it. Direct
 * supertypes, interfaces and annotation classes are kept in lists, transitive supertypes and
 * interfaces in sets, and subclasses and implementors in collections.
 */
package com.telralix.cat.bomxray.workspace

import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.skeleton.SkeletonClass

/**
 * A registered class, and what is resolved about it.
 */
class WorkspaceEntry(val container: SkeletonContainer, val klass: SkeletonClass)
{
    val supers: MutableList<SkeletonClass> = mutableListOf()

    val interfaces: MutableList<SkeletonClass> = mutableListOf()

    val annotations: MutableList<SkeletonClass> = mutableListOf()

    var allSupers: Set<SkeletonClass> = emptySet()

    var allInterfaces: Set<SkeletonClass> = emptySet()

    var extenders: Collection<SkeletonClass> = emptyList()

    var implementors: Collection<SkeletonClass> = emptyList()

    /**
     * Prints the container by its id only, not the whole container.
     */
    override fun toString(): String = ToStringBuilder.create(this)
        .add("klass", klass)
        .add("container", container.id)
        .build()
}
