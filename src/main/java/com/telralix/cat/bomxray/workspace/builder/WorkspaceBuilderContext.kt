/*
 * Mutable holder shared by the builder tasks. It keeps the containers, the entries and phantom
 * classes keyed by name, and multimaps from namespace and class name to classes.
 */
package com.telralix.cat.bomxray.workspace.builder

import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.Multimap
import com.telralix.cat.bomxray.container.SkeletonContainer
import com.telralix.cat.bomxray.skeleton.ClassName
import com.telralix.cat.bomxray.skeleton.PhantomClass
import com.telralix.cat.bomxray.skeleton.SkeletonClass
import com.telralix.cat.bomxray.workspace.WorkspaceEntry

/**
 * State shared by the [WorkspaceBuilder] tasks.
 */
class WorkspaceBuilderContext
{
    val containers: MutableList<SkeletonContainer> = mutableListOf()

    // Linked maps keep insertion order. The LinkedHashMultimap fields also keep order and store a
    // repeated key-value pair only once.
    val entries: MutableMap<ClassName, WorkspaceEntry> = linkedMapOf()

    val phantoms: MutableMap<ClassName, PhantomClass> = linkedMapOf()

    val namespaces: Multimap<String, SkeletonClass> = LinkedHashMultimap.create()

    val extenders: Multimap<ClassName, SkeletonClass> = LinkedHashMultimap.create()

    val implementors: Multimap<ClassName, SkeletonClass> = LinkedHashMultimap.create()
}
