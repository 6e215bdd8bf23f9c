/*
 * Holds one workspace class with its direct supertypes and its methods; the transitive supertype
 * lists start empty and are assigned later, so reading them earlier sees no supertypes.
 */
package com.telralix.cat.bomxray.java.callflow2.workspace2

import com.telralix.cat.bomxray.skeleton.ClassKind
import com.telralix.cat.bomxray.skeleton.Qualifiers

/**
 * A class of the [Workspace2]; [allExtends] and [allImplements] are resolved by [ResolveHierarchyStep].
 */
class WorkspaceClass(
    val kind: ClassKind,
    val name: WorkspaceClassName,
    val qualifiers: Qualifiers,
    superNames: List<WorkspaceClassName>,
    interfaceNames: List<WorkspaceClassName>,
    val methods: List<WorkspaceMethod>,
) {
    val extends: List<WorkspaceClassName> = superNames

    val implements: List<WorkspaceClassName> = interfaceNames

    var allExtends: List<WorkspaceClassName> = emptyList()

    var allImplements: List<WorkspaceClassName> = emptyList()

    override fun toString(): String = name.toString()
}
